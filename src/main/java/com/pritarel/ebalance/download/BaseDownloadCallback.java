/*
 * Abstract receiver of one download's lifecycle events: a start call, progress updates, then
 * success, error or cancellation, and a final finish call. It holds the DownloadInfo it reports
 * on, and its constructor lets xUtils inject annotated view fields from the given view.
 */
package com.pritarel.ebalance.download;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 下载回调
 */
public abstract class BaseDownloadCallback {

	protected DownloadInfo info;

	public BaseDownloadCallback(View view,DownloadInfo info) {
		this.info = info;
		x.view().inject(this, view);
	}

	public final DownloadInfo getInfo() {
		return info;
	}

	/**
	 * DownloadManager.start calls this to point a caller's callback at the found or newly created
	 * record.
	 */
	public void setInfo(DownloadInfo info) {
		this.info = info;
	}

	/**
	 * 当网络请求之前回调, 可以显示对话框等.
	 */
	public abstract void onStart();

	/**
	 * 网络加载过程回调.
	 */
	public abstract void onProgress(long total, long current);

	/**
	 * 网络请求成功返回
	 */
	public abstract void onSuccess(File file);

	/**
	 * 网络请求错误回调方法
	 */
	public abstract void onError(Throwable ex, boolean isOnCallback);

	/**
	 * 网络请求取消回调方法
	 */
	public abstract void onCancelled(Callback.CancelledException cex);

	/**
	 * 网络请求结束回调方法, 不管成功或者失败最终都会回调该方法.
	 */
	public abstract void onFinished();
}
