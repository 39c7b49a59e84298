/*
 * Builds a loading dialog on the panel theme from the dialog_loading layout, with an optional
 * message put into loading_hint. Every constructor makes it ignore both the back key and taps
 * outside it, so whoever shows it must also call dismiss.
 */
package com.belranor.slice.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.feelert.slice.R;

public class LoadingDialog extends Dialog {
    /**
     * Sets no message, so the hint keeps whatever text the layout gives it.
     */
    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Panel);

        setView(context);
        setProperty(context);
    }

    public LoadingDialog(Context context, String msg) {
        super(context, android.R.style.Theme_Panel);

        setView(context, msg);
        setProperty(context);
    }
    /**
     * msgId must name a string resource. getString throws for an id it cannot find.
     */
    public LoadingDialog(Context context, int msgId) {
        super(context, android.R.style.Theme_Panel);

        setView(context,context.getString(msgId));
        setProperty(context);
    }

    private void setView(Context context){
        LayoutInflater inflate = LayoutInflater.from(context);
        View loadingView = inflate.inflate(
                R.layout.dialog_loading, null);
        setContentView(loadingView);
    }
    private void setView(Context context,String msg){
        LayoutInflater inflate = LayoutInflater.from(context);
        View loadingView = inflate.inflate(
                R.layout.dialog_loading, null);
        TextView loadingHint = loadingView.findViewById(R.id.loading_hint);
        loadingHint.setText(msg);
        setContentView(loadingView);
    }
    /**
     * Blocks both ways the user could cancel it, so only dismiss closes it.
     */
    private void setProperty(Context mContext){
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
