/*
 * Drives one DownloadFileTask at a time behind a cancelable progress dialog, acting both as the
 * task's tracker and as the dialog's cancel listener. The dialog starts indeterminate and switches
 * to a determinate bar on the first progress update. Completion or cancel dismisses the dialog,
 * passes the task to the listener and frees the manager for a new task. retainTask and
 * handleRetainedTask hand a running task to a new manager by detaching and reattaching the
 * tracker.
 */
package ru.vl.chat.map.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.jetbrains.annotations.Nullable;

import ru.vl.chat.map.activity.helper.CustomProgressDialog;

public class DownloadTaskManager implements DialogInterface.OnCancelListener, DownloadFileTask.ProgressTracker {

    public interface OnTaskCompleteListener {
        void onTaskComplete(DownloadFileTask task);
    }

    private final CustomProgressDialog progressDialog;
    private final OnTaskCompleteListener taskCompleteListener;

    private DownloadFileTask task;

    public DownloadTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        this.taskCompleteListener = taskCompleteListener;

        progressDialog = new CustomProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setOutputFormat(2);
    }

    /**
     * Only one task at a time: a new one is refused until the current one completes or is
     * cancelled.
     */
    public void setupTask(DownloadFileTask task) {
        if (isWorking()) {
            throw new IllegalStateException("Task manager already working");
        }

        this.task = task;
        // The tracker is attached before execute, so onPreExecute finds it and calls onStart.
        task.setProgressTracker(this);
        task.execute();
    }

    @Override
    public void onStart() {
        progressDialog.setIndeterminate(true);
        progressDialog.setMax(1.0F);
        progressDialog.setProgress(0.0F);
        progressDialog.setTitle(task.getTaskTitle());
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onProgress(int complete, int total) {
        if (complete < 0 || total <= 0) {
            throw new IllegalArgumentException("Bad progress: " + complete + "/" + total);
        }

        progressDialog.setIndeterminate(false);
        progressDialog.setMax(total);
        progressDialog.setProgress(complete);
        // A reattached task resumes through onProgress instead of onStart, so the dialog is titled
        // and shown here too.
        if (!progressDialog.isShowing()) {
            progressDialog.setTitle(task.getTaskTitle());
            progressDialog.show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        progressDialog.dismiss();
        // cancel(false) does not interrupt the worker, which stops at its next cancel check. The
        // listener is told now because a cancelled task never calls onComplete.
        task.cancel(false);

        taskCompleteListener.onTaskComplete(task);
        task = null;
    }

    @Override
    public void onComplete() {
        progressDialog.dismiss();

        taskCompleteListener.onTaskComplete(task);
        task = null;
    }

    /**
     * Detaches the tracker so the task keeps running without touching this dialog;
     * handleRetainedTask on another manager takes the returned object and reattaches it.
     */
    @Nullable
    public Object retainTask() {
        progressDialog.dismiss();

        if (task != null) {
            task.setProgressTracker(null);
        }

        return task;
    }

    public void handleRetainedTask(Object instance) {
        if (instance instanceof DownloadFileTask) {
            task = (DownloadFileTask) instance;
            // Reattaching replays the last progress, and fires onComplete at once if the task
            // already finished.
            task.setProgressTracker(this);
        }
    }

    public boolean isWorking() {
        return task != null;
    }

}
