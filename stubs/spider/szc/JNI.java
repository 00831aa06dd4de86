package spider.szc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import spider.szc.Sim.Cam;
import spider.szc.Sim.Conn;

/**
 * Stand-in for the camera vendor's native SDK (spider.szc.JNI), which is not available here. It
 * simulates IP cameras listed in a data file (system property ipcpad.cameras, else the class-path
 * resource /cameras.txt): connections, settings kept per camera, live frames and audio computed
 * from the camera's state, local recordings and SD-card records. The device model and the stream
 * threads are in Sim. Only the members the app calls are present; the native library libp2pclt
 * is an empty stand-in. Return codes: 0 = ok, -1 = refused or unknown handle, 7 offline,
 * 10 wrong password, 105 LAN timeout, 17 no SD card.
 */
public class JNI {
	public static final int PLAN_ACTION_ADD = 0, PLAN_ACTION_OPEN = 1, PLAN_ACTION_CLOSE = 2;
	public static final int PLAYBACK_ACTION_REPLAY = 0, PLAYBACK_ACTION_PAUSE = 1;
	public static final int RECORD_TYPE_NORMAL = 0, RECORD_TYPE_EVENT = 1;
	public static final int RECORD_TYPE_REQUEST_REFRESH = 0, RECORD_TYPE_REQUEST_LOADMORE = 1;

	public static class Device {
		public String ip, netmask, gw, mdns, sdns, mac, sn, name, dDomainname, ddnsuser, ddnsp, ddn,
				version, dChanneName, dChanneNum, dUdpPort;
		public int port, dhcpen;
	}

	public static class WifiAp {
		public String essid;
		public int quality, encType;
	}

	public static class WifiCfg {
		public String essid, password;
		public int encType;
	}

	public static class WifiInfo {
		public String ssid, key, ip, netmask, gateway, dns1, dns2;
		public int enctype;
		public boolean dhcp;
	}

	public static class LanDeviceNet {
		public int isDhcp;
		public String ip, netmask, gateway, mDns, sDns;
	}

	public static class BaseInfo {
		public String sSn, mac, name, version, mainuser, daID, versionApi;
		public int type, chnum, AllSize, FreeSize;
	}

	public static class VideoColor {
		public int brightness, contrast, saturation, hue;
	}

	public static class CloudAlarmInfo {
		public int isOpenMotion, isOpenSound, isOpenIO, isOpenOther, motionLevel, soundLevel, ioLevel, otherLevel;
	}

	public static class NetInfo {
		private int ipType, dnsType, port;
		private String ip, netmask, gateway, mainDns, secondDns;
		public int getIpType() { return ipType; }
		public void setIpType(int v) { ipType = v; }
		public int getDnsType() { return dnsType; }
		public void setDnsType(int v) { dnsType = v; }
		public int getPort() { return port; }
		public void setPort(int v) { port = v; }
		public String getIp() { return ip; }
		public void setIp(String v) { ip = v; }
		public String getNetmask() { return netmask; }
		public void setNetmask(String v) { netmask = v; }
		public String getGateway() { return gateway; }
		public void setGateway(String v) { gateway = v; }
		public String getMainDns() { return mainDns; }
		public void setMainDns(String v) { mainDns = v; }
		public String getSecondDns() { return secondDns; }
		public void setSecondDns(String v) { secondDns = v; }
	}

	public static class MailInfo {
		private String receiverAddr, serverAddr, username, password, sendAddr;
		private int port, authenticate, encryptionType;
		public String getReceiverAddr() { return receiverAddr; }
		public void setReceiverAddr(String v) { receiverAddr = v; }
		public String getServerAddr() { return serverAddr; }
		public void setServerAddr(String v) { serverAddr = v; }
		public String getUsername() { return username; }
		public void setUsername(String v) { username = v; }
		public String getPassword() { return password; }
		public void setPassword(String v) { password = v; }
		public String getSendAddr() { return sendAddr; }
		public void setSendAddr(String v) { sendAddr = v; }
		public int getPort() { return port; }
		public void setPort(int v) { port = v; }
		public int getAuthenticate() { return authenticate; }
		public void setAuthenticate(int v) { authenticate = v; }
		public int getEncryptionType() { return encryptionType; }
		public void setEncryptionType(int v) { encryptionType = v; }
	}

	public static class TimeInfo {
		private int timeArea, timeMode, interval;
		private DateTime setTime, nowTime;
		private String timeServer, gmtInfo;
		public int getTimeArea() { return timeArea; }
		public void setTimeArea(int v) { timeArea = v; }
		public int getTimeMode() { return timeMode; }
		public void setTimeMode(int v) { timeMode = v; }
		public int getInterval() { return interval; }
		public void setInterval(int v) { interval = v; }
		public DateTime getSetTime() { return setTime; }
		public void setSetTime(DateTime v) { setTime = v; }
		public DateTime getNowTime() { return nowTime; }
		public void setNowTime(DateTime v) { nowTime = v; }
		public String getTimeServer() { return timeServer; }
		public void setTimeServer(String v) { timeServer = v; }
		public void setGmtInfo(String v) { gmtInfo = v; }
	}

	public static class DateTime {
		public int year, mon, day, hour, min, sec;

		public DateTime() {
		}

		public DateTime(int year, int mon, int day, int hour, int min, int sec) {
			this.year = year; this.mon = mon; this.day = day; this.hour = hour; this.min = min; this.sec = sec;
		}

		/** Local time of the given epoch milliseconds; month 1-based. */
		public static DateTime getDateTime(long millis) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);
			return new DateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		}

		long millis() {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(year, mon - 1, day, hour, min, sec);
			return c.getTimeInMillis();
		}

		public int getYear() { return year; }
		public void setYear(int v) { year = v; }
		public int getMon() { return mon; }
		public void setMon(int v) { mon = v; }
		public int getDay() { return day; }
		public void setDay(int v) { day = v; }
		public int getHour() { return hour; }
		public void setHour(int v) { hour = v; }
		public int getMin() { return min; }
		public void setMin(int v) { min = v; }
		public int getSec() { return sec; }
		public void setSec(int v) { sec = v; }

		@Override
		public String toString() {
			return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, mon, day, hour, min, sec);
		}
	}

	public static class MotionInfo {
		private int channel;
		private boolean open, email, output;
		public int getChannel() { return channel; }
		public void setChannel(int v) { channel = v; }
		public boolean getOpen() { return open; }
		public void setOpen(boolean v) { open = v; }
		public boolean getEmail() { return email; }
		public void setEmail(boolean v) { email = v; }
		public boolean getOutput() { return output; }
		public void setOutput(boolean v) { output = v; }
	}

	public static class SoundInfo extends MotionInfo {
		private int sensitivity;
		public int getSensitivity() { return sensitivity; }
		public void setSensitivity(int v) { sensitivity = v; }
	}

	public static class IOInfo {
		private int channel, level, putType, linkPTZ, putTime;
		private boolean openInput, linkEmail, linkPic, linkAlarm, openOutput;
		public int getChannel() { return channel; }
		public void setChannel(int v) { channel = v; }
		public int getLevel() { return level; }
		public void setLevel(int v) { level = v; }
		public int getPutType() { return putType; }
		public void setPutType(int v) { putType = v; }
		public int getLinkPTZ() { return linkPTZ; }
		public void setLinkPTZ(int v) { linkPTZ = v; }
		public int getPutTime() { return putTime; }
		public void setPutTime(int v) { putTime = v; }
		public boolean getOpenInput() { return openInput; }
		public void setOpenInput(boolean v) { openInput = v; }
		public boolean getLinkEmail() { return linkEmail; }
		public void setLinkEmail(boolean v) { linkEmail = v; }
		public boolean getLinkPic() { return linkPic; }
		public void setLinkPic(boolean v) { linkPic = v; }
		public boolean getLinkAlarm() { return linkAlarm; }
		public void setLinkAlarm(boolean v) { linkAlarm = v; }
		public boolean getOpenOutput() { return openOutput; }
		public void setOpenOutput(boolean v) { openOutput = v; }
	}

	public static class CoverInfo {
		public int channel;
		private int sensitivity;
		private boolean open;
		public void setChannel(int v) { channel = v; }
		public boolean getOpen() { return open; }
		public void setOpen(boolean v) { open = v; }
		public int getSensitivity() { return sensitivity; }
		public void setSensitivity(int v) { sensitivity = v; }
	}

	public static class CaptureInfo {
		private int channel, interval;
		private boolean open, email;
		public int getChannel() { return channel; }
		public void setChannel(int v) { channel = v; }
		public int getInterval() { return interval; }
		public void setInterval(int v) { interval = v; }
		public boolean getOpen() { return open; }
		public void setOpen(boolean v) { open = v; }
		public boolean getEmail() { return email; }
		public void setEmail(boolean v) { email = v; }
	}

	public static class VideoInfo {
		private int channel, packTime;
		private boolean open;
		public int getChannel() { return channel; }
		public void setChannel(int v) { channel = v; }
		public int getPackTime() { return packTime; }
		public void setPackTime(int v) { packTime = v; }
		public boolean getOpen() { return open; }
		public void setOpen(boolean v) { open = v; }
	}

	public static class SDCardRecord {
		public DateTime from;
		/** Length in seconds; the app puts a seek target here for sdcardRecordPlayBackSelectTime. */
		public int timeLen;
		/** The stand-in's own key and type of the record on the card. */
		int id, recordType;

		@Override
		public SDCardRecord clone() {
			return Sim.copy(this);
		}
	}

	public static class SDCardRecordPlan {
		public int channel, weekInfo, planAction;
		public DateTime from, to;

		/** Index 0 = Monday ... 6 = Sunday; bit i of weekInfo. */
		public boolean[] getWeekInfoByBoolean() {
			boolean[] b = new boolean[7];
			for (int i = 0; i < 7; i++)
				b[i] = (weekInfo & (1 << i)) != 0;
			return b;
		}

		public void setWeekInfoByBoolean(boolean[] b) {
			weekInfo = 0;
			for (int i = 0; i < 7 && i < b.length; i++)
				if (b[i])
					weekInfo |= 1 << i;
		}
	}

	public static class SearchRecordRequest {
		public int currentPage, pageNum, flag, channel, recordType;
		public DateTime from, to;
	}

	public static class SearchRecordResponse {
		public List<SDCardRecord> list;
		public int totalNum;
	}

	// ---- discovery and connection ----

	public static int init(String service, String s) {
		Sim.reload();
		return 0;
	}

	public static int uninit() {
		Sim.unload();
		return 0;
	}

	public static Device[] enumDevices() {
		synchronized (Sim.L) {
			List<Device> out = new ArrayList<Device>();
			for (Cam c : Sim.cams())
				if (c.lan)
					out.add(c.device());
			return out.toArray(new Device[0]);
		}
	}

	public static boolean setLanDeviceNet(String sn, LanDeviceNet net) {
		synchronized (Sim.L) {
			Cam c = Sim.cam(sn);
			if (c == null || !c.lan || net == null)
				return false;
			NetInfo n = c.net();
			if (net.isDhcp == 1) {
				n.setIpType(1);
				n.setDnsType(1);
				return true;
			}
			if (net.isDhcp != 0 || !Sim.host(net.ip, net.netmask, net.gateway) || !Sim.ip(net.mDns)
					|| !Sim.optIp(net.sDns))
				return false;
			n.setIpType(0); n.setIp(net.ip); n.setNetmask(net.netmask); n.setGateway(net.gateway);
			n.setDnsType(0); n.setMainDns(net.mDns); n.setSecondDns(net.sDns);
			return true;
		}
	}

	public static int NewcreateConn(String service, String sn, String username, String password, int connectType) {
		synchronized (Sim.L) {
			Cam c = Sim.cam(sn);
			if (c == null)
				return 7;
			if (connectType == 1 && !c.lan)
				return 105;
			if (connectType != 1 && connectType != 2 && connectType != 3)
				return -1;
			if (connectType != 1 && !c.online)
				return 7;
			if (!"admin".equals(username == null ? "admin" : username) || !c.pwd.equals(password))
				return 10;
			Conn k = new Conn(++Sim.lastConn, c);
			Sim.conns.put(k.id, k);
			return k.id;
		}
	}

	public static int destroyConn(int conn) {
		Conn k;
		synchronized (Sim.L) {
			k = Sim.conns.remove(conn);
		}
		if (k == null)
			return -1;
		k.close();
		return 0;
	}

	// ---- live view, audio, talk, PTZ, snapshot, recording ----

	public static int startLiveVideo(int conn, int videoQuality, int videoStream, ColorArray cb) {
		int[] wh = Sim.size(videoQuality);
		Conn k = Sim.conn(conn);
		if (k == null || cb == null || wh == null)
			return -1;
		k.startLive(cb, wh[0], wh[1]);
		return 0;
	}

	public static int stopLiveVideo(int conn) {
		Conn k = Sim.conn(conn);
		if (k == null)
			return -1;
		k.stopLive();
		return 0;
	}

	public static int startLiveAudio(int conn) {
		Conn k = Sim.conn(conn);
		return k != null && k.startAudio() ? 0 : -1;
	}

	public static int stopLiveAudio(int conn) {
		Conn k = Sim.conn(conn);
		if (k == null)
			return -1;
		k.stopAudio();
		return 0;
	}

	/** Talk: accepts 16-bit PCM; the level of the last block is kept as the camera's speaker level. */
	public static int sendAudio(int conn, byte[] buf, int len, int fmt) {
		Conn k = Sim.conn(conn);
		if (k == null || buf == null || len < 0 || len > buf.length)
			return -1;
		int peak = 0;
		for (int i = 0; i + 1 < len; i += 2)
			peak = Math.max(peak, Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8))));
		k.talkLevel = peak;
		return len;
	}

	public static int stopAudio(int conn) {
		Conn k = Sim.conn(conn);
		if (k == null)
			return -1;
		k.talkLevel = -1;
		return 0;
	}

	public static int ptzControl(int conn, int cmd, int a, int b) {
		Conn k = Sim.conn(conn);
		synchronized (Sim.L) {
			return k != null && k.cam.ptz(cmd) ? 0 : -1;
		}
	}

	public static int getSnapshot(int conn, String filePath) {
		Conn k = Sim.conn(conn);
		return k != null && filePath != null && k.snapshot(filePath) ? 0 : -1;
	}

	public static int startRecord(int conn, String filePath, String name) {
		Conn k = Sim.conn(conn);
		return k != null && filePath != null && k.startRecord(filePath, name == null ? "" : name) ? 0 : -1;
	}

	public static int stopRecord(int conn) {
		Conn k = Sim.conn(conn);
		if (k == null)
			return -1;
		k.stopRecord();
		return 0;
	}

	// ---- local file playback ----

	public static int startPlayFile(int x, String filePath, ColorArray cb) {
		return cb == null || filePath == null ? -1 : Sim.playFile(filePath, cb);
	}

	public static int continuePlayFile(int handle) {
		Sim.Player p = Sim.player(handle);
		if (p != null)
			p.pause(false);
		return p == null ? -1 : 0;
	}

	public static int pausePlayFile(int handle) {
		Sim.Player p = Sim.player(handle);
		if (p != null)
			p.pause(true);
		return p == null ? -1 : 0;
	}

	/** Position in milliseconds; playback stays paused there. */
	public static int seekPlayback(int handle, int positionMs) {
		Sim.Player p = Sim.player(handle);
		if (p != null)
			p.seek(positionMs, true);
		return p == null ? -1 : 0;
	}

	public static int stopPlayFile(int handle) {
		Sim.Player p;
		synchronized (Sim.L) {
			p = Sim.files.remove(handle);
		}
		if (p != null)
			p.stop();
		return p == null ? -1 : 0;
	}

	// ---- settings: getters fill the object passed in, setters check the app's ranges ----

	public static WifiAp[] listWifiAp(int conn) {
		Conn k = Sim.conn(conn);
		return k == null ? null : Sim.aps(k.cam);
	}

	public static WifiCfg getWifi(int conn) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			return k == null ? null : Sim.copy(k.cam.get(WifiCfg.class));
		}
	}

	public static int setWifi(int conn, WifiCfg cfg) {
		Conn k = Sim.conn(conn);
		if (k == null || cfg == null)
			return -1;
		for (WifiAp ap : Sim.aps(k.cam))
			if (ap.essid.equals(cfg.essid) && ap.encType == cfg.encType && Sim.key(cfg.encType, cfg.password))
				return Sim.set(conn, cfg, true);
		return -1;
	}

	public static int changePassword(int conn, String pwd) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			if (k == null || pwd == null || pwd.length() == 0 || pwd.length() > 31)
				return -1;
			k.cam.pwd = pwd;
			return 0;
		}
	}

	public static int getPowerFreq(int conn) {
		Conn k = Sim.conn(conn);
		return k == null ? -1 : k.cam.freq;
	}

	public static int setPowerFreq(int conn, int option) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			if (k == null || option < 0 || option > 1)
				return -1;
			k.cam.freq = option;
			return 0;
		}
	}

	public static int getNetInfo(int conn, NetInfo out) {
		return Sim.get(conn, out);
	}

	/** DHCP (type 1) keeps the addresses the camera has; static needs valid ones. Port 80 or 1024..32767. */
	public static int setNetInfo(int conn, NetInfo in) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			if (k == null || in == null || !(in.ipType == 1 || in.ipType == 0 && Sim.host(in.ip, in.netmask, in.gateway))
					|| !(in.dnsType == 1 || in.dnsType == 0 && Sim.ip(in.mainDns) && Sim.optIp(in.secondDns))
					|| !(in.port == 80 || in.port >= 1024 && in.port <= 32767))
				return -1;
			NetInfo n = Sim.copy(in), old = k.cam.net();
			if (n.ipType == 1) {
				n.ip = old.ip; n.netmask = old.netmask; n.gateway = old.gateway;
			}
			if (n.dnsType == 1) {
				n.mainDns = old.mainDns; n.secondDns = old.secondDns;
			}
			k.cam.st.put(NetInfo.class, n);
			return 0;
		}
	}

	public static int getMailInfo(int conn, MailInfo out) {
		return Sim.get(conn, out);
	}

	public static int setMailInfo(int conn, MailInfo in) {
		return Sim.set(conn, in, in != null && Sim.mail(in.receiverAddr) && Sim.mail(in.sendAddr)
				&& in.serverAddr != null && in.serverAddr.indexOf('.') > 0 && !in.serverAddr.endsWith(".")
				&& in.username != null && in.password != null && in.port >= 1 && in.port <= 32767
				&& in.authenticate >= 0 && in.authenticate <= 1 && in.encryptionType >= 0 && in.encryptionType <= 2);
	}

	/** nowTime is the camera clock: the phone's clock plus the offset a manual time set. */
	public static int getTimeInfo(int conn, TimeInfo out) {
		int ret = Sim.get(conn, out);
		if (ret == 0) {
			Conn k = Sim.conn(conn);
			out.nowTime = DateTime.getDateTime(System.currentTimeMillis() + (k == null ? 0 : k.cam.clock));
		}
		return ret;
	}

	/** Modes 0..4; 2 (manual) needs a valid setTime and sets the camera clock, 4 (NTP) a server and interval. */
	public static int setTimeInfo(int conn, TimeInfo in) {
		if (in == null || in.timeArea < 0 || in.timeMode < 0 || in.timeMode > 4
				|| in.timeMode == 2 && !Sim.date(in.setTime)
				|| in.timeMode == 4 && (in.timeServer == null || in.timeServer.trim().length() == 0 || in.interval < 1))
			return -1;
		synchronized (Sim.L) {
			int ret = Sim.set(conn, in, true);
			if (ret == 0 && in.timeMode == 2)
				Sim.conn(conn).cam.clock = in.setTime.millis() - System.currentTimeMillis();
			else if (ret == 0 && in.timeMode >= 3)
				Sim.conn(conn).cam.clock = 0;
			return ret;
		}
	}

	public static BaseInfo GetBaseInfo(int conn) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			return k == null ? null : k.cam.baseInfo();
		}
	}

	/** 0 reboots (drops the camera's connections), 1 restores factory defaults (password admin). */
	public static int setInitInfo(int conn, int mode) {
		Conn k = Sim.conn(conn);
		if (k == null || mode < 0 || mode > 1)
			return -1;
		if (mode == 0)
			Sim.drop(k.cam);
		else
			synchronized (Sim.L) {
				k.cam.defaults();
			}
		return 0;
	}

	public static int getMotionInfo(int conn, MotionInfo out) {
		return Sim.get(conn, out);
	}

	public static int setMotionInfo(int conn, MotionInfo in) {
		return Sim.set(conn, in, in != null && in.channel == 0);
	}

	public static int getSoundInfo(int conn, SoundInfo out) {
		return Sim.get(conn, out);
	}

	public static int setSoundInfo(int conn, SoundInfo in) {
		return Sim.set(conn, in, in != null && in.getChannel() == 0 && Sim.in(in.sensitivity, 0, 5));
	}

	public static int getIOInfo(int conn, IOInfo out) {
		return Sim.get(conn, out);
	}

	public static int setIOInfo(int conn, IOInfo in) {
		return Sim.set(conn, in, in != null && in.channel == 0 && Sim.in(in.level, 0, 1) && Sim.in(in.putType, 0, 1)
				&& Sim.in(in.linkPTZ, 0, 15) && Sim.in(in.putTime, 1, 720));
	}

	public static int getCoverInfo(int conn, CoverInfo out) {
		return Sim.get(conn, out);
	}

	public static int setCoverInfo(int conn, CoverInfo in) {
		return Sim.set(conn, in, in != null && in.channel == 0 && Sim.in(in.sensitivity, 0, 5));
	}

	public static int getCaptureInfo(int conn, CaptureInfo out) {
		return Sim.get(conn, out);
	}

	public static int setCaptureInfo(int conn, CaptureInfo in) {
		return Sim.set(conn, in, in != null && in.channel == 0 && Sim.in(in.interval, 1, 720));
	}

	public static int getVideoInfo(int conn, VideoInfo out) {
		return Sim.get(conn, out);
	}

	public static int setVideoInfo(int conn, VideoInfo in) {
		return Sim.set(conn, in, in != null && in.channel == 0 && Sim.in(in.packTime, 1, 721));
	}

	public static int getRotation(int conn, int ch) {
		Conn k = Sim.conn(conn);
		return k == null || ch != 0 ? -1 : k.cam.rotation;
	}

	public static int setRotation(int conn, int ch, int orientation) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			if (k == null || ch != 0 || !Sim.in(orientation, 0, 3))
				return -1;
			k.cam.rotation = orientation;
			return 0;
		}
	}

	public static VideoColor getVideoColor(int conn, int ch) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			return k == null || ch != 0 ? null : Sim.copy(k.cam.get(VideoColor.class));
		}
	}

	public static int setVideoColor(int conn, int ch, VideoColor c) {
		return Sim.set(conn, c, ch == 0 && c != null && Sim.in(c.brightness, 0, 100) && Sim.in(c.contrast, 0, 100)
				&& Sim.in(c.saturation, 0, 100) && Sim.in(c.hue, 0, 100));
	}

	public static int getScene(int conn) {
		Conn k = Sim.conn(conn);
		return k == null ? -1 : k.cam.scene;
	}

	public static int setScene(int conn, int scene) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			if (k == null || !Sim.in(scene, 0, 2))
				return -1;
			k.cam.scene = scene;
			return 0;
		}
	}

	/** Joins the camera to the phone's Wi-Fi; with dhcp the address fields are ignored. */
	public static int setApWifi(int conn, WifiInfo w) {
		if (w == null || w.ssid == null || !Sim.key(w.enctype, w.key)
				|| !w.dhcp && !(Sim.host(w.ip, w.netmask, w.gateway) && Sim.ip(w.dns1) && Sim.optIp(w.dns2)))
			return -1;
		String ssid = w.ssid.startsWith("\"") && w.ssid.endsWith("\"") && w.ssid.length() > 1
				? w.ssid.substring(1, w.ssid.length() - 1) : w.ssid;
		if (ssid.length() == 0)
			return -1;
		WifiCfg cfg = new WifiCfg();
		cfg.essid = ssid;
		cfg.encType = w.enctype;
		cfg.password = w.key;
		return Sim.set(conn, cfg, true);
	}

	public static int getCloudAlarmInfo(int conn, CloudAlarmInfo out) {
		return Sim.get(conn, out);
	}

	public static int setCloudAlarmInfo(int conn, CloudAlarmInfo a) {
		return Sim.set(conn, a, a != null && Sim.in(a.isOpenMotion, 0, 1) && Sim.in(a.isOpenSound, 0, 1)
				&& Sim.in(a.isOpenIO, 0, 1) && Sim.in(a.isOpenOther, 0, 1) && Sim.in(a.motionLevel, 0, 2)
				&& Sim.in(a.soundLevel, 0, 2) && Sim.in(a.ioLevel, 0, 2) && Sim.in(a.otherLevel, 0, 2));
	}

	// ---- SD card: 17 when the camera has no card ----

	public static int sdcardRecordFormatSDCard(int conn) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			int ret = Sim.card(k);
			if (ret == 0)
				k.cam.recs.clear();
			return ret;
		}
	}

	/** Appends copies of the stored plans. */
	public static int sdcardRecordGetRecordPlan(int conn, List<SDCardRecordPlan> out) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			int ret = out == null ? -1 : Sim.card(k);
			if (ret == 0)
				for (SDCardRecordPlan p : k.cam.plans)
					out.add(Sim.copy(p));
			return ret;
		}
	}

	/** Replaces the plans: at most 3, each open or closed, within a day and from <= to. */
	public static int sdcardRecordSetRecordPlan(int conn, List<SDCardRecordPlan> in) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			int ret = in == null || in.size() > 3 ? -1 : Sim.card(k);
			if (ret != 0)
				return ret;
			List<SDCardRecordPlan> plans = new ArrayList<SDCardRecordPlan>();
			for (SDCardRecordPlan p : in) {
				if (p == null || p.channel != 0 || p.planAction != PLAN_ACTION_OPEN && p.planAction != PLAN_ACTION_CLOSE
						|| !Sim.in(p.weekInfo, 0, 127) || !Sim.dayTime(p.from) || !Sim.dayTime(p.to)
						|| p.from.hour * 60 + p.from.min > p.to.hour * 60 + p.to.min)
					return -1;
				plans.add(Sim.copy(p));
			}
			k.cam.plans = plans;
			return 0;
		}
	}

	/** Records of the type in [from, to] (an unset to = now), newest first, one page. */
	public static int sdcardReocrdGetReocrdList(int conn, SearchRecordRequest req, SearchRecordResponse out) {
		synchronized (Sim.L) {
			Conn k = Sim.conn(conn);
			int ret = req == null || out == null || req.currentPage < 1 || req.pageNum < 1 || req.channel != 0
					|| req.recordType != RECORD_TYPE_NORMAL && req.recordType != RECORD_TYPE_EVENT ? -1 : Sim.card(k);
			if (ret != 0)
				return ret;
			long from = req.from == null || req.from.year == 0 ? 0 : req.from.millis();
			long to = req.to == null || req.to.year == 0 ? System.currentTimeMillis() : req.to.millis();
			List<SDCardRecord> hit = new ArrayList<SDCardRecord>();
			for (SDCardRecord r : k.cam.recs) {
				long t = r.from.millis();
				if (r.recordType == req.recordType && t >= from && t <= to)
					hit.add(r);
			}
			List<SDCardRecord> page = new ArrayList<SDCardRecord>();
			for (int i = (req.currentPage - 1) * req.pageNum; i < hit.size() && page.size() < req.pageNum; i++)
				page.add(Sim.copy(hit.get(i)));
			out.list = page;
			out.totalNum = hit.size();
			return 0;
		}
	}

	public static int sdcardReocrdPlaybackReocrd(int conn, SDCardRecord rec, ColorArray cb) {
		SDCardRecord r = null;
		Conn k;
		synchronized (Sim.L) {
			k = Sim.conn(conn);
			int ret = Sim.card(k);
			if (ret != 0)
				return ret;
			for (SDCardRecord x : k.cam.recs)
				if (rec != null && x.id == rec.id)
					r = x;
			if (r == null || cb == null)
				return -1;
		}
		k.playRecord(Sim.copy(r), cb);
		return 0;
	}

	/** Seeks the running playback to rec.timeLen seconds from the record's start. */
	public static int sdcardRecordPlayBackSelectTime(int conn, SDCardRecord rec) {
		Sim.Player p = Sim.sdPlayer(conn);
		if (p == null || rec == null)
			return -1;
		p.seek(rec.timeLen * 1000L, false);
		return 0;
	}

	/** 0 = 0.5x, 1 = 1x, 2 = 2x, 3 = 4x. */
	public static int sdcardRecordSetPlayRate(int conn, int rate) {
		Sim.Player p = Sim.sdPlayer(conn);
		if (p == null || !Sim.in(rate, 0, 3))
			return -1;
		p.rate(0.5 * (1 << rate));
		return 0;
	}

	public static int sdcardRecordPauseOrRePlayVideo(int conn, int action) {
		Sim.Player p = Sim.sdPlayer(conn);
		if (p == null || action != PLAYBACK_ACTION_PAUSE && action != PLAYBACK_ACTION_REPLAY)
			return -1;
		p.pause(action == PLAYBACK_ACTION_PAUSE);
		return 0;
	}

	public static int sdcardRecordTerminatePlayBack(int conn, SDCardRecord rec) {
		Conn k = Sim.conn(conn);
		if (k == null)
			return -1;
		k.stopRecordPlay();
		return 0;
	}
}
