/*
 * Default download callback: it shows a long toast on the application context when a download
 * succeeds or fails, and does nothing on start, progress, cancellation or finish. DownloadManager
 * builds one with a null view when start gets no callback.
 */
package com.pritarel.ebalance.download;

import android.view.View;
import android.widget.Toast;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.x;

/*
 * 视图下载回调
 */
public class ViewDownloadCallback extends BaseDownloadCallback {

	public ViewDownloadCallback(View view, DownloadInfo info) {
		super(view, info);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onProgress(long total, long current) {
	}

	@Override
	public void onSuccess(File result) {
		Toast.makeText(x.app(), "下载完成", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onError(Throwable ex, boolean isOnCallback) {
		Toast.makeText(x.app(), "下载失败", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCancelled(Callback.CancelledException cex) {
	}

	@Override
	public void onFinished() {
	}
}
