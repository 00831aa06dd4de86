/*
 * Shows and edits the LAN network settings sent to a camera, chosen by the "sn" intent extra. On
 * start it reads the phone's Wi-Fi DHCP info. A zero DHCP server address selects static mode,
 * filled with a random address in the phone's subnet plus the phone's mask, gateway and DNS;
 * otherwise DHCP mode is shown, with every field locked to "auto". Tapping the type row switches
 * modes through a dialog, and OK validates the form, fills the shared netInfo and sends it through
 * JNI.setLanDeviceNet on a background task. On success the camera is reset to a not-connected
 * local state and the activity finishes with result code 1001.
 */
package com.velravik.ipcpad.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.PatternMatchUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;
import com.velravik.ipcpad.utils.WiFiUtil;

import java.net.InetAddress;

import spider.szc.JNI;

public class LanDeviceSettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_setting_lan_ip_type;
	private View layout_setting_lan_ip_type;
	private EditText et_setting_lan_ip;
	private EditText et_setting_lan_subnet_mask;
	private EditText et_setting_lan_gateway;
	private EditText et_setting_lan_first_dns;
	private EditText et_setting_lan_second_dns;
	
	private Button bt_setting_lan_title_back;
	private Button bt_setting_lan_ok;

	private Context context;
	/**
	 * Single settings object shared by init, the mode switches and the send. onClickOk overwrites
	 * it before sending, and setStaticIpStyle refills the fields from whatever it holds at that
	 * moment.
	 */
	private JNI.LanDeviceNet netInfo = new JNI.LanDeviceNet();
	/**
	 * True while DHCP mode is shown. It decides both whether checkInputData validates anything and
	 * which values onClickOk puts into netInfo.
	 */
	private boolean isAutoIp;
	
	private ConnectManager manager;
	private Camera camera;
	/**
	 * Kept from init because getOtherIp compares subnets using its netmask.
	 */
	private DhcpInfo dhcpInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		manager = ConnectManager.getInstance();
		// Looks up the camera by the serial passed in the "sn" extra. It is used only when sending
		// and when updating after a successful send.
		camera = manager.getCamera(getIntent().getStringExtra("sn"));
		setContentView(R.layout.activity_setting_net_lan);
		// findView must run first, because setListener and init both use the views it looks up.
		findView();
		setListener();
		init();
	}

	private void findView() {
		tv_setting_lan_ip_type = (TextView) this
				.findViewById(R.id.tv_setting_lan_ip_type);
		layout_setting_lan_ip_type = this
				.findViewById(R.id.layout_setting_lan_ip_type);
		et_setting_lan_ip = (EditText) this
				.findViewById(R.id.et_setting_lan_ip);

		et_setting_lan_subnet_mask = (EditText) this
				.findViewById(R.id.et_setting_lan_subnet_mask);

		et_setting_lan_gateway = (EditText) this
				.findViewById(R.id.et_setting_lan_gateway);

		et_setting_lan_first_dns = (EditText) this
				.findViewById(R.id.et_setting_lan_first_dns);

		et_setting_lan_second_dns = (EditText) this
				.findViewById(R.id.et_setting_lan_second_dns);

		bt_setting_lan_title_back = (Button) findViewById(R.id.bt_setting_lan_title_back);

		bt_setting_lan_ok = (Button) this.findViewById(R.id.bt_setting_lan_ok);

	}

	private void setListener() {
		layout_setting_lan_ip_type.setOnClickListener(this);
		bt_setting_lan_title_back.setOnClickListener(this);
		bt_setting_lan_ok.setOnClickListener(this);
	}

	private void init() {

		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		dhcpInfo = wifiManager.getDhcpInfo();
		
		// A zero DHCP server address is read as the phone having a static setup, so the camera is
		// offered static mode; any other value means DHCP.
		if(dhcpInfo.serverAddress == 0){
			netInfo.isDhcp = 0;
		}else{
			netInfo.isDhcp = 1;
		}
		// dhcpInfo must be assigned before this call, since getOtherIp reads its netmask. The
		// camera is offered a different address in the phone's subnet rather than the phone's own,
		// while mask, gateway and DNS are copied as they are.
		netInfo.ip = getOtherIp(WiFiUtil.IntToString(dhcpInfo.ipAddress));
		netInfo.netmask = WiFiUtil.IntToString(dhcpInfo.netmask);
		netInfo.gateway = WiFiUtil.IntToString(dhcpInfo.gateway);
		netInfo.mDns = WiFiUtil.IntToString(dhcpInfo.dns1);
		netInfo.sDns = WiFiUtil.IntToString(dhcpInfo.dns2);
		setDataToScreen();
	}
	
	// 在同一子网内随机选取另一个IP地址，找不到时返回原IP
	public String getOtherIp(String ip){
		String octets[] = ip.split("\\.");
		// The first three octets are kept and only the last one is redrawn. The first draw falls
		// in 2..254.
		int oldLastOctet = Integer.parseInt(octets[octets.length-1]);
		int newLastOctet = 2 + (int)(Math.random()*(253));
        for (int i = 0; i < 512; i++) {
        	try{
	            String newIp = octets[0] + "." + octets[1] + "." + octets[2] + "." + newLastOctet;
	            int intOldIp = WiFiUtil.inetAddressToInt(InetAddress.getByName(ip));
	            int intNewIp = WiFiUtil.inetAddressToInt(InetAddress.getByName(newIp));
	           
	            if ((dhcpInfo.netmask & intOldIp) == (dhcpInfo.netmask & intNewIp) && oldLastOctet != newLastOctet) {
	                return newIp;
	            }
        	}catch(Exception e){
        		 // A failed lookup or conversion is printed, and the loop goes on with a new draw.
        		 e.printStackTrace();
        	}
            newLastOctet = 2 +(int)(Math.random() * (252));
        }
        // If no try succeeds, the phone's own address is returned unchanged.
        return ip;
	}

	private void setDataToScreen() {

		if (0 == netInfo.isDhcp) {// 静态IP
			isAutoIp = false;
			tv_setting_lan_ip_type
					.setText(R.string.setting_network_lan_ip_static);
			
			et_setting_lan_ip.setText(netInfo.ip);
			et_setting_lan_subnet_mask.setText(netInfo.netmask);
			et_setting_lan_gateway.setText(netInfo.gateway);

			et_setting_lan_ip.setEnabled(true);
			et_setting_lan_subnet_mask.setEnabled(true);
			et_setting_lan_ip.setEnabled(true);
			
			et_setting_lan_first_dns.setText(netInfo.mDns);
			et_setting_lan_second_dns.setText(netInfo.sDns);
			et_setting_lan_first_dns.setEnabled(true);
			et_setting_lan_second_dns.setEnabled(true);
		} else if (1 == netInfo.isDhcp) {// dhcp自动获取IP
			isAutoIp = true;
			tv_setting_lan_ip_type
					.setText(R.string.setting_network_lan_ip_dhcp);
			
			// In DHCP mode the fields show the auto label and are disabled, since onClickOk
			// discards their contents anyway.
			et_setting_lan_ip.setText(R.string.auto);
			et_setting_lan_subnet_mask.setText(R.string.auto);
			et_setting_lan_gateway.setText(R.string.auto);
			
			et_setting_lan_ip.setEnabled(false);
			et_setting_lan_subnet_mask.setEnabled(false);
			et_setting_lan_gateway.setEnabled(false);
			
			et_setting_lan_first_dns.setText(R.string.auto);
			et_setting_lan_second_dns.setText(R.string.auto);
			et_setting_lan_first_dns.setEnabled(false);
			et_setting_lan_second_dns.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == layout_setting_lan_ip_type) {
			onClickIpType();
		} else if (v == bt_setting_lan_ok) {
			onClickOk();
		} else if (v == bt_setting_lan_title_back) {
			finish();
		}
	}


	private void onClickOk() {
		// All five fields are read even in DHCP mode, where they hold the auto label;
		// checkInputData then ignores them.
		String ipAddress = et_setting_lan_ip.getText().toString().trim();
		String subnetMask = et_setting_lan_subnet_mask.getText().toString().trim();
		String gateway = et_setting_lan_gateway.getText().toString().trim();
		
		String mainDns = et_setting_lan_first_dns.getText().toString().trim();
		String alternativeDns = et_setting_lan_second_dns.getText().toString().trim();
		
		if (!checkInputData(ipAddress, subnetMask, gateway,
				mainDns, alternativeDns)) {
			Toast.makeText(context, R.string.input_error,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// For DHCP, every address field goes out as an empty string with the flag set to 1. For
		// static, the trimmed inputs are sent with flag 0.
		if(isAutoIp){
			netInfo.isDhcp = 1;
			netInfo.ip = "";
			netInfo.netmask = "";
			netInfo.gateway = "";
			netInfo.mDns = "";
			netInfo.sDns = "";
		}else{
			netInfo.isDhcp = 0;
			netInfo.ip = ipAddress;
			netInfo.netmask = subnetMask;
			netInfo.gateway = gateway;
			netInfo.mDns = mainDns;
			netInfo.sDns = alternativeDns;
		}

		new ProgressAsynTask<Void, Void, Boolean>(context,
				R.string.setting_setting_now) {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs off the UI thread; the boolean returned by the native call is the only
				// success signal.
				return JNI.setLanDeviceNet(camera.getSn(), netInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// The next connect works out the network from the camera's address, so a static
					// address is kept in the camera.
					if (!isAutoIp) {
						camera.setHost(netInfo.ip);
						camera.setNetMask(netInfo.netmask);
					}
					// Marks the camera as not connected and not connecting, on the local
					// connection type, with its network flagged OK.
					camera.setConnect(Constant.CONNECT_NOT_CONNECT);
					camera.setConnectType(Constant.CONNECT_TYPE_LOCAL);
					camera.setConnecting(false);
					camera.setNetworkOK(true);
					
					Toast.makeText(context, R.string.setting_ok,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context,MainActivity.class);
					// Result code 1001 tells the caller the settings were applied; the intent
					// carries no extras.
					setResult(1001,intent);
					finish();
				} else {
					Toast.makeText(context, R.string.setting_fail,
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	private boolean checkInputData(String ipAddress, String subnetMask,
			String gateway, String mainDns, String alternativeDns) {

		// Starts true and ANDs in each check, so one bad field fails the whole form. In DHCP mode
		// nothing is checked and true is returned.
		boolean result = true;

		if (!isAutoIp) {
			result &= PatternMatchUtil.isIpAddress(ipAddress);

			result &= PatternMatchUtil.isIpAddress(subnetMask);

			result &= PatternMatchUtil.isIpAddress(gateway);

			result &= PatternMatchUtil.isIpAddress(mainDns);

			// The second DNS is optional: an empty value passes, and anything else must be a valid
			// address.
			if (!TextUtils.isEmpty(alternativeDns)) {
				result &= PatternMatchUtil.isIpAddress(alternativeDns);
			}
		}

		return result;
	}

	private void onClickIpType() {
		// Item order matters: index 0 is static and index 1 is DHCP, matching the which values
		// handled below.
		String[] items = new String[2];
		items[0] = this.getString(R.string.setting_network_lan_ip_static);
		items[1] = this.getString(R.string.setting_network_lan_ip_dhcp);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_network_lan_ip_type);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (0 == which) {// 静态IP
					setStaticIpStyle();
				} else if (1 == which) {// dhcp自动获取IP
					setDhcpIpStyle();
				}
			}

		});
		builder.show();
	}

	private void setDhcpIpStyle() {
		isAutoIp = true;
		tv_setting_lan_ip_type.setText(R.string.setting_network_lan_ip_dhcp);

		et_setting_lan_ip.setText(R.string.auto);
		et_setting_lan_subnet_mask.setText(R.string.auto);
		et_setting_lan_gateway.setText(R.string.auto);
		et_setting_lan_ip.setEnabled(false);
		et_setting_lan_subnet_mask.setEnabled(false);
		et_setting_lan_gateway.setEnabled(false);

		et_setting_lan_first_dns.setText(R.string.auto);
		et_setting_lan_second_dns.setText(R.string.auto);
		et_setting_lan_first_dns.setEnabled(false);
		et_setting_lan_second_dns.setEnabled(false);
	}

	private void setStaticIpStyle() {
		// Refills the static fields from netInfo. After init it holds the phone-derived
		// suggestion; after a failed send it holds what was sent, which is empty strings if that
		// send was DHCP.
		isAutoIp = false;
		tv_setting_lan_ip_type.setText(R.string.setting_network_lan_ip_static);
		et_setting_lan_ip.setText(netInfo.ip);
		et_setting_lan_subnet_mask.setText(netInfo.netmask);
		et_setting_lan_gateway.setText(netInfo.gateway);
		et_setting_lan_ip.setEnabled(true);
		et_setting_lan_subnet_mask.setEnabled(true);
		et_setting_lan_gateway.setEnabled(true);

		et_setting_lan_first_dns.setText(netInfo.mDns);
		et_setting_lan_second_dns.setText(netInfo.sDns);
		et_setting_lan_first_dns.setEnabled(true);
		et_setting_lan_second_dns.setEnabled(true);

	}
}
