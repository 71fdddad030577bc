/*
 * Binds AbstractSpinerAdapter to String items, adding nothing beyond passing the context.
 */
package one.widebox.eas.widget.spiner;

import android.content.Context;

public class NormalSpinerAdapter extends AbstractSpinerAdapter<String> {

    public NormalSpinerAdapter(Context context) {
        super(context);
    }

}
