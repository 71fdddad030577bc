/*
 * Spinner dialog showing the localized wait text followed by an ellipsis; the back key can cancel
 * it, but touching outside it cannot.
 */
package one.widebox.eas.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import one.widebox.eas.R;

public class MyProgressDialog extends ProgressDialog {
	public MyProgressDialog(Context context) {
		super(context);
		
		setProgressStyle(ProgressDialog.STYLE_SPINNER);

		setCancelable(true);
		setCanceledOnTouchOutside(false);
		
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		setMessage(context.getString(R.string.please_wait) + "... ");
	}
}
