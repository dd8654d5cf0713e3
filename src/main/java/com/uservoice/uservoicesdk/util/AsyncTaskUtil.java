package com.uservoice.uservoicesdk.util;

import android.os.AsyncTask;

public class AsyncTaskUtil {

    /**
     * Runs the task on the shared thread pool, so requests don't queue behind each other as they
     * would with execute().
     */
    public static void executeInParallel(AsyncTask<Boolean, ?, ?> task, Boolean... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
