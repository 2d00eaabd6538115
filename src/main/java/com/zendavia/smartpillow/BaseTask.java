/*
 * Wraps AsyncTask so each subclass first checks network connectivity and can show a blocking
 * progress dialog. When offline, onPreExecute shows a toast and cancels the task, so AsyncTask
 * calls onCancelled instead of onPostExecute. When online, it builds the dialog if asked and then
 * calls the onPreExe hook. Subclasses that override onPostExecute must call super so the dialog is
 * dismissed.
 */
package com.zendavia.smartpillow;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavia.smartpillow.util.PhoneTool;
import com.zendavia.smartpillow2.R;

/**
 * 封装异步任务
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * String resource id used as the dialog title. The short constructor passes 0, which is
     * harmless because that constructor also turns the dialog off.
     */
    private int titleRes;
    private boolean showDialog;

    public BaseTask(Context context) {
        this(context, false, 0);
    }

    public BaseTask(Context context, boolean showDialog, int titleRes) {
        mContext = context;
        this.showDialog = showDialog;
        this.titleRes = titleRes;
    }

    @Override
    protected final void onPreExecute() {
        if (!PhoneTool.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
            cancel(true);
        } else {
            if(showDialog){
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
                mProgressDialog.setTitle(titleRes);
                mProgressDialog.setMessage(mContext.getString(R.string.waiting));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }

            // Runs only on the connected path, after any dialog is already showing.
            onPreExe();
        }
    }

    /**
     * Empty hook for subclass setup. onPreExecute is final, so this is the only way to add work
     * before the background step.
     */
    public void onPreExe(){};

    @Override
    protected void onPostExecute(Result result) {
        // The dialog exists only if showDialog was true and onPreExecute took the connected
        // branch, and that branch is the only one that reaches this method.
        if(showDialog) {
            mProgressDialog.dismiss();
        }
    }

    public Context getContext() {
        return mContext;
    }
}
