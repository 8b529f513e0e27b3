/*
 * A modal progress dialog; callers show it, and they must dismiss it when their task reports back.
 */
package com.calbelio.decorationmate.app.android.controls;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calbelio.decorationmate.app.R;

/**
 * Modal "加载中..." dialog shown while a request runs; callers dismiss it when the task reports.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        setContentView(R.layout.dialog_loading);
        // Taps outside the dialog do not close it, though it stays cancelable otherwise.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the dialog, then starts the task with the given parameters.
     */
    @SafeVarargs
    public final <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        // The dialog is up before the task starts. The task must not have run before, because an
        // AsyncTask executes only once.
        show();
        task.execute(params);
    }
}
