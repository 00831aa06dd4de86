/*
 * Edits a camera's wired network settings: how the address and DNS are obtained, their values, and
 * the port. Each onCreateView shows the host activity's OK button, routes its clicks here, and
 * starts a background fetch of the current net info. The fetched info is cached in netInfo and
 * fills the form. Two dialogs switch IP and DNS between static and automatic, which sets isAutoIp
 * and isAutoDns and enables or disables the matching fields. On OK the inputs are checked against
 * those flags and built into a new NetInfo. That object is sent in the background and, on success,
 * replaces the cache.
 */
package com.velravik.ipcpad.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.PatternMatchUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;

import spider.szc.JNI;

public class SettingNetLanFragment extends Fragment implements View.OnClickListener {
	private View view;

	/**
	 * Cast to SettingActivity because this page drives that activity's OK button; onCreate throws
	 * ClassCastException under any other host.
	 */
	private SettingActivity context;
	private ConnectManager manager;
	private Camera camera;

	private TextView tv_setting_lan_ip_type;
	private TextView tv_setting_lan_dns_type;
	private View layout_setting_lan_ip_type;
	private View layout_setting_dns_type;

	private EditText et_setting_lan_ip;
	private EditText et_setting_lan_subnet_mask;
	private EditText et_setting_lan_gateway;
	private EditText et_setting_lan_first_dns;
	private EditText et_setting_lan_second_dns;
	private EditText et_setting_lan_port;

	/**
	 * Track the mode shown on screen; checkInputData and onClickOk read them to decide which
	 * fields are validated and sent.
	 */
	private boolean isAutoIp;
	private boolean isAutoDns;

	/**
	 * After a successful save this holds the settings just sent, so the next view shows them
	 * without fetching again.
	 */
	private JNI.NetInfo netInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.context = (SettingActivity) getActivity();
		this.manager = ConnectManager.getInstance();
		this.camera = manager.getCamera(context.getIntent().getStringExtra("sn"));
		findView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The OK button belongs to the activity, so it is hooked up on each view creation and
		// released in onDestroyView.
		context.setOkButtonVisibility(View.VISIBLE);
		context.setOkButtonOnClickListener(this);
		init();
		return view;
	}

	@Override
	public void onDestroyView() {
		context.setOkButtonVisibility(View.INVISIBLE);
		context.setOkButtonOnClickListener(null);
		super.onDestroyView();
	}

	private void findView() {
		this.view = context.getLayoutInflater().inflate(R.layout.fragment_setting_net_lan, null);
		tv_setting_lan_ip_type = (TextView) view.findViewById(R.id.tv_setting_lan_ip_type);
		tv_setting_lan_dns_type = (TextView) view.findViewById(R.id.tv_setting_lan_dns_type);
		layout_setting_lan_ip_type = view.findViewById(R.id.layout_setting_lan_ip_type);
		layout_setting_dns_type = view.findViewById(R.id.layout_setting_dns_type);

		et_setting_lan_ip = (EditText) view.findViewById(R.id.et_setting_lan_ip);
		et_setting_lan_subnet_mask = (EditText) view.findViewById(R.id.et_setting_lan_subnet_mask);
		et_setting_lan_gateway = (EditText) view.findViewById(R.id.et_setting_lan_gateway);
		et_setting_lan_first_dns = (EditText) view.findViewById(R.id.et_setting_lan_first_dns);
		et_setting_lan_second_dns = (EditText) view.findViewById(R.id.et_setting_lan_second_dns);
		et_setting_lan_port = (EditText) view.findViewById(R.id.et_setting_lan_port);
	}

	private void setListener() {
		layout_setting_lan_ip_type.setOnClickListener(this);
		layout_setting_dns_type.setOnClickListener(this);
	}

	private void init() {
		new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_getting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (SettingNetLanFragment.this.netInfo == null) {
					SettingNetLanFragment.this.netInfo = SettingNetLanFragment.this.manager.getNetInfo(camera.getSn());
				}
				// True when settings are cached, from this fetch or an earlier one.
				return SettingNetLanFragment.this.netInfo != null ? true : false;
			}

			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(netInfo);
				} else {
					Toast.makeText(context, R.string.setting_getting_fail, Toast.LENGTH_LONG).show();
					// Hiding OK after a failed fetch keeps the user from saving a form that was
					// never filled.
					context.setOkButtonVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void setDataToScreen(JNI.NetInfo netInfo) {
		int ipType = netInfo.getIpType();
		// A type of 0 is shown as static and 1 as DHCP; any other value leaves the IP fields and
		// isAutoIp as they were. The DNS block below maps dnsType the same way.
		if (ipType == 0) {
			isAutoIp = false;
			tv_setting_lan_ip_type.setText(R.string.setting_network_lan_ip_static);
			et_setting_lan_ip.setText(netInfo.getIp());
			et_setting_lan_subnet_mask.setText(netInfo.getNetmask());
			et_setting_lan_gateway.setText(netInfo.getGateway());
			et_setting_lan_ip.setEnabled(true);
			et_setting_lan_subnet_mask.setEnabled(true);
			et_setting_lan_gateway.setEnabled(true);
		} else if (1 == ipType) {
			isAutoIp = true;
			tv_setting_lan_ip_type.setText(R.string.setting_network_lan_ip_dhcp);
			et_setting_lan_ip.setText(R.string.auto);
			et_setting_lan_subnet_mask.setText(R.string.auto);
			et_setting_lan_gateway.setText(R.string.auto);
			et_setting_lan_ip.setEnabled(false);
			et_setting_lan_subnet_mask.setEnabled(false);
			et_setting_lan_gateway.setEnabled(false);
		}

		int dnsType = netInfo.getDnsType();
		if (dnsType == 0) {
			isAutoDns = false;
			tv_setting_lan_dns_type.setText(R.string.setting_network_lan_dns_static);
			et_setting_lan_first_dns.setText(netInfo.getMainDns());
			et_setting_lan_second_dns.setText(netInfo.getSecondDns());
			et_setting_lan_first_dns.setEnabled(true);
			et_setting_lan_second_dns.setEnabled(true);
		} else if (1 == dnsType) {
			isAutoDns = true;
			tv_setting_lan_dns_type.setText(R.string.setting_network_lan_dns_dhcp);
			et_setting_lan_first_dns.setText(R.string.auto);
			et_setting_lan_second_dns.setText(R.string.auto);
			et_setting_lan_first_dns.setEnabled(false);
			et_setting_lan_second_dns.setEnabled(false);
		}

		et_setting_lan_port.setText(netInfo.getPort() + "");
	}

	@Override
	public void onClick(View v) {
		if (v == layout_setting_lan_ip_type) {
			onClickIpType();
		} else if (v == layout_setting_dns_type) {
			onClickDnsType();
		} else if (v.getId() == R.id.bt_setting_title_ok) {
			onClickOk();
		}
	}

	private void onClickOk() {
		String ipAddress = et_setting_lan_ip.getText().toString().trim();
		String subnetMask = et_setting_lan_subnet_mask.getText().toString().trim();
		String gateway = et_setting_lan_gateway.getText().toString().trim();
		String mainDns = et_setting_lan_first_dns.getText().toString().trim();
		String alternativeDns = et_setting_lan_second_dns.getText().toString().trim();
		String port = et_setting_lan_port.getText().toString().trim();
		// In automatic mode the fields hold the "auto" text; checkInputData skips those fields,
		// and empty strings are sent for them instead.
		if (!checkInputData(ipAddress, subnetMask, gateway, mainDns, alternativeDns, port)) {
			Toast.makeText(context, R.string.input_error, Toast.LENGTH_SHORT).show();
		} else {
			final JNI.NetInfo userSetting = new JNI.NetInfo();
			if (isAutoIp) {
				userSetting.setIpType(1);
				userSetting.setIp("");
				userSetting.setNetmask("");
				userSetting.setGateway("");
			} else {
				userSetting.setIpType(0);
				userSetting.setIp(ipAddress);
				userSetting.setNetmask(subnetMask);
				userSetting.setGateway(gateway);
			}

			if (isAutoDns) {
				userSetting.setDnsType(1);
				userSetting.setMainDns("");
				userSetting.setSecondDns("");
			} else {
				userSetting.setDnsType(0);
				userSetting.setMainDns(mainDns);
				userSetting.setSecondDns(alternativeDns);
			}
			// Cannot throw here, because checkInputData already limited the port to 2 to 5 digits.
			userSetting.setPort(Integer.parseInt(port));

			new ProgressAsynTask<Void, Void, Boolean>(context, R.string.setting_setting_now) {
				@Override
				protected Boolean doInBackground(Void... params) {

					// The cache is replaced only when the manager reports success, so after a
					// failed save the cache keeps the last fetched or saved settings.
					if (manager.setNetInfo(camera.getSn(), userSetting)) {
						netInfo = userSetting;
						return true;
					} else {
						return false;
					}
				}

				protected void onPostExecute(Boolean result) {
					if (result) {
						Toast.makeText(context, R.string.setting_ok, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, R.string.setting_fail, Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	private boolean checkInputData(String ipAddress, String subnetMask, String gateway, String mainDns,
			String alternativeDns, String port) {
		boolean result = true;
		if (!isAutoIp) {
			// With &= every check still runs after a failure, but one false result makes the whole
			// result false.
			result &= PatternMatchUtil.isIpAddress(ipAddress);
			result &= PatternMatchUtil.isIpAddress(subnetMask);
			result &= PatternMatchUtil.isIpAddress(gateway);
		}

		if (!isAutoDns) {
			result &= PatternMatchUtil.isIpAddress(mainDns);
			// The second DNS is optional; an empty field passes.
			if (!TextUtils.isEmpty(alternativeDns)) {
				result &= PatternMatchUtil.isIpAddress(alternativeDns);
			}
		}

		// port must be 80 or in the range 1024..32767
		if (port.length() > 5 || port.length() <= 1 || !TextUtils.isDigitsOnly(port)) {
			result = false;
		} else {
			int number = Integer.parseInt(port);
			// For example "8080" passes, "443" fails because it is neither 80 nor at least 1024,
			// and "40000" fails because it is above 32767.
			if (number != 80 && (number > 32767 || number < 1024)) {
				result = false;
			}
		}
		return result;
	}

	private void onClickIpType() {
		String[] items = { getString(R.string.setting_network_lan_ip_static),
				getString(R.string.setting_network_lan_ip_dhcp) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_network_lan_ip_type);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The which index follows the order of items: 0 is static, 1 is DHCP.
				if (which == 0) {
					setStaticIpStyle();
				} else if (1 == which) {
					setDhcpIpStyle();
				}
			}
		});
		builder.show();
	}

	private void onClickDnsType() {
		String[] items = { getString(R.string.setting_network_lan_dns_static),
				getString(R.string.setting_network_lan_dns_dhcp) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_network_lan_dns_type);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					setStaticDnsStyle();
				} else if (1 == which) {
					setAutoDnsStyle();
				}
			}
		});
		builder.show();
	}

	private void setDhcpIpStyle() {
		isAutoIp = true;
		tv_setting_lan_ip_type.setText(R.string.setting_network_lan_ip_dhcp);
		// The fields only show the auto text while isAutoIp is set; onClickOk does not send them.
		et_setting_lan_ip.setText(R.string.auto);
		et_setting_lan_subnet_mask.setText(R.string.auto);
		et_setting_lan_gateway.setText(R.string.auto);
		et_setting_lan_ip.setEnabled(false);
		et_setting_lan_subnet_mask.setEnabled(false);
		et_setting_lan_gateway.setEnabled(false);
	}

	private void setStaticIpStyle() {
		isAutoIp = false;
		tv_setting_lan_ip_type.setText(R.string.setting_network_lan_ip_static);
		// Switching to static clears the fields rather than restoring earlier values, so the user
		// must type new addresses before OK will pass validation.
		et_setting_lan_ip.setText("");
		et_setting_lan_subnet_mask.setText("");
		et_setting_lan_gateway.setText("");
		et_setting_lan_ip.setEnabled(true);
		et_setting_lan_subnet_mask.setEnabled(true);
		et_setting_lan_gateway.setEnabled(true);
	}

	private void setAutoDnsStyle() {
		isAutoDns = true;
		tv_setting_lan_dns_type.setText(R.string.setting_network_lan_dns_dhcp);
		et_setting_lan_first_dns.setText(R.string.auto);
		et_setting_lan_second_dns.setText(R.string.auto);
		et_setting_lan_first_dns.setEnabled(false);
		et_setting_lan_second_dns.setEnabled(false);
	}

	private void setStaticDnsStyle() {
		isAutoDns = false;
		tv_setting_lan_dns_type.setText(R.string.setting_network_lan_dns_static);
		// As with the IP fields, the DNS fields are cleared; the first must then be filled with an
		// address, while the second may stay empty.
		et_setting_lan_first_dns.setText("");
		et_setting_lan_second_dns.setText("");
		et_setting_lan_first_dns.setEnabled(true);
		et_setting_lan_second_dns.setEnabled(true);
	}
}
