/*
 * Click handler whose onNonDoubleClick does nothing, so a caller can pass a listener that takes no
 * action.
 */
package com.galravo.app.activity;

import android.view.View;

import com.galravo.base.business.listener.OnNonDoubleClickListener;

 class NoOpNonDoubleClickListener extends OnNonDoubleClickListener {
    @Override
    public void onNonDoubleClick(View view) {
    }
}
