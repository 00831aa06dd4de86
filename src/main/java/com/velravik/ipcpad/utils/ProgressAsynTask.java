/*
 * Ties a spinner dialog's life to the task. onPreExecute builds and shows the dialog on the UI
 * thread, and onPostExecute hides it through dismiss, which also drops the reference so the dialog
 * is not held after the task ends.
 */
package com.velravik.ipcpad.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows its own non-cancelable progress dialog with the given message from
 * onPreExecute until onPostExecute. Subclasses call both supers.
 */
public abstract class ProgressAsynTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Context context;
    private final String message;
    private ProgressDialog dialog;

    public ProgressAsynTask(Context context, int resId) {
        // Resolves the string resource at once, so context must be usable when the task is built.
        this(context, context.getString(resId));
    }

    public ProgressAsynTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismiss();
    }

    private void dismiss() {
        // The isShowing check lets dismiss run when the dialog was never shown or is already gone;
        // an IllegalArgumentException from a detached window is swallowed.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity's window is already gone
            }
        }
        dialog = null;
    }
}
