package com.galravo.base.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs: the layout is set and its views are found in the constructor, so a
 * subclass's setters can touch them right away.
 */
public abstract class StBaseDialog extends Dialog {

    public StBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(getLayoutId());
        initView();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();
}
