/*
 * Holds one app-wide progress dialog in a static field. showLoading shows a spinner with an
 * optional message, showLoadingDelayed shows only a message and closes it after a delay, and
 * dismissLoading closes the dialog and clears the field. Both show methods build a fresh dialog
 * through create when none exists for the calling activity. The progress_custom layout must
 * contain spinnerImageView and message.
 */
package com.pritarel.ebalance.image;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritarel.ebalance.R;

/**
 * 进度条
 *
 */

public class LoadingDialog extends Dialog {

	public static LoadingDialog instance;

	public LoadingDialog(Context context) {
		super(context);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The spinner's background must be an AnimationDrawable or this cast throws; the animation
		// starts on each focus change.
		ImageView spinner = (ImageView) findViewById(R.id.spinnerImageView);
		AnimationDrawable spinnerDrawable = (AnimationDrawable) spinner
				.getBackground();
		spinnerDrawable.start(); // 开始播放
	}

	public void setMessage(CharSequence message) {
		// A null or empty message leaves the text view as it was.
		if (message != null && message.length() > 0) {
			findViewById(R.id.message).setVisibility(View.VISIBLE);
			TextView txt = (TextView) findViewById(R.id.message);
			txt.setText(message);
			txt.invalidate();
		}
	}

	public static LoadingDialog create(Context context) {
		// Replaces the static instance without dismissing any earlier dialog.
		instance = new LoadingDialog(context, R.style.Custom_Progress);
		if (context instanceof Activity) {
			// The owner is set only for an Activity context; for any other context
			// getOwnerActivity stays null, so every show call builds a new dialog.
			instance.setOwnerActivity((Activity) context);
		}
		instance.setTitle("");
		instance.setContentView(R.layout.progress_custom);
		// 居中显示
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = instance.getWindow().getAttributes();
		// 背景透明度
		lp.dimAmount = 0.2f;
		instance.getWindow().setAttributes(lp);
		return instance;
	}

	/**
	 * 
	 * @param cancelable
	 *            是否可以取消
	 */
	public static void showLoading(Context context, CharSequence message,
			boolean cancelable) {
		if (context == null) {
			return;
		}
		// An instance built for another screen is closed and built anew, since that screen's window
		// may be gone.
		if (instance == null || instance.getOwnerActivity() != context) {
			dismissLoading();
			instance = LoadingDialog.create(context);
		}

		instance.findViewById(R.id.spinnerImageView).setVisibility(View.VISIBLE);
		if (message == null || message.length() == 0) {
			instance.findViewById(R.id.message).setVisibility(View.GONE);
		} else {
			TextView txt = (TextView) instance.findViewById(R.id.message);
			txt.setVisibility(View.VISIBLE);
			txt.setText(message);
		}

		instance.setCancelable(cancelable);
		// show can throw when the owning window is gone, and such failures are only printed.
		try {
			if (context != null) {
				instance.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showLoadingDelayed(Context context,
			final CharSequence message, boolean cancelable, long time) {
		if (context == null) {
			return;
		}

		// Unlike showLoading, a null or empty message shows nothing here.
		if (message == null || "".equals(message)) {
			return;
		}

		if (instance == null || instance.getOwnerActivity() != context) {
			dismissLoading();
			instance = LoadingDialog.create(context);
		}

		// The spinner stays hidden on this instance until showLoading shows it again.
		instance.findViewById(R.id.spinnerImageView).setVisibility(View.GONE);
		TextView txt = (TextView) instance.findViewById(R.id.message);
		txt.setVisibility(View.VISIBLE);
		txt.setText(message);
		instance.setCancelable(cancelable);

		try {
			if (context != null) {
				instance.show();
			}
			// After time ms this closes the message it showed, unless showLoading has taken the
			// dialog over since.
			final LoadingDialog shown = instance;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (instance == shown && shown.findViewById(R.id.spinnerImageView).getVisibility() == View.GONE) {
						dismissLoading();
					}
				}
			}, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭进度条
	 */
	public static void dismissLoading() {
		try {
			if (instance != null) {
				instance.dismiss();
				// Clearing the field makes the next show call build a new dialog.
				instance = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
