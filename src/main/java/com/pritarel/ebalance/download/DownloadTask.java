/*
 * Sits between the xUtils download request and the screen's callback. Each request event sets the
 * row's state, saves it through the manager and then passes the event on to whichever callback is
 * current. switchViewHolder lets a new screen take over that role mid-download, and cancel marks
 * the task and cancels the request. The manager must be set before the first event, since every
 * event saves through it.
 */
package com.pritarel.ebalance.download;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

/**
 * One running download: the xUtils progress callback of its request, kept in the database row,
 * each event handed on to the callback current at that moment.
 */
public class DownloadTask implements Callback.ProgressCallback<File>, Callback.Cancelable {

    /**
     * The same object the first callback holds and later callbacks are given, so all of them see
     * one set of values.
     */
    private final DownloadInfo info;
    private BaseDownloadCallback callback;
    private DownloadManager downloadManager;
    private Callback.Cancelable cancelable;
    private boolean cancelled;

    public DownloadTask(BaseDownloadCallback callback) {
        this.callback = callback;
        this.info = callback.getInfo();
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Hands later events to callback. False once the download has ended or been cancelled, so
     * the caller starts it again.
     */
    public synchronized boolean switchViewHolder(BaseDownloadCallback callback) {
        // FINISHED is 2, so STOPPED (3) and ERROR (4) end the task too: a stopped row returns
        // false.
        if (cancelled || info.getState().value() >= DownloadState.FINISHED.value()) {
            return false;
        }
        callback.setInfo(info);
        this.callback = callback;
        return true;
    }

    /**
     * Reads under the same lock as switchViewHolder, so a callback swapped in on another thread is
     * seen by the next event.
     */
    private synchronized BaseDownloadCallback current() {
        return callback;
    }

    private void store(DownloadState state) {
        info.setState(state);
        try {
            // Save failures are only logged, so the row can lag behind the in-memory state.
            downloadManager.updateInfo(info);
        } catch (DbException ex) {
            LogUtil.e(ex.getMessage(), ex);
        }
    }

    @Override
    public void onWaiting() {
        store(DownloadState.WAITING);
    }

    @Override
    public void onStarted() {
        store(DownloadState.STARTED);
        current().onStart();
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // Calls with isDownloading false are ignored.
        if (isDownloading) {
            info.setFileLength(total);
            // A total of 2000 with 500 done gives 25; a total of 0 or less gives 0 rather than
            // dividing by zero.
            info.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
            store(DownloadState.STARTED);
            current().onProgress(total, current);
        }
    }

    @Override
    public void onSuccess(File result) {
        info.setProgress(100);
        // Progress is forced to 100 before saving, so the row reads as complete whatever the last
        // tick was.
        store(DownloadState.FINISHED);
        current().onSuccess(result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        store(DownloadState.ERROR);
        current().onError(ex, isOnCallback);
    }

    @Override
    public void onCancelled(CancelledException cex) {
        store(DownloadState.STOPPED);
        current().onCancelled(cex);
    }

    @Override
    public void onFinished() {
        current().onFinished();
    }

    @Override
    public void cancel() {
        // The flag is set first, so switchViewHolder refuses from now on even if no request is
        // attached yet.
        cancelled = true;
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
