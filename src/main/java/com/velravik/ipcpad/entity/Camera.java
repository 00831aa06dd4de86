/*
 * Represents one camera: its addressing, login details, cloud fields and a native connection
 * handle kept in connect. getLanDevice turns the native LAN scan into Camera objects.
 * setConnectType sets service, connectType and isNetworkOK by comparing the device's subnet with
 * the phone's Wi-Fi subnet. connect() passes service, sn, the credentials and connectType to the
 * native library, so those fields are set before it runs. Each device operation first checks
 * isConnected() and then hands the handle to one JNI call, returning null, false, -1 or another
 * fixed default when there is no connection; disConnect releases the handle and resets it to 0.
 */
package com.velravik.ipcpad.entity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.utils.LogUtil;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.utils.WiFiUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import spider.szc.ColorArray;
import spider.szc.JNI;
import spider.szc.JNI.BaseInfo;
import spider.szc.JNI.CaptureInfo;
import spider.szc.JNI.CloudAlarmInfo;
import spider.szc.JNI.CoverInfo;
import spider.szc.JNI.Device;
import spider.szc.JNI.IOInfo;
import spider.szc.JNI.MailInfo;
import spider.szc.JNI.MotionInfo;
import spider.szc.JNI.NetInfo;
import spider.szc.JNI.SDCardRecord;
import spider.szc.JNI.SDCardRecordPlan;
import spider.szc.JNI.SearchRecordRequest;
import spider.szc.JNI.SearchRecordResponse;
import spider.szc.JNI.SoundInfo;
import spider.szc.JNI.TimeInfo;
import spider.szc.JNI.VideoColor;
import spider.szc.JNI.VideoInfo;
import spider.szc.JNI.WifiAp;
import spider.szc.JNI.WifiCfg;
import spider.szc.JNI.WifiInfo;

/**
 * Plain mutable holder with no synchronization, so the handle and flags are read and written by
 * whichever thread calls in. The getters and setters at the end store and return fields unchanged;
 * getHost/setHost map to ip and getGw/setGw map to gateway.
 */
public class Camera {
	public static final String TAG = Camera.class.getSimpleName();

	private String id;
	private String name;// 设备名
	private String ip;// 本地IP
	private int port;// 端口
	private String username;
	private String password;
	/**
	 * Result of JNI.NewcreateConn. Values above Constant.CONNECT_NORMAL are a live handle, and
	 * smaller values are the status the call returned, such as CONNECT_OFF_LINE or
	 * CONNECT_PASSWORD_ERROR. disConnect sets it to 0.
	 */
	private int connect;// 连接
	/**
	 * setConnectType branches on this: ONLINE_TYPE_PLATFORM skips the subnet test, and
	 * ONLINE_TYPE_NATIVE keeps LAN even off the subnet.
	 */
	private int onlineType = Constant.ONLINE_TYPE_OFFLINE;// 在线类型
	/**
	 * setConnectType() also sets CONNECT_TYPE_RELAY when the phone is not on a LAN network.
	 */
	private int connectType;// 连接类型 1：LAN 2：NAT
	/**
	 * videoStream and videoQuality are read only when startCameraVideo starts, so changing them
	 * affects the next start, not a running stream.
	 */
	private int videoStream = Constant.VIDEO_STREAM_HD;// 视频的流类型
	private int videoQuality = Constant.VIDEO_QUALITY_AUTO;// 视频的质量

	// UDP和扫描
	private int devNum;// 设备号
	private int devType = Constant.DEV_TYPE_IPC;// 设备类型
	private String channeName;// 通道名
	private int channeNum;// 通道号
	private String sn;// 设备序列号
	private int udpPort;// udp端口
	/**
	 * Passed as the first argument to JNI.NewcreateConn; setConnectType fills in the default host
	 * when it is null or empty.
	 */
	private String service;// 远程服务器

	// LAN
	private String mac;// 网卡mac
	private String netmask;// 子网掩码
	private String domainName;
	private String gateway;// 网关
	private int dhcp;// 获取IP方式
	private String mainDns;// 主DNS
	private String seconDns;// 备用DNS

	// DDNS
	private String ddnsUser;
	private String ddnsPwd;
	private String ddn;

	// others
	private String version;// 版本号

	// cloud
	private String cloudUsername;
	private String cloudPassword;
	private int group;
	private String cloudUrl;
	private String storageServer;
	private String storageToken;
	private int serverTypeID;
	private int doType;
	private String effectTime;
	private String duration;

	// local
	private boolean isOpen;
	/**
	 * Set to true only for the length of the native call inside connect().
	 */
	private boolean isConnecting;
	/**
	 * Written by setConnectType and setNetworkOK only; connect() does not read it.
	 */
	private boolean isNetworkOK;// 网络是否OK

	/**
	 * 获取内网扫描到的设备
	 */
	public static List<Camera> getLanDevice() {
		List<Camera> list = new ArrayList<Camera>();
		// The native scan may return null, in which case the empty list is returned.
		Device[] devices = JNI.enumDevices();
		if (devices != null) {
			for (Device device : devices) {
				Camera camera = new Camera();
				camera.setHost(device.ip);
				camera.setPort(device.port);
				camera.setNetMask(device.netmask);
				camera.setGw(device.gw);
				camera.setMainDns(device.mdns);
				camera.setSeconDns(device.sdns);
				camera.setDhcp(device.dhcpen);
				camera.setMac(device.mac);
				// Every scanned device gets the default credentials, CONNECT_TYPE_LOCAL and
				// ONLINE_TYPE_NATIVE. A later setConnectType can therefore keep LAN for it even
				// when it sits on another subnet.
				camera.setUsername(Constant.DEFAULT_USERNAME);
				camera.setPassword(Constant.DEFAULT_PASSWORD);
				camera.setConnectType(Constant.CONNECT_TYPE_LOCAL);
				camera.setOnlineType(Constant.ONLINE_TYPE_NATIVE);
				camera.setService("sp1.camera-service.example");
				camera.setSn(device.sn);
				camera.setName(device.name);
				camera.setDomainName(device.dDomainname);
				camera.setDdnsuser(device.ddnsuser);
				camera.setDdnsp(device.ddnsp);
				camera.setDdn(device.ddn);
				camera.setVersion(device.version);
				camera.setChanneName(device.dChanneName);
				try {
					// Integer.parseInt throws NumberFormatException for null or non-numeric text,
					// so a value such as "abc" becomes channel 1.
					camera.setChanneNum(Integer.parseInt(device.dChanneNum));
				} catch (Exception e) {
					camera.setChanneNum(1);
				}
				try {
					// The same fallback gives a UDP port of 0 when the scanned value does not
					// parse.
					camera.setUdpPort(Integer.parseInt(device.dUdpPort));
				} catch (Exception e) {
					camera.setUdpPort(0);
				}
				list.add(camera);
			}
		}
		return list;
	}

	/**
	 * 判断设备是在LAN还是NAT下
	 */
	public void setConnectType() {
		// Runs before the network checks, so every branch leaves a non-empty service for
		// connect().
		if (TextUtils.isEmpty(service)) {
			service = "sp1.camera-service.example";
		}
		// Off a LAN network the subnet check below cannot apply, so CONNECT_TYPE_RELAY is used and
		// the network is always treated as OK.
		if (!NetUtil.isLanNetwork()) {
			connectType = Constant.CONNECT_TYPE_RELAY;
			isNetworkOK = true;
		} else {
			// A device whose onlineType is ONLINE_TYPE_PLATFORM always uses NAT once the phone is
			// on a LAN network. The subnet check is skipped.
			if (onlineType == Constant.ONLINE_TYPE_PLATFORM) {
				connectType = Constant.CONNECT_TYPE_P2P;// nat
				isNetworkOK = true;
			} else {
				WifiManager wifiManager = (WifiManager) App.getInstance()
						.getSystemService(Context.WIFI_SERVICE);
				// Only Wi-Fi DHCP data is consulted. When it is null, the final else branch
				// assumes LAN and an OK network.
				DhcpInfo info = wifiManager.getDhcpInfo();
				if (info != null) {
					try {
						// InetAddress.getByName parses a literal address without a lookup. A host
						// name would be resolved through DNS, and a failure lands in the catch
						// below.
						int deviceInt = WiFiUtil.inetAddressToInt(InetAddress
								.getByName(ip));
						int netmaskInt = WiFiUtil.inetAddressToInt(InetAddress
								.getByName(netmask));
						if ((deviceInt & netmaskInt) == (info.ipAddress & info.netmask)) {
							isNetworkOK = true;
							connectType = Constant.CONNECT_TYPE_LOCAL;// LAN
						} else {
							// ONLINE_TYPE_NATIVE is what getLanDevice assigns to scanned devices.
							// Off the subnet such a device still keeps LAN, but isNetworkOK becomes
							// false. Any other onlineType falls back to NAT.
							if (onlineType == Constant.ONLINE_TYPE_NATIVE) {
								isNetworkOK = false;
								connectType = Constant.CONNECT_TYPE_LOCAL;// LAN
							} else {
								isNetworkOK = false;
								connectType = Constant.CONNECT_TYPE_P2P;// nat
							}
						}
					} catch (Exception e) {
						// Any parsing or conversion error, such as an unparseable ip or netmask,
						// falls back to LAN with the network treated as OK.
						connectType = Constant.CONNECT_TYPE_LOCAL;// LAN
						isNetworkOK = true;
						e.printStackTrace();
					}
				} else {
					connectType = Constant.CONNECT_TYPE_LOCAL;// LAN
					isNetworkOK = true;
				}
			}
		}
	}

	/**
	 * 连接设备，判断连接是否存在用该返回值
	 */
	public int connect() {
		// Returns the existing handle without opening a second connection. Callers use the return
		// value both as the handle and as the failure status.
		if (isConnected()) {
			return connect;
		}
		isConnecting = true;
		// Uses whatever connectType and service hold at this moment, so setConnectType (or the int
		// setter) must run before this call.
		connect = JNI.NewcreateConn(service, sn, username, password,
				connectType);
		LogUtil.d(TAG, "[Connect]sn:" + sn + " conn:" + connect + " type:"
				+ connectType);
		// The device status report happens only for non-local logins. It is made after the
		// attempt, whatever the result.
		if (!App.getInstance().isLocalLogin()) {
			int error = 11;
			// The status sent for cloud logins is 0 on success, CONNECT_OFF_LINE or
			// CONNECT_PASSWORD_ERROR passed through unchanged, and 11 for any other failure. For
			// example, a result of 3 is reported as 11.
			if (connect > Constant.CONNECT_NORMAL) {
				error = 0;
			} else if (connect == Constant.CONNECT_OFF_LINE
					|| connect == Constant.CONNECT_PASSWORD_ERROR) {
				error = connect;
			}
			// The connect type is sent shifted down by one, so a connectType of 2 is reported as
			// 1. The two middle arguments are fixed at id and 0.
			NetUtil.updateDeviceInfo(App.getInstance().getLoginName(), id,
					connectType - 1, 0, error);
		}
		// The flag is cleared after the report, so isConnecting stays true while the status update
		// runs.
		isConnecting = false;
		return connect;
	}

	// 连接句柄大于10000时表示已连接
	public boolean isConnected() {
		return connect > Constant.CONNECT_NORMAL;
	}

	public void disConnect() {
		LogUtil.d(TAG, "[Destroy]sn:" + sn);
		if (isConnected()) {
			// Only a live handle is destroyed. The field is then zeroed even when it held an error
			// code, so the next connect() tries again from scratch.
			JNI.destroyConn(connect);
		}
		connect = 0;
	}

	/**
	 * 获取实时视频
	 */
	public boolean startCameraVideo(ColorArray colorArray) {
		boolean isSuccess = false;
		if (isConnected()) {
			// Success means a native return of 0. Any other value, or no connection, gives false,
			// and the ColorArray is handed straight to the native side.
			int ret = JNI.startLiveVideo(connect, videoQuality, videoStream,
					colorArray);
			LogUtil.d(TAG, "[StartCameraVideo]sn:" + sn + " ret:" + ret
					+ " connect:" + connect);
			if (ret == 0) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	public void stopCameraVideo() {
		if (isConnected()) {
			LogUtil.d(TAG, "[StopCameraVideo]sn:" + sn + " connect:" + connect);
			JNI.stopLiveVideo(connect);
		}
	}

	/**
	 * 录制视频
	 */
	public boolean startRecord(String filePath) {
		boolean isSuccess = false;
		if (isConnected()) {
			// The recording is named after the device name, or after sn when the name is null or
			// empty.
			String recordName = name;
			if (TextUtils.isEmpty(recordName)) {
				recordName = sn;
			}
			int ret = JNI.startRecord(connect, filePath, recordName);
			LogUtil.d(TAG, "[StartRecord]sn:" + sn + " filePath:" + filePath
					+ " :" + ret);
			if (ret == 0) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	public void stopRecord() {
		if (isConnected()) {
			LogUtil.d(TAG, "[StopRecord]sn:" + sn);
			JNI.stopRecord(connect);
		}
	}

	/**
	 * 监听
	 */
	public boolean startAudio() {
		boolean isSuccess = false;
		if (isConnected()) {
			int ret = JNI.startLiveAudio(connect);
			LogUtil.d(TAG, "[StartAudio]sn:" + sn);
			if (ret == 0) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	public void stopAudio() {
		if (isConnected()) {
			JNI.stopLiveAudio(connect);
			LogUtil.d(TAG, "[StopAudio]sn:" + sn);
		}
	}

	/**
	 * 对讲
	 */
	public int sendAudio(byte[] in_buf, int in_len, int fmt) {
		int ret = -1;
		if (isConnected()) {
			// Returns the raw native result, or -1 when not connected. It logs on every call, so
			// it runs once per audio buffer sent.
			ret = JNI.sendAudio(connect, in_buf, in_len, fmt);
			LogUtil.d(TAG, "[SendAudio]sn:" + sn + ":" + ret);
		}
		return ret;
	}

	public void stopSendAudio() {
		if (isConnected()) {
			int ret = JNI.stopAudio(connect);
			LogUtil.d(TAG, "[StopSendAudio]sn:" + sn + ":" + ret);
		}
	}

	/**
	 * 云台
	 */
	public void ptzControl(int instruction) {
		LogUtil.d(TAG, "[PtzControl]sn:" + sn + " instruction:" + instruction);
		if (isConnected()) {
			// Only the instruction varies; the other two arguments are always 0. The log line is
			// written even when there is no connection.
			JNI.ptzControl(connect, instruction, 0, 0);
		}
	}

	/**
	 * Wi-Fi列表
	 */
	public WifiAp[] getWifiList() {
		LogUtil.d(TAG, "[WifiList]sn:" + sn);
		// Returns null when not connected, and otherwise whatever the native call returns.
		return isConnected() ? JNI.listWifiAp(connect) : null;
	}

	/**
	 * 获取Wi-Fi状态
	 */
	public WifiCfg getWifiState() {
		LogUtil.d(TAG, "[GetWifiState]sn:" + sn);
		return isConnected() ? JNI.getWifi(connect) : null;
	}

	/**
	 * 设置Wi-Fi状态
	 */
	public boolean setWifiState(WifiCfg wifiCfg) {
		// Setters in this style start from -1, so no connection and any non-zero native code both
		// give false. Only a native 0 gives true.
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setWifi(connect, wifiCfg);
			LogUtil.d(TAG, "[SetWifiState]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 修改管理员密码
	 */
	public boolean changePassword(String password) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.changePassword(connect, password);
			LogUtil.d(TAG, "[ChangePassword]sn:" + sn + " ret:" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取50/60赫兹
	 */
	public int getFrequency() {
		// Returns FREQUENCY_ERROR when not connected. Otherwise it returns whatever value the
		// native call gives.
		int hz = Constant.FREQUENCY_ERROR;
		if (isConnected()) {
			// The native value is returned unchanged, so callers compare it against
			// FREQUENCY_ERROR and the valid frequency codes themselves.
			hz = JNI.getPowerFreq(connect);
			LogUtil.d(TAG, "[GetFrequency]sn:" + sn + ":" + hz);
		}
		return hz;
	}

	/**
	 * 设置50/60赫兹
	 */
	public boolean setFrequency(int option) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setPowerFreq(connect, option);
			LogUtil.d(TAG, "[SetFrequency]sn:" + sn + " frequency:" + option
					+ " ret:" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取网络信息
	 */
	public NetInfo getNetInfo() {
		if (isConnected()) {
			// Getters in this style allocate a fresh struct for the native call to fill. They
			// return it only when the call reports 0, and otherwise return null, dropping any
			// partly filled data.
			NetInfo netInfo = new NetInfo();
			int ret = JNI.getNetInfo(connect, netInfo);
			LogUtil.d(TAG, "[GetNetInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return netInfo;
			}
		}
		return null;
	}

	/**
	 * 设置网络信息
	 */
	public boolean setNetInfo(NetInfo netInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setNetInfo(connect, netInfo);
			LogUtil.d(TAG, "[SetNetInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取邮箱信息
	 */
	public MailInfo getMailInfo() {
		if (isConnected()) {
			MailInfo mailInfo = new MailInfo();
			int ret = JNI.getMailInfo(connect, mailInfo);
			LogUtil.d(TAG, "[GetMailInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return mailInfo;
			}
		}
		return null;
	}

	/**
	 * 设置邮箱信息
	 */
	public boolean setMailInfo(MailInfo mailInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setMailInfo(connect, mailInfo);
			LogUtil.d(TAG, "[SetMailInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取时间信息
	 */
	public TimeInfo getTimeInfo() {
		if (isConnected()) {
			TimeInfo timeInfo = new TimeInfo();
			int ret = JNI.getTimeInfo(connect, timeInfo);
			LogUtil.d(TAG, "[GetTimeInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return timeInfo;
			}
		}
		return null;
	}

	/**
	 * 设置时间信息
	 */
	public boolean setTimeInfo(TimeInfo timeInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setTimeInfo(connect, timeInfo);
			LogUtil.d(TAG, "[SetTimeInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取基本信息
	 */
	public BaseInfo getBaseInfo() {
		if (isConnected()) {
			LogUtil.d(TAG, "[GetBaseInfo]sn:" + sn);
			// Unlike the struct getters, this returns the native result directly, with no status
			// code to check.
			return JNI.GetBaseInfo(connect);
		}
		return null;
	}

	/**
	 * 初始化
	 */
	public boolean setInitInfo(int mode) {
		int ret = -1;
		if (isConnected()) {
			// mode is passed through unchanged; the result follows the same 0-means-true rule as
			// the other setters.
			ret = JNI.setInitInfo(connect, mode);
			LogUtil.d(TAG, "[SetInitInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取动体侦测信息
	 */
	public MotionInfo getMotionInfo() {
		if (isConnected()) {
			MotionInfo motionInfo = new MotionInfo();
			int ret = JNI.getMotionInfo(connect, motionInfo);
			LogUtil.d(TAG, "[GetMotionInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return motionInfo;
			}
		}
		return null;
	}

	/**
	 * 设置动体侦测信息
	 */
	public boolean setMotionInfo(MotionInfo motionInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setMotionInfo(connect, motionInfo);
			LogUtil.d(TAG, "[SetMotionInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取声音侦测信息
	 */
	public SoundInfo getSoundInfo() {
		if (isConnected()) {
			SoundInfo soundInfo = new SoundInfo();
			int ret = JNI.getSoundInfo(connect, soundInfo);
			LogUtil.d(TAG, "[GetSoundInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return soundInfo;
			}
		}
		return null;
	}

	/**
	 * 设置声音侦测信息
	 */
	public boolean setSoundInfo(SoundInfo soundInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setSoundInfo(connect, soundInfo);
			LogUtil.d(TAG, "[SetSoundInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取IO信息
	 */
	public IOInfo getIOInfo() {
		if (isConnected()) {
			IOInfo ioInfo = new IOInfo();
			int ret = JNI.getIOInfo(connect, ioInfo);
			LogUtil.d(TAG, "[GetIOInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return ioInfo;
			}
		}
		return null;
	}

	/**
	 * 设置IO信息
	 */
	public boolean setIOInfo(IOInfo ioInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setIOInfo(connect, ioInfo);
			LogUtil.d(TAG, "[SetIOInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取遮挡信息
	 */
	public CoverInfo getCoverInfo() {
		if (isConnected()) {
			CoverInfo coverInfo = new CoverInfo();
			int ret = JNI.getCoverInfo(connect, coverInfo);
			LogUtil.d(TAG, "[GetCoverInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return coverInfo;
			}
		}
		return null;
	}

	/**
	 * 设置遮挡信息
	 */
	public boolean setCoverInfo(CoverInfo coverInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setCoverInfo(connect, coverInfo);
			LogUtil.d(TAG, "[SetCoverInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取录像信息
	 */
	public CaptureInfo getCaptureInfo() {
		if (isConnected()) {
			CaptureInfo captureInfo = new CaptureInfo();
			int ret = JNI.getCaptureInfo(connect, captureInfo);
			LogUtil.d(TAG, "[GetCaptureInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return captureInfo;
			}
		}
		return null;
	}

	/**
	 * 设置录像信息
	 */
	public boolean setCaptureInfo(CaptureInfo captureInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setCaptureInfo(connect, captureInfo);
			LogUtil.d(TAG, "[SetCaptureInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取视频信息
	 */
	public VideoInfo getVideoInfo() {
		if (isConnected()) {
			VideoInfo videoInfo = new VideoInfo();
			int ret = JNI.getVideoInfo(connect, videoInfo);
			LogUtil.d(TAG, "[GetVideoInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return videoInfo;
			}
		}
		return null;
	}

	/**
	 * 设置视频信息
	 */
	public boolean setVideoInfo(VideoInfo videoInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setVideoInfo(connect, videoInfo);
			LogUtil.d(TAG, "[SetVideoInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取摄像机方向
	 */
	public int getOrientation() {
		// Returns 0 both when not connected and when the native call itself yields 0. The second
		// native argument is fixed at 0.
		int orientation = 0;
		if (isConnected()) {
			orientation = JNI.getRotation(connect, 0);
			LogUtil.d(TAG, "[GetOrientation]sn:" + sn + ":" + orientation);
		}
		return orientation;
	}

	/**
	 * 设置摄像机方向
	 */
	public boolean setOrientation(int orientation) {
		int ret = -1;
		if (isConnected()) {
			// Uses the same fixed 0 second argument as getOrientation.
			ret = JNI.setRotation(connect, 0, orientation);
			LogUtil.d(TAG, "[SetOrientation]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取视频色彩
	 */
	public VideoColor getVideoColor() {
		VideoColor videoColor = null;
		if (isConnected()) {
			// Stays null when not connected; otherwise holds whatever the native call returns,
			// with no status check.
			videoColor = JNI.getVideoColor(connect, 0);
			LogUtil.d(TAG, "[GetVideoColor]sn:" + sn);
		}
		return videoColor;
	}

	/**
	 * 设置视频色彩
	 */
	public boolean setVideoColor(VideoColor videoColor) {
		int ret = -1;
		if (isConnected()) {
			// The middle argument is fixed at 0, matching getVideoColor.
			ret = JNI.setVideoColor(connect, 0, videoColor);
			LogUtil.d(TAG, "[SetVideoColor]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 获取视频场景
	 */
	public int getScene() {
		// Defaults to 0 when there is no connection, the same value a native result of 0 produces.
		int scene = 0;
		if (isConnected()) {
			scene = JNI.getScene(connect);
			LogUtil.d(TAG, "[GetScene]sn:" + sn + ":" + scene);
		}
		return scene;
	}

	/**
	 * 设置视频场景
	 */
	public boolean setScene(int scene) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setScene(connect, scene);
			LogUtil.d(TAG, "[SetScene]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	/**
	 * 设置AP兼容Wi-Fi
	 */
	public boolean setApWifi(WifiInfo wifiInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setApWifi(connect, wifiInfo);
			LogUtil.d(TAG, "[SetApWifi]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	public void getSnapshot() {
		if (isConnected()) {
			LogUtil.d(TAG, "[getSnapshot]sn:" + sn);
			// The snapshot is written to root + FILE_IMAGE_CACHE + separator + sn, so each device
			// has one cached image that later snapshots reuse. Nothing is done when the root
			// directory is empty, and the native result is only logged.
			String filePath = MediaFileUtil.getUserRootDir();
			if (!TextUtils.isEmpty(filePath)) {
				StringBuilder builder = new StringBuilder();
				builder.append(filePath).append(Constant.FILE_IMAGE_CACHE).append(File.separator)
						.append(sn);
				filePath = builder.toString();
				int ret = JNI.getSnapshot(connect, filePath);
				LogUtil.d(TAG, "[getSnapshot]sn:" + sn + ":" + ret);
			}
		}
	}

	public CloudAlarmInfo getCloudAlarmInfo() {
		if (isConnected()) {
			CloudAlarmInfo cloudAlarmInfo = new CloudAlarmInfo();
			// Follows the struct-getter rule: the result is returned on a native 0 and null
			// otherwise.
			int ret = JNI.getCloudAlarmInfo(connect, cloudAlarmInfo);
			LogUtil.d(TAG, "[getCloudAlarmInfo]sn:" + sn + ":" + ret);
			if (ret == 0) {
				return cloudAlarmInfo;
			}
		}
		return null;
	}

	public boolean setCloudAlarmInfo(CloudAlarmInfo cloudAlarmInfo) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.setCloudAlarmInfo(connect, cloudAlarmInfo);
			LogUtil.d(TAG, "[SetCloudAlarmInfo]sn:" + sn + ":" + ret);
		}
		return ret == 0;
	}

	public int setFormatSDCard() {
		// The SD card methods below return the raw native code rather than a boolean, with -1 when
		// there is no connection.
		int ret = -1;
		if (isConnected()) {
			ret = JNI.sdcardRecordFormatSDCard(connect);
			LogUtil.d(TAG, "[SetFormatSDCard]sn:" + sn + ":" + ret);
		}
		return ret;
	}

	public int getSDCardRecordPlan(List<SDCardRecordPlan> sdcaredRecordPlanList) {
		int ret = -1;
		if (isConnected()) {
			// The caller's list is handed to the native call as is; the return code tells whether
			// the call succeeded.
			ret = JNI.sdcardRecordGetRecordPlan(connect,
					sdcaredRecordPlanList);
			LogUtil.d(TAG, "[GetSDCardRecordPlan]sn:" + sn + ":" + ret);
		}
		return ret;
	}

	public int setSDCardRecordPlan(List<SDCardRecordPlan> sdcaredRecordPlanList) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.sdcardRecordSetRecordPlan(connect,
					sdcaredRecordPlanList);
			LogUtil.d(TAG, "[SetSDCardRecordPlan]sn:" + sn + ":" + ret);
		}
		return ret;
	}

	public int getSDCardRemoteRecord(SearchRecordRequest req,
			SearchRecordResponse searchRecordResponse) {
		int ret = -1;
		if (isConnected()) {
			// req and searchRecordResponse go to the native call unchanged; the status code is
			// passed back to the caller.
			ret = JNI.sdcardReocrdGetReocrdList(connect, req, searchRecordResponse);
			LogUtil.d(TAG, "[SetSDCardRemoteRecord]sn:" + sn + ":" + ret);
		}
		return ret;
	}

	public int sdcardReocrdPlaybackReocrd(SDCardRecord sdcardRecord,
			ColorArray colorArray) {
		int ret = -1;
		if (isConnected()) {
			// Playback frames go to the supplied ColorArray, the same buffer type that
			// startCameraVideo uses for live video.
			ret = JNI.sdcardReocrdPlaybackReocrd(connect, sdcardRecord,
					colorArray);
			LogUtil.d(TAG, "[SdcardReocrdPlaybackReocrd]sn:" + sn + ":" + ret);
		}
		return ret;
	}

	public int sdcardRecordPlayBackSelectTime(SDCardRecord sdcardRecord) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.sdcardRecordPlayBackSelectTime(connect, sdcardRecord);
			LogUtil.d(TAG, "[SdcardRecordPlayBackSelectTime]sn:" + sn + ":"
					+ ret);
		}
		return ret;
	}

	public int sdcardRecordSetPlayRate(int rate) {
		int ret = -1;
		if (isConnected()) {
			// rate and, below, action are forwarded unchanged; this class does not check their
			// range.
			ret = JNI.sdcardRecordSetPlayRate(connect, rate);
			LogUtil.d(TAG, "[SdcardRecordSetPlayRate]sn:" + sn + ":" + ret);
		}
		return ret;
	}

	public int sdcardRecordPauseOrRePlayVideo(int action) {
		int ret = -1;
		if (isConnected()) {
			ret = JNI.sdcardRecordPauseOrRePlayVideo(connect, action);
			LogUtil.d(TAG, "[SdcardRecordPauseOrRePlayVideo]sn:" + sn + ":"
					+ ret);
		}
		return ret;
	}

	public int sdcardRecordTerminatePlayBack(SDCardRecord sdcardRecord) {
		int ret = -1;
		if (isConnected()) {
			// The same SDCardRecord used to start playback is passed in here to end it.
			ret = JNI.sdcardRecordTerminatePlayBack(connect, sdcardRecord);
			LogUtil.d(TAG, "[SdcardRecordTerminatePlayBack]sn:" + sn + ":"
					+ ret);
		}
		return ret;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the ip field; setHost writes the same field, and setConnectType parses it.
	 */
	public String getHost() {
		return ip;
	}

	public void setHost(String host) {
		this.ip = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getConnect() {
		return connect;
	}

	/**
	 * Overwrites the handle without destroying the old one; disConnect is what releases a live
	 * handle.
	 */
	public void setConnect(int connect) {
		this.connect = connect;
	}

	public int getOnlineType() {
		return onlineType;
	}

	public void setOnlineType(int onlineType) {
		this.onlineType = onlineType;
	}

	public int getConnectType() {
		return connectType;
	}

	/**
	 * Stores the value directly, with none of the network checks the no-argument setConnectType
	 * performs.
	 */
	public void setConnectType(int connectType) {
		this.connectType = connectType;
	}

	public int getVideoStream() {
		return videoStream;
	}

	public void setVideoStream(int videoStream) {
		this.videoStream = videoStream;
	}

	public int getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(int videoQuality) {
		this.videoQuality = videoQuality;
	}

	public int getDevNum() {
		return devNum;
	}

	public void setDevNum(int devNum) {
		this.devNum = devNum;
	}

	public int getDevType() {
		return devType;
	}

	public void setDevType(int devType) {
		this.devType = devType;
	}

	public int getChanneNum() {
		return channeNum;
	}

	public void setChanneNum(int channeNum) {
		this.channeNum = channeNum;
	}

	public String getChanneName() {
		return channeName;
	}

	public void setChanneName(String channeName) {
		this.channeName = channeName;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getNetMask() {
		return netmask;
	}

	/**
	 * This value is the mask setConnectType applies to ip, so it must be a parseable address for
	 * the subnet test to run.
	 */
	public void setNetMask(String netMask) {
		this.netmask = netMask;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getMainDns() {
		return mainDns;
	}

	public void setMainDns(String mainDns) {
		this.mainDns = mainDns;
	}

	public String getSeconDns() {
		return seconDns;
	}

	public void setSeconDns(String seconDns) {
		this.seconDns = seconDns;
	}

	public String getDdnsuser() {
		return ddnsUser;
	}

	public void setDdnsuser(String ddnsuser) {
		this.ddnsUser = ddnsuser;
	}

	public String getDdnsp() {
		return ddnsPwd;
	}

	public void setDdnsp(String ddnsp) {
		this.ddnsPwd = ddnsp;
	}

	public String getDdn() {
		return ddn;
	}

	public void setDdn(String ddn) {
		this.ddn = ddn;
	}

	public String getGw() {
		return gateway;
	}

	public void setGw(String gw) {
		this.gateway = gw;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getDhcp() {
		return dhcp;
	}

	public void setDhcp(int dhcp) {
		this.dhcp = dhcp;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	public String getCloudUsername() {
		return cloudUsername;
	}

	public void setCloudUsername(String cloudUsername) {
		this.cloudUsername = cloudUsername;
	}

	public String getCloudPassword() {
		return cloudPassword;
	}

	public void setCloudPassword(String cloudPassword) {
		this.cloudPassword = cloudPassword;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public String getCloudUrl() {
		return cloudUrl;
	}

	public void setCloudUrl(String cloudUrl) {
		this.cloudUrl = cloudUrl;
	}

	public String getStorageServer() {
		return storageServer;
	}

	public void setStorageServer(String storageServer) {
		this.storageServer = storageServer;
	}

	public String getStorageToken() {
		return storageToken;
	}

	public void setStorageToken(String storageToken) {
		this.storageToken = storageToken;
	}

	public int getServerTypeID() {
		return serverTypeID;
	}

	public void setServerTypeID(int serverTypeID) {
		this.serverTypeID = serverTypeID;
	}

	public int getDoType() {
		return doType;
	}

	public void setDoType(int doType) {
		this.doType = doType;
	}

	public String getEffectTime() {
		return effectTime;
	}

	public void setEffectTime(String effectTime) {
		this.effectTime = effectTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean isConnecting() {
		return isConnecting;
	}

	/**
	 * Lets callers set the flag outside connect(); connect() itself overwrites it on each attempt.
	 */
	public void setConnecting(boolean isConnecting) {
		this.isConnecting = isConnecting;
	}

	public boolean isNetworkOK() {
		return isNetworkOK;
	}

	/**
	 * Overrides the value setConnectType computed until setConnectType runs again.
	 */
	public void setNetworkOK(boolean isNetworkOK) {
		this.isNetworkOK = isNetworkOK;
	}

}
