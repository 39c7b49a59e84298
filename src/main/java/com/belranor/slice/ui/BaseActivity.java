/*
 * Base activity for the app's screens. onCreate stores the activity itself as mContext, so that
 * field is null until super.onCreate has run. showProcess always closes the current loading dialog
 * before it builds and shows a new one, so at most one is on screen at a time.
 */
package com.belranor.slice.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the app's screens: holds the context for toasts and one loading dialog at a time.
 */
public class BaseActivity extends Activity {

    /**
     * Set in onCreate and used as the Context for toasts and dialogs.
     */
    protected Context mContext;

    /**
     * Holds the most recent dialog made by showProcess; dismissProcess closes it but keeps the
     * reference.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    protected void showProcess(int msgId) {
        // Closes any dialog still showing, so a second call replaces the first dialog instead of
        // stacking a new one on top.
        dismissProcess();
        loadingDialog = new LoadingDialog(this, msgId);
        loadingDialog.show();
    }

    protected void dismissProcess() {
        // The null check covers a dismiss before any showProcess, and isShowing skips a dialog
        // that is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
