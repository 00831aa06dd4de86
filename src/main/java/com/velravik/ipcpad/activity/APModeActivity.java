/*
 * Sets up a device that broadcasts its own access point. The phone scans for Wi-Fi, joins the
 * chosen access point with no password, finds the device on that LAN, then sends it the home
 * network's Wi-Fi and IP settings. loadData fills wifiList, wifiInfo and dhcpInfo once, and every
 * later step reads them as the phone's original network. A list click starts WifiStateReceiver and
 * a 10-second timer, which race on isConnected; the winner either gives up or calls connectDevice,
 * which reveals the settings form. onOk sends the settings and a reboot request through
 * ConnectManager, reconnects the phone and forces a new login.
 */
package com.velravik.ipcpad.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.adapter.ApWifiListAdapter;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.holder.ApWifiListHolder;
import com.velravik.ipcpad.utils.PatternMatchUtil;
import com.velravik.ipcpad.utils.ProgressAsynTask;
import com.velravik.ipcpad.utils.WiFiUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import spider.szc.JNI;

/**
 * Acts as its own click and list-item listener; onClick tells the sources apart by comparing the
 * view against the stored fields.
 */
public class APModeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String TAG = APModeActivity.class.getSimpleName();
	private Context context;
	
	private Button bt_ap_mode_title_back;
	private Button bt_ap_mode_title_ok;
	private ListView lv_ap_mode_wifi_list;
	private ImageView iv_ap_mode_line;
	private View layout_ap_mode_frame_ap;
	private View layout_ap_mode_frame_setting;
	
	// 连接WiFi完成标志位
	private boolean isConnected = true;
	
	// 设置机器
	private Button bt_ap_mode_setting_ssid;
	private EditText et_ap_mode_setting_ssid;
	private EditText et_ap_mode_setting_password;
	
	private View layout_ap_mode_setting_ip_type;
	private EditText et_ap_mode_setting_ip_type;
	private EditText et_ap_mode_setting_ip;
	private EditText et_ap_mode_setting_mask;
	private EditText et_ap_mode_setting_gateway;
	private EditText et_ap_mode_setting_dns1;
	private EditText et_ap_mode_setting_dns2;
	
	/**
	 * The phone's connection as read during the scan. Only loadData sets it, so after the phone
	 * joins the device's access point it still describes the network that the form and
	 * setOriginalWifi return to.
	 */
	private WifiInfo wifiInfo;
	/**
	 * Read together with wifiInfo; a serverAddress of 0 is taken throughout as a phone on a static
	 * address, and any other value as DHCP.
	 */
	private DhcpInfo dhcpInfo;
	/**
	 * Set only by setDhcpIpStyle and setStaticIpStyle, and decides whether onOk validates the
	 * address fields.
	 */
	private boolean isDHCP;
	private WifiManager wifiManager;
	/**
	 * Scan results from loadData; list positions index into it, and showApSettingLayout looks up
	 * the pre-filled SSID's encryption in it.
	 */
	private List<ScanResult> wifiList;
	/**
	 * Enctype for the SSID in the form, set by getEnctype when the form opens or an SSID is
	 * picked; it starts at 0 and keeps its earlier value when no scan entry matches.
	 */
	private int encryption;
	
	private WiFiUtil wifiUtil;
	/**
	 * Created on each list click to end the connection wait after 10 seconds; the receiver's
	 * CONNECTED branch or onDestroy cancels it.
	 */
	private Timer timer;
	private TimerTask timerTask;
	
	/**
	 * Serial of the single device found by connectDevice; both settings calls in onOk are
	 * addressed to it.
	 */
	private String sn;
	// the device's access point that the phone was asked to join
	private String apSsid;
	private ApWifiListAdapter wifiListAdapter;
	
	private ConnectManager connectManager;

	/**
	 * Dialog for the access-point connection wait, dismissed by the refused-request branch, the
	 * timeout or the receiver. The async tasks keep their own dialogs in same-named fields that
	 * hide this one.
	 */
	private ProgressDialog progressDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		
		connectManager = ConnectManager.getInstance();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiUtil = new WiFiUtil(wifiManager);
		wifiListAdapter = new ApWifiListAdapter(context);
		
		setContentView(R.layout.activity_ap_mode);
		// ConnectManager, the adapter and WiFiUtil exist before these calls, so initView can
		// attach the adapter and loadData can start scanning.
		findView();
		initView();
		setListener();
		loadData();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		bt_ap_mode_title_back = (Button) findViewById(R.id.bt_ap_mode_title_back);
		bt_ap_mode_title_ok = (Button) findViewById(R.id.bt_ap_mode_title_ok);
		lv_ap_mode_wifi_list = (ListView) findViewById(R.id.lv_ap_mode_wifi_list);
		iv_ap_mode_line = (ImageView) findViewById(R.id.iv_ap_mode_line);
		layout_ap_mode_frame_ap = findViewById(R.id.layout_ap_mode_frame_ap);
		layout_ap_mode_frame_setting = findViewById(R.id.layout_ap_mode_frame_setting);
		
		layout_ap_mode_setting_ip_type = findViewById(R.id.layout_ap_mode_setting_ip_type);
		bt_ap_mode_setting_ssid = (Button) findViewById(R.id.bt_ap_mode_setting_ssid);
		et_ap_mode_setting_ssid = (EditText) findViewById(R.id.et_ap_mode_setting_ssid);
		et_ap_mode_setting_password = (EditText) findViewById(R.id.et_ap_mode_setting_password);
		
		et_ap_mode_setting_ip_type = (EditText) findViewById(R.id.et_ap_mode_setting_ip_type);
		et_ap_mode_setting_ip = (EditText) findViewById(R.id.et_ap_mode_setting_ip);
		et_ap_mode_setting_mask = (EditText) findViewById(R.id.et_ap_mode_setting_mask);
		et_ap_mode_setting_gateway = (EditText) findViewById(R.id.et_ap_mode_setting_gateway);
		et_ap_mode_setting_dns1 = (EditText) findViewById(R.id.et_ap_mode_setting_dns1);
		et_ap_mode_setting_dns2 = (EditText) findViewById(R.id.et_ap_mode_setting_dns2);
	}

	private void initView() {
		// Only a non-empty scan or a successful device connection reveals these views again.
		bt_ap_mode_title_ok.setVisibility(View.INVISIBLE);
		iv_ap_mode_line.setVisibility(View.INVISIBLE);
		layout_ap_mode_frame_ap.setVisibility(View.INVISIBLE);
		layout_ap_mode_frame_setting.setVisibility(View.INVISIBLE);
		lv_ap_mode_wifi_list.setAdapter(wifiListAdapter);
	}

	private void setListener() {
		bt_ap_mode_title_back.setOnClickListener(this);
		bt_ap_mode_title_ok.setOnClickListener(this);
		bt_ap_mode_setting_ssid.setOnClickListener(this);
		et_ap_mode_setting_ip_type.setOnClickListener(this);
		layout_ap_mode_setting_ip_type.setOnClickListener(this);
		lv_ap_mode_wifi_list.setOnItemClickListener(this);
	}

	private void loadData() {
		// Scans and reads the current connection off the UI thread behind a spinner that cannot be
		// cancelled.
		new AsyncTask<Void, Void, Void>() {
			
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(true);
				progressDlg.setCancelable(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.ap_mode_search_wifi));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// onPostExecute calls size on this result, so searchWifi must return a list, empty
				// when nothing is found.
				wifiList = wifiUtil.searchWifi();
				wifiInfo = wifiManager.getConnectionInfo();
		        dhcpInfo = wifiManager.getDhcpInfo();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// With no networks the list frame stays hidden and only a toast appears, so no row
				// can be clicked and no connection wait can start.
				if (wifiList.size() == 0) {
					Toast.makeText(context, R.string.ap_mode_search_fail, Toast.LENGTH_SHORT).show();
				} else {
					layout_ap_mode_frame_ap.setVisibility(View.VISIBLE);
					iv_ap_mode_line.setVisibility(View.VISIBLE);
					wifiListAdapter.setDataSource(wifiList, wifiInfo);
					wifiListAdapter.notifyDataSetChanged();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
			
		}.execute();
	}
	
	@Override
	protected void onDestroy() {
		// A wait still running holds the receiver and its timeout.
		if (!isConnected) {
			isConnected = true;
			// timer is non-null here because isConnected turns false only in onWifiListItemClick,
			// which creates the timer in the same call.
			timer.cancel();
			unregisterReceiver(wifiStateReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == bt_ap_mode_title_back) {
			finish();
		} else if (v == bt_ap_mode_title_ok) {
			onOk();
		} else if (v == bt_ap_mode_setting_ssid) {
			getWiFi();
		} else if (v == et_ap_mode_setting_ip_type || v == layout_ap_mode_setting_ip_type) {
			// The IP-type text field and its row open the same chooser.
			onShowIpTypeDialog();
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row view is passed on so its holder's icon can be changed.
		onWifiListItemClick(position, view);
	}
	

	
	// ----------------------------- UI Events Response ------------------------------
	
	private void onOk() {
		// Every form field goes into the structure sent to the device. In DHCP mode the address
		// fields hold the "auto" text and are sent unchanged, without validation.
		final JNI.WifiInfo apWifi = new JNI.WifiInfo();
		apWifi.ssid = et_ap_mode_setting_ssid.getText().toString().trim();
		apWifi.key = et_ap_mode_setting_password.getText().toString().trim();
		// encryption comes from getEnctype for the scanned or picked SSID, not from anything
		// typed.
		apWifi.enctype = encryption;
		
		apWifi.dhcp = isDHCP;
		apWifi.ip = et_ap_mode_setting_ip.getText().toString().trim();
		apWifi.netmask = et_ap_mode_setting_mask.getText().toString().trim();
		apWifi.gateway = et_ap_mode_setting_gateway.getText().toString().trim();
		apWifi.dns1 = et_ap_mode_setting_dns1.getText().toString().trim();
		apWifi.dns2 = et_ap_mode_setting_dns2.getText().toString().trim();
		
		if (!isDHCP) {
			// 网络正则表达式
			boolean ret = true;
			// Static mode needs IP, mask, gateway and DNS1 to pass; DNS2 may be empty but must
			// pass when given. Any failure shows a toast and sends nothing.
			ret &= PatternMatchUtil.isIpAddress(apWifi.ip);
			ret &= PatternMatchUtil.isIpAddress(apWifi.netmask);
			ret &= PatternMatchUtil.isIpAddress(apWifi.gateway);
			ret &= PatternMatchUtil.isIpAddress(apWifi.dns1);
			if (!TextUtils.isEmpty(apWifi.dns2)) {
				ret &= PatternMatchUtil.isIpAddress(apWifi.dns2);
			}
			if (!ret) {
				Toast.makeText(context, R.string.input_error, Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		new AsyncTask<Void, Void, Boolean>() {
			
			private ProgressDialog progressDlg;
			
			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(true);
				progressDlg.setCancelable(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_setting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The reboot request goes out only after the Wi-Fi settings are accepted, and the
				// phone leaves the device's access point only after both calls succeed; a failure
				// at either step leaves it connected there.
				boolean ret = connectManager.setApWifi(sn, apWifi);
				if (ret) {
					ret = connectManager.setInitInfo(sn, Constant.INIT_REBOOT);
					if (ret) {
						setOriginalWifi();
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				progressDlg.dismiss();
				// result is true only when both device calls succeeded.
				if (result) {
					// 设置成功时提示重新登录
					showReLoginDialog();
				} else {
					Toast.makeText(context, R.string.ap_mode_setting_fail, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
			
		}.execute();
	}

	/**
	 * Starts one attempt to join the clicked access point. The receiver is registered before the
	 * connect request, so a CONNECTED broadcast cannot arrive before anything listens for it.
	 */
	private void onWifiListItemClick(int position, View view) {
		// ----------------------------- Connect to specific WIFI ------------------------------
		
		// 设置广播监听
		IntentFilter filter = new IntentFilter();
		// Wi-Fi state changes are delivered too, but only the network-state action leads to any
		// action.
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiStateReceiver = new WifiStateReceiver();
		this.registerReceiver(wifiStateReceiver, filter);
		
		// modify listview item
		ApWifiListHolder holder = (ApWifiListHolder) view.getTag();
		// Marks the clicked row by changing its signal image through the holder stored as the
		// row's tag.
		holder.signal.setBackgroundResource(R.drawable.arrows_right);
		
		// connecting progress dialog
		progressDlg = new ProgressDialog(context);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setMessage(getString(R.string.ap_mode_connect_wifi));
		progressDlg.show();
		
		// connect wifi item
		ScanResult wifi = wifiList.get(position);
		// Kept bare, as scan results give it, so the receiver can compare it with the unquoted
		// SSID of the joined network.
		apSsid = wifi.SSID;
		
		// The device's access point is joined as an open network, with an empty key.
		boolean result = wifiUtil.connectAp(wifi.SSID, "", WiFiUtil.WifiCipherType.WIFICIPHER_NOPASS);

		// On a refused request the receiver goes at once and isConnected is not cleared, so the
		// timer scheduled below fires with no effect.
		if (!result) {
			unregisterReceiver(wifiStateReceiver);
			Toast.makeText(context, R.string.ap_mode_connect_fail, Toast.LENGTH_SHORT).show();
			progressDlg.dismiss();
		} else {
			// Only a successful connect request clears this flag, so while it is false the receiver
			// is registered. The timeout task and the receiver's CONNECTED branch both act only
			// while it is false and set it back to true, so whichever runs first wins and the other
			// does nothing. Both run on the UI thread.
			isConnected = false;
		}
		
		// 设置定时时间
		timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (!isConnected) {
							isConnected = true;
							bt_ap_mode_title_ok.setVisibility(View.INVISIBLE);
							layout_ap_mode_frame_setting.setVisibility(View.INVISIBLE);
							wifiListAdapter.notifyDataSetChanged();
							// This and the CONNECTED branch each unregister the single receiver
							// registered for this attempt; the flag check keeps it from happening
							// twice.
							unregisterReceiver(wifiStateReceiver);
							Toast.makeText(context, R.string.ap_mode_connect_fail, Toast.LENGTH_SHORT).show();
							progressDlg.dismiss();
						}
					}
				});
			}
		};
		timer = new Timer();
		// 10 * 1000 ms: the access point must report CONNECTED within 10 seconds of the click.
		timer.schedule(timerTask, 10 * 1000);
	}
	
	
	/**
	 * Searches the new LAN for the device and opens the settings form only if exactly one device
	 * answers and accepts a connection.
	 */
	private void connectDevice() {
		new ProgressAsynTask<Void, Void, Boolean>(context, R.string.ap_mode_connect_device) {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The search starts 4 seconds after the CONNECTED event, giving the new
					// connection time to settle.
					Thread.sleep(4 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				List<Camera> list = Camera.getLanDevice();
				Boolean success;
				// Zero devices or several both count as failure, since sn must name the one device
				// the settings go to.
				if (list.size() != 1) {
					success = false;
				} else {
					sn = list.get(0).getSn();
					// ConnectManager's camera list is replaced with just this device before
					// connecting to it.
					connectManager.clearCamera();
					connectManager.addCamera(list);
					success = connectManager.tryToConnectDevice(sn);
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					showApSettingLayout();
				} else {
					Toast.makeText(context, R.string.ap_mode_connect_device_fail, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
			
		}.execute();
	}
	
	
	private void showApSettingLayout() {
		// connect device success
		iv_ap_mode_line.setVisibility(View.VISIBLE);
		bt_ap_mode_title_ok.setVisibility(View.VISIBLE);
		layout_ap_mode_frame_setting.setVisibility(View.VISIBLE);
		
		// WifiInfo quotes the SSID that scan results give bare. The field is filled first, so the
		// static style pre-fills the phone's own addresses.
		String ssid = WiFiUtil.unquote(wifiInfo.getSSID());
		et_ap_mode_setting_ssid.setText(ssid);
		// A DHCP server address of 0 on the original network starts the form in static mode.
		if (dhcpInfo.serverAddress == 0) {
			// static ip style
			setStaticIpStyle();
		} else {
			// dhcp style
			setDhcpIpStyle();
		}
		
		// The first scan entry with the same bare SSID sets encryption.
		for (ScanResult result : wifiList) {
			if (result.SSID.equals(ssid)) {
				encryption = getEnctype(result.capabilities);
				break;
			}
		}
		
		// Focus goes to the password, the only field the phone cannot pre-fill.
		et_ap_mode_setting_password.requestFocus();
	}
	
	private void setDhcpIpStyle() {
		// Puts the "auto" text in all five address fields and locks them; with isDHCP true, onOk
		// sends these texts without checking them.
		isDHCP = true;
		et_ap_mode_setting_ip_type.setText(R.string.setting_network_lan_ip_dhcp);
		et_ap_mode_setting_ip.setText(R.string.auto);
		et_ap_mode_setting_mask.setText(R.string.auto);
		et_ap_mode_setting_gateway.setText(R.string.auto);
		et_ap_mode_setting_dns1.setText(R.string.auto);
		et_ap_mode_setting_dns2.setText(R.string.auto);
		et_ap_mode_setting_ip.setEnabled(false);
		et_ap_mode_setting_mask.setEnabled(false);
		et_ap_mode_setting_gateway.setEnabled(false);
		et_ap_mode_setting_dns1.setEnabled(false);
		et_ap_mode_setting_dns2.setEnabled(false);
	}
	
	private void setStaticIpStyle() {
		isDHCP = false;
		et_ap_mode_setting_ip_type.setText(R.string.setting_network_lan_ip_static);
		// The phone's own addresses are offered only when the form's SSID is its original network;
		// for any other SSID the fields are cleared for typing.
		if (et_ap_mode_setting_ssid.getText().toString().trim().equals(WiFiUtil.unquote(wifiInfo.getSSID()))) {
			et_ap_mode_setting_ip.setText(WiFiUtil.IntToString(dhcpInfo.ipAddress));
			et_ap_mode_setting_mask.setText(WiFiUtil.IntToString(dhcpInfo.netmask));
			et_ap_mode_setting_gateway.setText(WiFiUtil.IntToString(dhcpInfo.gateway));
			et_ap_mode_setting_dns1.setText(WiFiUtil.IntToString(dhcpInfo.dns1));
			et_ap_mode_setting_dns2.setText(WiFiUtil.IntToString(dhcpInfo.dns2));
		} else {
			et_ap_mode_setting_ip.setText("");
			et_ap_mode_setting_mask.setText("");
			et_ap_mode_setting_gateway.setText("");
			et_ap_mode_setting_dns1.setText("");
			et_ap_mode_setting_dns2.setText("");
		}
		et_ap_mode_setting_ip.setEnabled(true);
		et_ap_mode_setting_mask.setEnabled(true);
		et_ap_mode_setting_gateway.setEnabled(true);
		et_ap_mode_setting_dns1.setEnabled(true);
		et_ap_mode_setting_dns2.setEnabled(true);
	}
	
	/**
	 * Maps a ScanResult capabilities string to the enctype sent with the device settings.
	 * Upper-casing first makes the matches case-insensitive. Anything with no WPA or WEP text
	 * falls through to WIFI_ENCTYPE_NONE.
	 */
	public int getEnctype(String capabilities) {
		// Only a starting value: every branch below overwrites it, so the method never returns
		// INVALID.
		int enctype = Constant.WIFI_ENCTYPE_INVALID;
		String data = capabilities.toUpperCase();
		
		// Order matters. "WPA2-PSK-TKIP+CCMP" contains "WPA2-PSK-TKIP", so the CCMP forms are
		// tested first. Every WPA2 string also contains "WPA", so all WPA2 tests come before the
		// WPA ones. For example, "[WPA2-PSK-CCMP][ESS]" gives WIFI_ENCTYPE_WPA2_AES and
		// "[WPA-PSK-TKIP][WPA2-PSK-TKIP]" gives WIFI_ENCTYPE_WPA2_TKIP.
		if (data.contains("WPA2-PSK-CCMP") || data.contains("WPA2-PSK-TKIP+CCMP") || data.contains("WPA2-PSK-CCMP+TKIP")) {
			enctype = Constant.WIFI_ENCTYPE_WPA2_AES;
		} else if (data.contains("WPA2-PSK-TKIP")) {
			enctype = Constant.WIFI_ENCTYPE_WPA2_TKIP;
		} else if (data.contains("WPA2")) {
			// A WPA2 entry with no PSK text, such as "[WPA2-EAP-CCMP]", reaches this branch and is
			// treated as WPA2 AES.
			enctype = Constant.WIFI_ENCTYPE_WPA2_AES;
		} else if (data.contains("WPA-PSK-CCMP") || data.contains("WPA-PSK-TKIP+CCMP") || data.contains("WPA-PSK-CCMP+TKIP")) {
			enctype = Constant.WIFI_ENCTYPE_WPA_AES;
		} else if (data.contains("WPA-PSK-TKIP")) {
			enctype = Constant.WIFI_ENCTYPE_WPA_TKIP;
		} else if (data.contains("WPA")) {
			// Likewise, "[WPA-EAP-TKIP]" matches none of the PSK tests and is treated as WPA AES.
			enctype = Constant.WIFI_ENCTYPE_WPA_AES;
		} else if (data.contains("WEP")) {
			// Reached only when no WPA text is present.
			enctype = Constant.WIFI_ENCTYPE_WEP;
		} else {
			// 无密码
			enctype = Constant.WIFI_ENCTYPE_NONE;
		}
		
		return enctype;
	}

	private void getWiFi() {
		// This shows the results of the previous scan. The scan started here only refreshes what a
		// later call will show.
		// A local list: the field wifiList is what the access-point list shows and its click indexes.
		List<ScanResult> wifiList = wifiManager.getScanResults();
		wifiManager.startScan();
		onShowSsidDialog(wifiList);
	}
	
	private void onShowSsidDialog(final List<ScanResult> wifiList) {
		if (wifiList == null || wifiList.size() == 0) {
			Toast.makeText(context, R.string.ap_mode_connect_not_detected_wifi, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// items and wifiList share indexes, so the picked position yields both the SSID text and
		// its capabilities.
		final String[] items = new String[wifiList.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = wifiList.get(i).SSID;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ap_mode_connect_list);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_ap_mode_setting_ssid.setText(items[which]);
				// Picking from the list sets encryption at once; typing an SSID by hand leaves
				// encryption unchanged.
				encryption = getEnctype(wifiList.get(which).capabilities);
			}
		});
		builder.show();
	}
	
	private void onShowIpTypeDialog() {
		String[] items = {
				getString(R.string.setting_network_lan_ip_static),
				getString(R.string.setting_network_lan_ip_dhcp),
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_network_lan_ip_type);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Position 0 is static and 1 is DHCP, matching items. Choosing static re-reads the
				// phone's addresses or clears the fields, discarding anything typed.
				if (0 == which) {
					// static ip
					setStaticIpStyle();
				} else if (1 == which) {
					// dhcp ip
					setDhcpIpStyle();
				}
			}
		});
		builder.show();
	}
	
	
	private void setOriginalWifi() {
		// Rejoins the original network using wifiInfo and dhcpInfo from the scan; a DHCP phone is
		// given an empty address and a 0 mask.
		if (dhcpInfo.serverAddress != 0) {
			// dhcp style
			wifiUtil.connectHistorySSID(wifiInfo.getSSID(), "", 0);
		} else {
			// static ip style
			String ip = WiFiUtil.IntToString(dhcpInfo.ipAddress);
			if (et_ap_mode_setting_ip.getText().toString().trim().equals(ip)) {
				String[] octets = ip.split("\\.");
				int lastOctet = Integer.parseInt(octets[3]);
				if (lastOctet == 254) {
					lastOctet = 253;
				} else {
					lastOctet++;
				}
				ip = octets[0] + "." + octets[1] + "." + octets[2] + "." + lastOctet;
			}
			// The network is named by its SSID as WifiInfo returns it, with the mask as the raw
			// DhcpInfo int.
			wifiUtil.connectHistorySSID(wifiInfo.getSSID(), ip, dhcpInfo.netmask);
		}
	}
	
	// --------------------------- Dialog ------------------------------
	private void showReLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.ap_mode_setting_success);
		// Cannot be cancelled, so OK is the only way out, and it forces the app offline for a
		// fresh login.
		builder.setCancelable(false);
		builder.setInverseBackgroundForced(false);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Application relogin
				App.getInstance().forcedOffline();
			}
		});
		builder.show();
	}

	
	
	
	// ----------------------------- 内部类 网络变化 ------------------------------
	
	
	private WifiStateReceiver wifiStateReceiver;
	
	/**
	 * One instance is registered per connection attempt. The refused-request branch, the timeout,
	 * the CONNECTED branch or onDestroy unregisters it, whichever ends the wait.
	 */
	public class WifiStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
			bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
			
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					// A fresh read that shadows the field: it describes the network being joined,
					// while the field still holds the original one.
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
					System.out.println(">>>onReceive.wifiInfo=" + wifiInfo.toString());
					System.out.println(">>>onReceive.SSID=" + wifiInfo.getSSID());

					// Proceeds only when the original connection read at scan time has a non-empty
					// SSID.
					if (!TextUtils.isEmpty(APModeActivity.this.wifiInfo.getSSID())) {
						NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
						NetworkInfo.State state = networkInfo.getState();
						// States other than CONNECTED are only logged.
						switch (state) {
						case CONNECTING:
							Log.d(TAG, "CONNECTING");
							break;
						case CONNECTED:
							Log.d(TAG, "CONNECTED");
							// The first CONNECTED event on the device's access point after a connect
							// request ends the wait. It stops the timeout and the receiver and moves
							// on to finding the device on the new LAN.
							if (!isConnected && apSsid.equals(WiFiUtil.unquote(wifiInfo.getSSID()))) {
								isConnected = true;
								// 读入设置信息
								timer.cancel();
								timerTask.cancel();
								// this is the same instance held in wifiStateReceiver, so
								// onDestroy will not unregister it again once isConnected is true.
								unregisterReceiver(this);
								progressDlg.dismiss();
								Toast.makeText(context, R.string.ap_mode_connect_success, Toast.LENGTH_SHORT).show();
								connectDevice();
							}
							break;
						case DISCONNECTING:
							Log.d(TAG, "DISCONNECTING");
							break;
						case DISCONNECTED:
							Log.d(TAG, "DISCONNECTED");
							break;
						case SUSPENDED:
							Log.d(TAG, "SUSPENDED");
							break;
						case UNKNOWN:
							Log.d(TAG, "UNKNOWN");
							break;
						}
					}
				}
			}
		}
	}
}
