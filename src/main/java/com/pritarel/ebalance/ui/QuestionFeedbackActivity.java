/*
 * Lets the user send free-text question or feedback through a submit action in the title bar. The
 * tap handler trims the input, refuses empty text with a toast, disables the tapped view and
 * submits through AccountApi. Success shows a toast and closes the screen, and an error re-enables
 * the view so the user can retry. feedbackInput is found in initData, so that must happen before
 * the first tap.
 */
package com.pritarel.ebalance.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.model.AccountApi;

import org.xutils.common.Callback;

public class QuestionFeedbackActivity extends BaseActivity {
	private EditText feedbackInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_feedback);
	}

	@Override
	public void initViews() {
		setTitleRes(R.string.question_feedback_title);
		setRightAction(getString(R.string.question_feedback_submit),
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Trimmed first, so input made only of spaces counts as empty.
						String content = feedbackInput.getText().toString().trim();
						if(AppUtils.isEmpty(content)){
							showToast(getResources().getString(R.string.question_feedback_content));
							return;
						}
						// Off until the answer, so one tap sends the feedback once.
						view.setEnabled(false);
						AccountApi.create(QuestionFeedbackActivity.this)
								.submitQuestionFeedback(content, new Callback.CacheCallback<String>() {
									@Override
									public void onSuccess(String content) {
										showToast(getResources().getString(R.string.question_feedback_submit_success));
										finish();
									}

									@Override
									public void onError(Throwable throwable, boolean isOnCallback) {
										view.setEnabled(true);
										showToast(getResources().getString(R.string.request_failure));
									}

									@Override
									public void onCancelled(Callback.CancelledException e) {
									}

									@Override
									public void onFinished() {
									}

									@Override
									public boolean onCache(String result) {
										// Returns false, so a cached result is not taken as the
										// answer.
										return false;
									}
								});
					}
				});
	}

	@Override
	public void initData() {
		feedbackInput = (EditText) findViewById(R.id.question_feedback_et);
	}

	@Override
	public void initListeners() {

	}
}
