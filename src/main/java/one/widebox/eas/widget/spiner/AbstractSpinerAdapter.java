package one.widebox.eas.widget.spiner;

import android.content.Context;

/**
 * Base of the spinner adapters, typed by their item; holds the context they are built with.
 */
public abstract class AbstractSpinerAdapter<T> {
    protected Context mContext;

    public AbstractSpinerAdapter(Context context) {
        mContext = context;
    }
}
