/*
 * Prepares a remote recording for an order passed in the intent. The user can send an SMS code to
 * an 11-character phone number, pick one of three TTS speeds, and copy an app download link that
 * depends on the current environment. The user then moves on to the next screen, which receives
 * the order and the chosen speed. One click listener handles every tappable view and the title's
 * right icon, choosing the action by view id. Whether the send button is enabled depends on the
 * typed number and on the countingDown flag, which the countdown callbacks set and clear. The
 * countdown starts only after a successful send and is cancelled in onDestroy.
 */
package com.galravo.app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galravo.base.business.helper.StCountdownHelper;
import com.galravo.base.business.listener.IStCountdownListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StPhoneNoUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.helper.EnvironmentHelper;
import com.galravo.sdk.business.helper.SmsSendHelper;
import com.galravo.sdk.business.listener.ISmsSendListener;
import com.galravo.zxbc.R;

public class RemoteAiOrderPrepareRecordActivity extends BaseActivity {
	private Order order;
	private TextView tv_content1;
	/**
	 * TTS 语速:默认选中档位的下标
	 */
	private static final int SPEED_DEFAULT = 1;
	/**
	 * TTS 语速:需要与textViews的顺序一致
	 */
	private static final int[] SPEED = {75, 100, 125};
	private EditText etPhoneNum;
	private Button btnSendSms;
	private Button btnStartRecord;
	private TextView tvTtsSpeed075;
	private TextView tvTtsSpeed100;
	private TextView tvTtsSpeed125;
	/**
	 * Trimmed text of the phone field, refreshed by changeSendSmsButtonState;
	 * sendSmsVerificationCode sends this value rather than rereading the field.
	 */
	private String phoneNum;
	private StCountdownHelper mCountdownHelper;
	/**
	 * True from the countdown's start until it completes or is cancelled; while true,
	 * changeSendSmsButtonState keeps the send button disabled even for a valid number, so typing
	 * cannot re-enable it mid-countdown.
	 */
	private boolean countingDown;
	/**
	 * Speed options in the same order as SPEED; the array is built in initViews, so
	 * setTextViewStatus and getCurrentTtsSpeed depend on initViews having run.
	 */
	private TextView[] textViews;
	/**
	 * The order travels as a Serializable extra under the key "order", which initData reads back
	 * with the same key; NEW_TASK lets a non-activity context start this screen.
	 */
	public static void startActivity(Context context, Order order) {
		context.startActivity(new Intent(context, RemoteAiOrderPrepareRecordActivity.class)
				.putExtra("order", order)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private final TextWatcher mTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			changeSendSmsButtonState();
		}
	};

	private void changeSendSmsButtonState() {
		// Example: an entry of 11 characters after trimming enables the button unless a countdown
		// is running; an entry of 10 or 12 characters, or an empty field, disables it and greys
		// its text.
		phoneNum = etPhoneNum.getText().toString().trim();
		// 校验手机号码
		boolean enable = !TextUtils.isEmpty(phoneNum)
				&& phoneNum.length() == 11
				&& !countingDown;
		btnSendSms.setTextColor(getResources().getColor(enable ? R.color.color0 : R.color.color6));
		btnSendSms.setEnabled(enable);
	}

	private OnNonDoubleClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
		@Override
		public void onNonDoubleClick(View v) {
			switch (v.getId()) {
				case com.galreza.cv.R.id.iv_title_right:
					RemotePdfFileListActivity.startActivity(RemoteAiOrderPrepareRecordActivity.this, order.getOrderRecordId());
					break;

				case R.id.btn_sendSms:
					// 发送验证码：校验手机号码
					if(StPhoneNoUtil.isMobilePhoneNO(etPhoneNum.getText().toString().trim())){
						showConfirmDialog(null, new OnNonDoubleClickListener() {
							@Override
							public void onNonDoubleClick(View v) {
								sendSmsVerificationCode();
							}
						});
					}
					break;

				case R.id.btn_record:
					// Passes the speed value, not its index, e.g. 125 when the third option is
					// selected.
					RemoteAiOrderChooseSituationActivity.startActivity(RemoteAiOrderPrepareRecordActivity.this,order,getCurrentTtsSpeed());
					break;

				case R.id.tv_ttsSpeed075: // 0.75倍速
					setTextViewStatus(0);
					break;
				case R.id.tv_ttsSpeed100: // 1.0倍速
					setTextViewStatus(1);
					break;
				case R.id.tv_ttsSpeed125: // 1.25倍速
					setTextViewStatus(2);
					break;
				case R.id.tv_content1: // 复制文本链接
					copyText();
					break;
			}
		}
	};

	/**
	 * 复制文本
	 */
	private void copyText(){
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Label", "尊敬的客户您好，请点击" + getCopyContent()
		+ "下载App进行远程保险双录");
		clipboard.setPrimaryClip(clip);
		StToastUtil.showShort(this, "复制成功，可粘贴至微信/短信发送");
	}

	/**
	 * 获取复制内容
	 */
	private String getCopyContent() {
		// Maps the configured base URL to the link given to the customer; any URL other than the
		// three listed falls through to the default link.
		String environment = EnvironmentHelper.getUrl();
		switch (environment) {
			case "https://insurance-video.vendor.example/client/":
				return "https://dwz.cn/bDekPcaZ";
			case "https://staging-client-video.vendor.example/client/":
				return "https://dwz.cn/yh8RCTCB";
			case "https://client-video.vendor.example/client/":
				return "http://app.vendor.example/?env=online";
			default:
				return "https://dwz.cn/V41AQvdJ";
		}
	}

	/**
	 * 获取当前选择的TTS语速
	 */
	private int getCurrentTtsSpeed() {
		// Returns the SPEED entry at the index of the first selected view, e.g. the middle view
		// selected gives 100; if none is selected it falls back to SPEED[SPEED_DEFAULT], which is
		// also 100.
		for (int i = 0; i < textViews.length; i++) {
			if (textViews[i].isSelected()) {
				return SPEED[i];
			}
		}
		return SPEED[SPEED_DEFAULT];
	}

	/**
	 * 设置textView版本的单选框
	 */
	private void setTextViewStatus(int index) {
		// Acts as a radio group: index 2 selects only the third view, giving it white text and the
		// pressed background, and resets the other two; an index outside 0..2 clears all three, so
		// getCurrentTtsSpeed would return the default.
		for (int i = 0; i < textViews.length; i++) {
			final boolean selected = index == i;
			textViews[i].setSelected(selected);
			textViews[i].setTextColor(getResources().getColor(selected ? 
					com.galreza.cv.R.color.white :
					R.color.color24));
			textViews[i].setBackgroundResource(selected ?
					R.drawable.bg_choose_tts_speed_press :
					R.drawable.bg_choose_tts_speed_selector);
		}
	}


	/**
	 * 发送验证码
	 */
	private void sendSmsVerificationCode() {
		// Registers the callbacks before sendSms, which sends phoneNum together with the order's
		// record id; each outcome closes the loading dialog opened in onStart.
		SmsSendHelper.config(this)
				.addListener(new ISmsSendListener() {
					@Override
					public void onStart() {
						showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
					}

					@Override
					public void onSuccess() {
						closeLoadingDialog();
						// The countdown starts only on success, so after a failure or a login
						// timeout the button stays as it was and the user can retry.
						startCountDown();
						StToastUtil.showShort(RemoteAiOrderPrepareRecordActivity.this,"短信发送成功");
					}
					
					@Override
					public void onFailure(long code, String message) {
						closeLoadingDialog();
						showTipDialog(message, null);
					}

					@Override
					public void onLoginTimeout() {
						closeLoadingDialog();
						handleLoginTimeout();
					}
				})
				.sendSms(phoneNum,order.getOrderRecordId());
	}

	/**
	 * 开启倒计时
	 */
	private void startCountDown() {
		// The button shows the remaining seconds, "60s" at start and then the value passed to
		// onProgress, e.g. "42s"; on completion it returns to its send label and enabled state.
		mCountdownHelper = StCountdownHelper.config(this)
				.setMaxTime(60)
				.addListener(new IStCountdownListener() {
					@Override
					public void onStart() {
						btnSendSms.setTextColor(getResources().getColor(R.color.color6));
						btnSendSms.setEnabled(false);
						btnSendSms.setText("60s");
						countingDown = true;
					}

					@Override
					public void onProgress(long seconds) {
						btnSendSms.setTextColor(getResources().getColor(R.color.color6));
						btnSendSms.setEnabled(false);
						btnSendSms.setText(seconds + "s");
					}

					@Override
					public void onCompletion() {
						btnSendSms.setTextColor(getResources().getColor(R.color.color0));
						btnSendSms.setEnabled(true);
						btnSendSms.setText("发送短信");
						countingDown = false;
					}
				});
		mCountdownHelper.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps the helper's callbacks from updating the button after the activity is
		// destroyed.
		stopCountdown();
	}

	private void stopCountdown() {
		if(mCountdownHelper != null) {
			mCountdownHelper.cancel();
			countingDown = false;
		}
	}

	private void initData() {
		order = (Order) getIntent().getSerializableExtra("order");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initData();
		// initData runs before super.onCreate so that order is already set during any setup done
		// there.
		super.onCreate(savedInstanceState);
		// Needs textViews, which initViews builds, to exist at this point; it makes the 1.0 speed
		// the selected option at start.
		setTextViewStatus(SPEED_DEFAULT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the send-button rule each time the screen comes back to the foreground, which
		// also refreshes phoneNum from the field.
		changeSendSmsButtonState();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ai_order_prepare_remote_record;
	}
	
	@Override
	protected void initViews() {
		initTitleBar();

		etPhoneNum = findViewById(R.id.et_phoneNum);
		btnSendSms = findViewById(R.id.btn_sendSms);
		btnStartRecord = findViewById(R.id.btn_record);
		tvTtsSpeed075 = findViewById(R.id.tv_ttsSpeed075);
		tvTtsSpeed100 = findViewById(R.id.tv_ttsSpeed100);
		tvTtsSpeed125 = findViewById(R.id.tv_ttsSpeed125);
		textViews = new TextView[] {tvTtsSpeed075, tvTtsSpeed100, tvTtsSpeed125};

		tv_content1 = findViewById(R.id.tv_content1);
		// Html.fromHtml renders the font tag so only the copy prompt appears in red, but the whole
		// view is the click target for copyText.
		String content1 = "如客户收不到短信，请" +
				"<font color=\"#D92531\">点击复制</font>" +
				"远程APP下载地址；";
		tv_content1.setText(Html.fromHtml(content1));
	}

	@Override
	protected void bindListeners() {
		etPhoneNum.addTextChangedListener(mTextWatcher);
		btnStartRecord.setOnClickListener(mOnNonDoubleClickListener);
		tvTtsSpeed075.setOnClickListener(mOnNonDoubleClickListener);
		tvTtsSpeed100.setOnClickListener(mOnNonDoubleClickListener);
		tvTtsSpeed125.setOnClickListener(mOnNonDoubleClickListener);
		btnSendSms.setOnClickListener(mOnNonDoubleClickListener);
		tv_content1.setOnClickListener(mOnNonDoubleClickListener);
	}

	@Override
	protected void initTitleBar() {
		super.initTitleBar();
		showTitleBar();
		setLeftClickListener(null);
		setTitleText("远程双录");
		// The right icon shares the click listener, whose iv_title_right case opens the file list
		// for this order's record id.
		setTitleRightIcon(R.drawable.ic_file, mOnNonDoubleClickListener);
	}
	
}
