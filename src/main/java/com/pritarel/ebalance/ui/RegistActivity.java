/*
 * Registers a new account by phone or email: the user picks a mode and fills in name, phone or
 * email, password and a verification code, and each field is checked as focus leaves it. A valid
 * phone or email becomes account, and a server query on it records in accountAvailable and
 * availableAccount whether it is free. The code button sends a code only for a free account, and a
 * shared CodeCountDownTimer locks that button for 60 seconds after a code goes out. register
 * re-reads and re-checks every field and sends them to the server; when the reply carries a token,
 * it stores the token and opens MainActivity.
 */
package com.pritarel.ebalance.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.custom.ClearAutoCompleteTextView;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.LoadingDialog;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.model.AccountApi;

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class RegistActivity extends BaseActivity implements View.OnFocusChangeListener {
	@ViewInject(R.id.register_username_et)
	private ClearAutoCompleteTextView userNameEdit;
	@ViewInject(R.id.register_phone_et)
	private ClearAutoCompleteTextView phoneEdit;
	@ViewInject(R.id.register_email_et)
	private ClearAutoCompleteTextView emailEdit;
	@ViewInject(R.id.register_password_et)
	private ClearAutoCompleteTextView passwordEdit;
	@ViewInject(R.id.register_identifying_code_et)
	private ClearAutoCompleteTextView identifyingCodeEdit;

	@ViewInject(R.id.register_userphonearea_sp)
	private Spinner areaCodeSpinner;
	@ViewInject(R.id.register_userphonearea_lay)
	private LinearLayout userPhoneAreaLayout;
	@ViewInject(R.id.register_phone_lay)
	private LinearLayout phoneLayout;
	@ViewInject(R.id.register_email_lay)
	private LinearLayout emailLayout;

	@ViewInject(R.id.register_identifying_code_but)
	private Button identifyingCodeButton;
	@ViewInject(R.id.register_but)
	private Button registButton;

	/**
	 * Id of the field that last gained focus. 0 means none, so a focus loss with nothing recorded
	 * falls to the default case and checks nothing.
	 */
	private int focusedViewId = 0;
	/**
	 * Filled from the inputs by the check methods and register. account is the phone or email last
	 * found valid, and it keeps that value when a later entry fails its check. registType is "101"
	 * for phone and "102" for email.
	 */
	private String userName, phoneNumber, areaCode, email, password,
			identifyingCode, registType, account;
	/**
	 * Spinner entries parsed from the country codes kept in shared preferences. The part of the
	 * selected entry before the first "-" becomes areaCode.
	 */
	private String[] areaCodes;
	/**
	 * Counts down while a sent code is pending. Its onFinish is also called directly to reset the
	 * code button.
	 */
	private CodeCountDownTimer codeTimer;
	/**
	 * Set only by queryAccountStatus responses, for availableAccount. While it is false, or the field
	 * holds another account, the code button checks the account first and sends a code only if the
	 * server reports it free.
	 */
	private boolean accountAvailable;
	private String availableAccount;
	private long toastDuration = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
	}

	@Override
	public void initViews() {
		setTitleRes(R.string.regist);
	}

	@Override
	public void initData() {
		// 60 000 ms with a 1 000 ms interval, so onTick relabels the code button about once a
		// second for a minute.
		codeTimer = new CodeCountDownTimer(1000 * 60, 1000);
		userNameEdit.setOnFocusChangeListener(this);
		phoneEdit.setOnFocusChangeListener(this);
		emailEdit.setOnFocusChangeListener(this);
		passwordEdit.setOnFocusChangeListener(this);
		identifyingCodeEdit.setOnFocusChangeListener(this);
		registType = "101";// default is use phone
		// The spinner shows these strings as they are, and checkPhone and register index this same
		// array by the selected position, so both must keep using one array.
		areaCodes = AppUtils.parseCountryCodes(context.getSharedPreferences(AppUtils.PREFS_NAME,Context.MODE_PRIVATE).getString(AppUtils.KEY_COUNTRY_CODES,""),context);
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, areaCodes);
		areaCodeSpinner.setAdapter(adapter);
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A gain only records the field. The check runs when that field later loses focus, and the
		// switch goes by the recorded id.
		if (hasFocus) {
			focusedViewId = v.getId();
			return;
		}
		switch (focusedViewId) {
			case R.id.register_username_et:
				checkUserName();
				break;
			case R.id.register_phone_et:
				checkPhone();
				// The server check uses the account field, which checkPhone and checkEmail update
				// only when the input is valid; checkAccountAndSendCode skips invalid input.
				checkAccountAndSendCode(false, registType);
				break;
			case R.id.register_email_et:
				checkEmail();
				checkAccountAndSendCode(false, registType);
				break;
			case R.id.register_identifying_code_et:
				checkIdentifyingCode();
				break;
			case R.id.register_password_et:
				checkPassword();
				break;
			default:
				break;
		}
		// Cleared so that a second loss with no new gain does not check the same field again.
		focusedViewId = 0;
	}


	/**
	 * Re-reads and checks the email, and returns after checkEmail has shown its prompt if the
	 * email is empty or malformed; otherwise it asks the server for an email code. A reply with
	 * retCode "0" starts the countdown and disables the button. Any other retCode, or a failed
	 * request, shows a failure toast and resets the button through onFinish. A reply that does not
	 * parse to an object changes nothing.
	 */
	private void sendEmailCode() {
		checkEmail();
		if(AppUtils.isEmpty(email)){
			return;
		}
		if(!AppUtils.isValidEmail(email)){
			return;
		}
		AccountApi api = AccountApi.create(context);
		api.sendEmailCode(email, "1001", new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String content) {
				JSONObject object = JSONObject.parseObject(content);
				if (object != null) {
					if (object.getString("retCode").equals("0")) {
						showToast(getResources().getString(R.string.email_ver_send_success));
						codeTimer.start();
						identifyingCodeButton.setEnabled(false);
					} else {
						showToast(getResources().getString(R.string.ver_send_fail));
						codeTimer.onFinish();
					}
				}

			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				showToast(getResources().getString(R.string.ver_send_fail));
				codeTimer.onFinish();
			}

			@Override
			public void onCancelled(Callback.CancelledException e) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	/**
	 * Same flow as sendEmailCode, but for the phone, and it sends areaCode with the number.
	 * retCode "1" gets its own too-many-requests toast before the button resets.
	 */
	private void sendPhoneCode() {
		checkPhone();
		if(AppUtils.isEmpty(phoneNumber)){
			return;
		}
		if(!AppUtils.isValidPhone(phoneNumber)){
			return;
		}
		AccountApi api = AccountApi.create(context);
		api.sendMobileCode(areaCode, phoneNumber, "1001", "1", new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String content) {
				JSONObject object = JSONObject.parseObject(content);
				if (object != null) {
					if (object.getString("retCode").equals("0")) {
						showToast(getResources().getString(R.string.ems_ver_send_success));
						codeTimer.start();
						identifyingCodeButton.setEnabled(false);
					} else if (object.getString("retCode").equals("1")) {
						showToast(getResources().getString(R.string.ver_send_fail_too_much));
						codeTimer.onFinish();
					} else {
						showToast(getResources().getString(R.string.ver_send_fail));
						codeTimer.onFinish();
					}
				}
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				showToast(getResources().getString(R.string.ver_send_fail));
				codeTimer.onFinish();
			}

			@Override
			public void onCancelled(Callback.CancelledException e) {

			}

			@Override
			public void onFinished() {

			}
		});

	}

	/**
	 * The two mode buttons swap which input rows are visible and set registType, which then picks
	 * the account field in every later check.
	 */
	@Event({R.id.register_phone_but, R.id.register_email_but,
			R.id.register_identifying_code_but, R.id.register_but})
	private void onTestClick(View v) {
		switch (v.getId()) {
			case R.id.register_phone_but:
				emailLayout.setVisibility(View.GONE);
				phoneLayout.setVisibility(View.VISIBLE);
				userPhoneAreaLayout.setVisibility(View.VISIBLE);
				registType = "101";
				break;
			case R.id.register_email_but:
				userPhoneAreaLayout.setVisibility(View.GONE);
				phoneLayout.setVisibility(View.GONE);
				emailLayout.setVisibility(View.VISIBLE);
				registType = "102";
				break;
			case R.id.register_identifying_code_but:
				switch (registType) {
					case "101":
						// A direct send needs the last server check to have found the account free
						// and the trimmed field to still equal that account. For example, after a
						// free result for one number, editing the field to another number forces a
						// new check first.
						if (accountAvailable && phoneEdit.getText().toString().trim().equals(availableAccount)) {
							sendPhoneCode();
						} else {
							checkPhone();
							checkAccountAndSendCode(true, registType);
						}
						break;
					case "102":
						if (accountAvailable && emailEdit.getText().toString().trim().equals(availableAccount)) {
							sendEmailCode();
						} else {
							checkEmail();
							checkAccountAndSendCode(true, registType);
						}
						break;
				}
				break;
			case R.id.register_but:
				// Both clickable and enabled are cleared here; register turns them back on 3
				// seconds later, whatever the outcome.
				registButton.setClickable(false);
				registButton.setEnabled(false);
				register();
				break;
			default:
				break;
		}
	}

	/**
	 * Only checks for an empty code; its format is left to the server.
	 */
	private void checkIdentifyingCode() {
		identifyingCode = identifyingCodeEdit.getText().toString().trim();
		if (AppUtils.isEmpty(identifyingCode)) {
			LoadingDialog.showLoadingDelayed(context,getString(R.string.please_input_identifying_code),true,toastDuration);
		}
	}

	private void checkPassword() {
		password = passwordEdit.getText().toString().trim();
		if (AppUtils.isEmpty(password)) {
			LoadingDialog.showLoadingDelayed(context,getString(R.string.please_input_password),true,toastDuration);
		} else if (!AppUtils.isValidPassword(password)) {
			LoadingDialog.showLoadingDelayed(context,getString(R.string.please_check_pwd),true,toastDuration);
			// Posted, so the field is cleared after the current focus callback returns rather than
			// inside it.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					passwordEdit.setText("");
				}
			});
		}
	}

	/**
	 * Stores the trimmed email and promotes it to account only when it is valid. An empty or
	 * malformed entry shows a dialog and leaves account as it was.
	 */
	private void checkEmail() {
		email = emailEdit.getText().toString().trim();
		if (AppUtils.isEmpty(email)) {
			//邮箱不能为空
			LoadingDialog.showLoadingDelayed(context,getString(R.string.user_email_not_null),true,toastDuration);
		} else if (!(AppUtils.isValidEmail(email))) {
			//邮箱格式不正确
			LoadingDialog.showLoadingDelayed(context,getString(R.string.user_email_hint),true,toastDuration);
		} else
			account = email;

	}

	/**
	 * Asks the server whether account is free and records the answer for the code button. When
	 * isNeedSendValCode is true and the account is free, it also sends the code for the given type
	 * straight away.
	 */
	private void checkAccountAndSendCode(final boolean isNeedSendValCode, final String registType) {
		// Only an entry that checkPhone or checkEmail has just taken as the account is asked about.
		if (account == null || !account.equals("101".equals(registType) ? phoneNumber : email)) {
			return;
		}
		AccountApi api = AccountApi.create(RegistActivity.this);
		api.queryAccountStatus(account, this.registType, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String content) {
				JSONObject object = JSONObject.parseObject(content);
				if (object != null) {
					if (object.getString("retCode").equals("0")) {
						try {
							// A result status of "0" is read as already registered and clears
							// accountAvailable. Any other status marks this account free and
							// remembers it in availableAccount.
							if (object.getJSONObject("result").get("status").equals("0")) {
								showToast(getResources().getString(R.string.num_has_regist));
								accountAvailable = false;
							} else {
								showToast(getResources().getString(R.string.num_can_regist));
								accountAvailable = true;
								availableAccount = account;
								// Only the code button passes true; checks run on focus changes
								// just record availability.
								if (isNeedSendValCode) {
									switch (registType) {
										case "101":
											sendPhoneCode();
											break;
										case "102":
											sendEmailCode();
											break;
										default:
											break;
									}
								}
							}
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					} else {
						// A non-zero retCode, or a failed request, also clears accountAvailable,
						// so the next code tap queries again.
						showToast(getResources().getString(R.string.request_failure));
						accountAvailable = false;
					}
				}
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				showToast(getResources().getString(R.string.request_failure));
				accountAvailable = false;
			}

			@Override
			public void onCancelled(Callback.CancelledException e) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	/**
	 * Only reports problems: an empty or invalid name shows a dialog, and a valid name falls into
	 * the empty branch, where nothing happens.
	 */
	public void checkUserName() {
		userName = userNameEdit.getText().toString().trim();
		if (AppUtils.isEmpty(userName)) {
			//用户名不能为空
			LoadingDialog.showLoadingDelayed(context,getString(R.string.user_name_not_null),true,toastDuration);
		} else if (AppUtils.isValidName(userName)) {
		} else {
			LoadingDialog.showLoadingDelayed(context,getString(R.string.user_name_hint),true,toastDuration);
		}
	}

	public void checkPhone() {
		// Takes the part of the selected entry before the first "-". For example, an entry
		// "12-Name" gives "12", and an entry with no "-" is used whole.
		areaCode = (areaCodes[areaCodeSpinner.getSelectedItemPosition()]).split("-")[0];
		phoneNumber = phoneEdit.getText().toString().trim();
		if (AppUtils.isEmpty(phoneNumber)) {
			//手机不能为空
			LoadingDialog.showLoadingDelayed(context,getString(R.string.user_phone_not_null),true,toastDuration);
		} else if (AppUtils.isValidPhone(phoneNumber)) {
			// Only a valid number becomes account, and checkAccountAndSendCode needs that before
			// it will query.
			account = phoneNumber;
		} else {
			//手机号码不正确
			LoadingDialog.showLoadingDelayed(context,getString(R.string.user_phone_hint),true,toastDuration);
		}
	}

	/**
	 * Re-reads every field instead of trusting values left by the focus checks, and validates them
	 * in order: name, then phone or email by registType, then password, then code. The first
	 * failure shows its dialog and stops without sending a request. Only when every check passes
	 * is registerUser called with account, areaCode and the rest.
	 */
	private void register() {
		userName = userNameEdit.getText().toString().trim();
		// Scheduled before any check, so the button comes back 3 seconds after each tap, even when
		// validation stops early or the request is still running.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				registButton.setClickable(true);
				registButton.setEnabled(true);
			}
		},3000);
		if (AppUtils.isEmpty(userName)) {
			//用户名不能为空
			LoadingDialog.showLoadingDelayed(context,getString(R.string.user_name_not_null),true,toastDuration);
		} else if (AppUtils.isValidName(userName)) {
			switch (registType) {

				case "101":
					areaCode = (areaCodes[areaCodeSpinner.getSelectedItemPosition()]).split("-")[0];
					phoneNumber = phoneEdit.getText().toString().trim();
					if (AppUtils.isEmpty(phoneNumber)) {
						//手机不能为空
						LoadingDialog.showLoadingDelayed(context,getString(R.string.user_phone_not_null),true,toastDuration);
						return;
					}
					if (AppUtils.isValidPhone(phoneNumber)) {
						account = phoneNumber;

					} else {
						//手机号码不正确
						LoadingDialog.showLoadingDelayed(context,getString(R.string.user_phone_hint),true,toastDuration);
						return;
					}
					break;
				case "102":
					email = emailEdit.getText().toString().trim();
					if (AppUtils.isEmpty(email)) {
						//邮箱不能为空
						LoadingDialog.showLoadingDelayed(context,getString(R.string.user_email_not_null),true,toastDuration);
						return;
					}
					if (AppUtils.isValidEmail(email)) {
						account = email;
					} else {
						//邮箱格式不正确
						LoadingDialog.showLoadingDelayed(context,getString(R.string.user_email_hint),true,toastDuration);
						return;
					}
					break;
				// When registType is neither value, account keeps whatever it already held.
				default:
					break;
			}
			password = passwordEdit.getText().toString().trim();
			if (AppUtils.isEmpty(password)) {
				LoadingDialog.showLoadingDelayed(context,getString(R.string.please_input_password),true,toastDuration);
			} else if (AppUtils.isValidPassword(password)) {
				identifyingCode = identifyingCodeEdit.getText().toString().trim();
				if (AppUtils.isEmpty(identifyingCode)) {
					LoadingDialog.showLoadingDelayed(context,getString(R.string.please_input_identifying_code),true,toastDuration);
				} else {


					AccountApi api = AccountApi.create(context);
					api.registerUser(userName, registType, areaCode, account, identifyingCode, password, new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String content) {
							// Stops the countdown and resets the code button as soon as any response
							// arrives, whatever its result.
							codeTimer.cancel();
							codeTimer.onFinish();
							JSONObject object = JSONObject.parseObject(content);
							if (object != null) {
								// Success needs retCode "0" and a result object. The token under
								// "tk" is saved as the "token" preference before MainActivity
								// opens; if there is no token, the user stays on this screen with
								// no toast.
								if (object.getString("retCode").equals("0") && object.getJSONObject("result") != null) {
									String token = object.getJSONObject("result").getString("tk");
									if (token != null) {
										showToast(getResources().getString(R.string.num_regist_success));
										PrefsUtils.putPref(RegistActivity.this.context, "token",token);
										startActivity(new Intent(context, MainActivity.class));
										finish();
									}

								} else {

									// Known failure codes get their own toasts: "1005" shows the
									// expired-code message, "1006" shows already registered, and
									// "1010" shows the server's result text as it is.
									if (object.getString("retCode").equals("1005")) {
										showToast(getResources().getString(R.string.code_out_expired));
									} else if (object.getString("retCode").equals("1006")) {
										showToast(getResources().getString(R.string.num_has_regist));
									} else if (object.getString("retCode").equals("1010")) {
										showToast(object.getString("result"));
									} else {
										showToast(getResources().getString(R.string.num_regist_fail));
									}
								}
							}
						}

						@Override
						public void onError(Throwable throwable, boolean isOnCallback) {
							throwable.printStackTrace();
							showToast(getResources().getString(R.string.request_failure));
						}

						@Override
						public void onCancelled(Callback.CancelledException e) {
						}

						@Override
						public void onFinished() {

						}
					});


				}
			} else {
				LoadingDialog.showLoadingDelayed(context,getString(R.string.please_check_pwd),true,toastDuration);
				// As in checkPassword, the rejected password is cleared through a posted runnable
				// after the dialog is shown.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						passwordEdit.setText("");
					}
				});
			}
		} else {
			LoadingDialog.showLoadingDelayed(context,getString(R.string.user_name_hint),true,toastDuration);
		}
	}

	/**
	 * Drives the activity's code button: each tick shows the whole seconds left followed by the
	 * reget text, and onFinish restores the original label and re-enables the button.
	 */
	class CodeCountDownTimer extends CountDownTimer {
		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			identifyingCodeButton.setText(getResources().getString(R.string.get_verification_code));
			identifyingCodeButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 42 500 ms left shows as 42.
			identifyingCodeButton.setText((millisUntilFinished / 1000) + getResources().getString(R.string.reget_verification_code));
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown, dismisses any dialog still showing and clears the shared instance
		// before this activity is destroyed.
		codeTimer.cancel();
		if(LoadingDialog.instance!=null){
			LoadingDialog.dismissLoading();
			LoadingDialog.instance=null;
		}

		super.onDestroy();
	}
}
