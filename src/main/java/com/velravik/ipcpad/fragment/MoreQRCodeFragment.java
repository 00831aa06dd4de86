/*
 * Shows the result of a scanned QR login code and, on confirmation, logs in over the network with
 * the token it carries. The view is inflated once in onCreate and handed back unchanged by
 * onCreateView, so the widget fields are ready before any caller uses setQRCode. setQRCode parses
 * the text into the message field and picks the OK or the error layout. The OK button then runs a
 * background login with that message's token. Cancel or a successful login returns to the default
 * background.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.QRCodeLoginMessage;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

public class MoreQRCodeFragment extends Fragment implements View.OnClickListener {

	private Activity context;
	private View view;
	private View layout_more_qrcode;
	private ImageView iv_more_qrcode_bg_default;
	private ImageView iv_more_qrcode_text;
	private Button btn_more_qrcode_ok;
	private Button btn_more_qrcode_cancel;
	private QRCodeLoginMessage message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflater comes from the host activity because onCreate runs before onCreateView
		// supplies one. findView must run before setListener and setDefaultStatus, since both use
		// the fields it fills.
		context = getActivity();
		findView();
		setListener();
		setDefaultStatus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view built in onCreate and ignores the container, because the layout was
		// inflated without a parent.
		return view;
	}

	private void findView() {
		view = context.getLayoutInflater().inflate(
				R.layout.fragment_more_qrcode, null);
		layout_more_qrcode = view.findViewById(R.id.layout_more_qrcode);
		iv_more_qrcode_bg_default = (ImageView) view
				.findViewById(R.id.iv_more_qrcode_bg_default);
		iv_more_qrcode_text = (ImageView) view
				.findViewById(R.id.iv_more_qrcode_text);
		btn_more_qrcode_ok = (Button) view.findViewById(R.id.btn_more_qrcode_ok);
		btn_more_qrcode_cancel = (Button) view
				.findViewById(R.id.btn_more_qrcode_cancel);
	}

	private void setListener() {
		btn_more_qrcode_ok.setOnClickListener(this);
		btn_more_qrcode_cancel.setOnClickListener(this);
	}

	/**
	 * Replaces any earlier message, and loginIptv reads this field, so the token sent is the one
	 * from the most recent call.
	 */
	public void setQRCode(String qrcode) {
		message = new QRCodeLoginMessage(qrcode);
		if (message.isCorrect()) {
			setNormalStatus();
		}
		else {
			setErrorStatus();
		}
	}

	public void setDefaultStatus() {
		layout_more_qrcode.setVisibility(View.GONE);
		iv_more_qrcode_bg_default.setVisibility(View.VISIBLE);
	}

	public void setErrorStatus() {
		layout_more_qrcode.setVisibility(View.VISIBLE);
		iv_more_qrcode_bg_default.setVisibility(View.GONE);
		btn_more_qrcode_ok.setVisibility(View.GONE);
		btn_more_qrcode_cancel.setVisibility(View.GONE);
		iv_more_qrcode_text.setImageResource(R.drawable.qrcode_text_fail);
	}

	public void setNormalStatus() {
		layout_more_qrcode.setVisibility(View.VISIBLE);
		btn_more_qrcode_ok.setVisibility(View.VISIBLE);
		btn_more_qrcode_cancel.setVisibility(View.VISIBLE);
		iv_more_qrcode_bg_default.setVisibility(View.GONE);
		iv_more_qrcode_text.setImageResource(R.drawable.qrcode_text_ok);
	}

	@Override
	public void onClick(View v) {
		if (v == btn_more_qrcode_ok) {
			loginIptv();
		}
		else if (v == btn_more_qrcode_cancel) {
			setDefaultStatus();
		}
	}

	private void loginIptv() {
		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.main_more_login_iptv_now) {

			@Override
			protected Boolean doInBackground(Void... params) {
				return NetUtil.qrcodeLoginIptv(message.getToken());
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Only success goes back to the default view; on failure the OK and Cancel buttons
				// stay visible so the user can try again.
				if (result) {
					setDefaultStatus();
					Toast.makeText(context, R.string.main_more_login_iptv_ok,
							Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(context, R.string.main_more_login_iptv_fail,
							Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

}
