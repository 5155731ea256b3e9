/*
 * Screen where a signed-in user changes the password; the save-click handler, bound by xUtils
 * @Event to views filled through @ViewInject, holds all the behaviour. A click checks the network
 * and both fields, encrypts the old and new passwords with TripleDesCipher under AppUtils.KEY, and
 * posts them with the stored token. On retCode "0" the returned tk replaces the stored token, and
 * the new plain password is stored before the screen closes.
 */
package com.pritarel.ebalance.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.crypto.TripleDesCipher;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.NetworkUtils;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.image.ServerConfig;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UpdatePsdActivity extends BaseActivity {

	@ViewInject(R.id.update_pas_ori_pas)
	private EditText oriPsdInput;

	@ViewInject(R.id.update_pas_new_pas)
	private EditText newPsdInput;

	@ViewInject(R.id.update_pas_save)
	private Button savePsd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_psd);
	}

	@Override
	public void initViews() {

		setTitleRes(R.string.slidemenu_updatepsd);

	}

	@Override
	public void initData() {

	}

	@Event(value = { R.id.update_pas_save }, type = View.OnClickListener.class)
	private void onTestClick(View v) {
		switch (v.getId()) {

		case R.id.update_pas_save:
			// Inputs are trimmed, so a field holding only spaces counts as empty.
			final String oriPwd = oriPsdInput.getEditableText().toString().trim();
			final String newPwd = newPsdInput.getEditableText().toString().trim();
			// Checks run in order and stop at the first failure: network, then original password,
			// then new password; no request is sent until all of them pass.
			if (!NetworkUtils.isNetworkAvailable(context)) {
				showToast(getResources().getString(R.string.no_network));
			} else if (AppUtils.isEmpty(oriPwd))
				showToast(getResources().getString(R.string.please_input_origin_passw));
			else if (AppUtils.isEmpty(newPwd)) {
				showToast(getResources().getString(R.string.please_input_new_passw));
			} else {
				String url = ServerConfig.getBaseUrl(context)
						+ getResources().getString(R.string.http_url_updatePwd);
				RequestParams params = AppUtils.buildParams(context, url, (String) PrefsUtils.getPref(
						context, "token", ""));

				try {
					params.addBodyParameter("originalPwd",
							TripleDesCipher.encrypt(oriPwd, AppUtils.KEY));
					params.addBodyParameter("newPwd", TripleDesCipher.encrypt(newPwd,
							AppUtils.KEY));
				} catch (Exception e) {
					e.printStackTrace();
				}

				x.http().post(params, new CommonCallback<String>() {

					@Override
					public void onSuccess(String result) {
						JSONObject results = JSONObject.parseObject(result);
						if (results != null) {
							if (results.get("retCode").equals("0")) {
								JSONObject json = results.getJSONObject("result");
								if (json != null) {
									// The server issues a new token with the change; without tk
									// nothing is stored and the screen stays open.
									final String tempToken = json.getString("tk");
									if (tempToken != null) {
										PrefsUtils.putPref(context, "token", tempToken);
										PrefsUtils.putPref(context, "password", newPwd);
										UpdatePsdActivity.this.showToast(getResources()
												.getString(R.string.update_pass_sucess));
										UpdatePsdActivity.this.finish();
									}
								}
							} else if (results.get("retCode").equals("1009")) {// 原密码错误
								// Code 1009 means the original password was wrong; other non-zero
								// codes show no message.
								UpdatePsdActivity.this.showToast(UpdatePsdActivity.this
										.getString(R.string.original_password_err));
							}
						} else {
							UpdatePsdActivity.this.showToast(getResources().getString(
									R.string.request_failure));
						}
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						UpdatePsdActivity.this.showToast(getResources().getString(
								R.string.request_failure));
					}

					@Override
					public void onCancelled(CancelledException cex) {
					}

					@Override
					public void onFinished() {
					}
				});
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void initListeners() {

	}

}
