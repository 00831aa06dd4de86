package spider.szc;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import spider.szc.JNI.DateTime;
import spider.szc.JNI.SDCardRecord;
import spider.szc.JNI.VideoColor;

/**
 * Device model of the camera SDK stand-in (see JNI): the simulated cameras read from the data file,
 * their connections, and the threads that feed a ColorArray (live video and audio, playback of a
 * local recording or of an SD-card record). One lock (L) guards all state; a stream's own lock
 * guards its callbacks, so no callback runs after the stream is stopped. Lock order: L, then a
 * stream's lock; workers never take L while they hold their own.
 */
final class Sim {
	static final Object L = new Object();
	static final Map<Integer, Conn> conns = new HashMap<Integer, Conn>();
	static final Map<Integer, Player> files = new HashMap<Integer, Player>();
	static int lastConn = 10000, lastFile;
	private static List<Cam> cams;
	private static String src;
	private static final byte[] MAGIC = "VRKREC01".getBytes(StandardCharsets.US_ASCII);
	private static final int[] PALETTE = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x00ACC1, 0x1E88E5, 0x8E24AA, 0x6D4C41};

	private Sim() {
	}

	/** The cameras of the data file; read again when the ipcpad.cameras setting changes. */
	static List<Cam> cams() {
		String path = System.getProperty("ipcpad.cameras"), key = path == null ? "" : path;
		if (cams == null || !key.equals(src)) {
			closeAll();
			cams = read(path);
			src = key;
		}
		return cams;
	}

	private static List<Cam> read(String path) {
		List<Cam> out = new ArrayList<Cam>();
		try {
			InputStream in = path == null ? Sim.class.getResourceAsStream("/cameras.txt") : new FileInputStream(path);
			if (in == null)
				return out;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null; ) {
					String[] f = line.trim().split("\\s*\\|\\s*", -1);
					if (f.length >= 11 && !f[0].startsWith("#") && f[0].length() > 0)
						out.add(new Cam(f));
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		return out;
	}

	static void reload() {
		synchronized (L) {
			cams = null;
			cams();
		}
	}

	static void unload() {
		synchronized (L) {
			closeAll();
			cams = null;
		}
	}

	private static void closeAll() {
		for (Conn k : conns.values())
			k.close();
		conns.clear();
		for (Player p : files.values())
			p.stop();
		files.clear();
	}

	/** Drops every connection of a camera (reboot). */
	static void drop(Cam c) {
		synchronized (L) {
			for (Conn k : new ArrayList<Conn>(conns.values()))
				if (k.cam == c)
					conns.remove(k.id).close();
		}
	}

	static Cam cam(String sn) {
		for (Cam c : cams())
			if (c.sn.equals(sn))
				return c;
		return null;
	}

	static Conn conn(int id) {
		synchronized (L) {
			cams();
			return conns.get(id);
		}
	}

	static Player player(int handle) {
		synchronized (L) {
			return files.get(handle);
		}
	}

	static Player sdPlayer(int conn) {
		synchronized (L) {
			Conn k = conn(conn);
			return k == null ? null : k.sd;
		}
	}

	static int card(Conn k) {
		return k == null ? -1 : k.cam.card ? 0 : 17;
	}

	/** Fills out from the camera's stored object of the same class. */
	static int get(int conn, Object out) {
		synchronized (L) {
			Conn k = conn(conn);
			Object s = k == null || out == null ? null : k.cam.st.get(out.getClass());
			if (s == null)
				return -1;
			into(s, out);
			return 0;
		}
	}

	/** Stores a copy of in when ok. */
	static int set(int conn, Object in, boolean ok) {
		synchronized (L) {
			Conn k = conn(conn);
			if (k == null || in == null || !ok)
				return -1;
			k.cam.st.put(in.getClass(), copy(in));
			return 0;
		}
	}

	/** Deep copy of a JNI data object (DateTime fields copied too). */
	@SuppressWarnings("unchecked")
	static <T> T copy(T s) {
		if (s == null)
			return null;
		try {
			T d = (T) s.getClass().getDeclaredConstructor().newInstance();
			into(s, d);
			return d;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void into(Object s, Object d) {
		try {
			for (Class<?> c = s.getClass(); c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						Object v = f.get(s);
						f.set(d, v instanceof DateTime ? copy(v) : v);
					}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- value checks ----

	static boolean in(int v, int lo, int hi) {
		return v >= lo && v <= hi;
	}

	private static long ipv(String s) {
		String[] p = s == null ? new String[0] : s.trim().split("\\.", -1);
		if (p.length != 4)
			return -1;
		long v = 0;
		for (String x : p) {
			if (!x.matches("\\d{1,3}") || Integer.parseInt(x) > 255)
				return -1;
			v = v << 8 | Integer.parseInt(x);
		}
		return v;
	}

	static boolean ip(String s) {
		return ipv(s) > 0;
	}

	static boolean optIp(String s) {
		return s == null || s.trim().length() == 0 || ip(s);
	}

	/** A host address with a contiguous netmask and a gateway in the same subnet. */
	static boolean host(String ip, String mask, String gw) {
		long a = ipv(ip), m = ipv(mask), g = ipv(gw), h = ~m & 0xffffffffL;
		return a > 0 && m > 0 && g > 0 && ((h + 1) & h) == 0 && (a & m) == (g & m) && a != g
				&& (a & h) != 0 && (a & h) != h;
	}

	static boolean mail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** Wi-Fi key for enctype 1 none, 2 WEP, 3..6 WPA/WPA2. */
	static boolean key(int enc, String k) {
		int n = k == null ? -1 : k.length();
		return enc == 1 || enc == 2 && (n == 5 || n == 10 || n == 13 || n == 26) || in(enc, 3, 6) && in(n, 8, 63);
	}

	static boolean date(DateTime d) {
		return dayTime(d) && in(d.year, 1970, 2037) && in(d.mon, 1, 12) && in(d.day, 1, 31) && in(d.sec, 0, 59);
	}

	static boolean dayTime(DateTime d) {
		return d != null && in(d.hour, 0, 23) && in(d.min, 0, 59);
	}

	/** Frame size for videoQuality 0 (lowest) .. 4 (highest), or 101 (auto). */
	static int[] size(int q) {
		int[][] s = {{160, 90}, {240, 136}, {320, 180}, {480, 270}, {640, 360}};
		return q == 101 ? s[2] : in(q, 0, 4) ? s[q] : null;
	}

	static JNI.WifiAp[] aps(Cam c) {
		String[] names = {"HomeNet", "Office", "Guest", "Workshop"};
		int[] enc = {6, 4, 1, 2};
		JNI.WifiAp[] out = new JNI.WifiAp[names.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = new JNI.WifiAp();
			out[i].essid = names[i];
			out[i].encType = enc[i];
			out[i].quality = 92 - 25 * i - Math.abs(c.sn.hashCode() % 7);
		}
		return out;
	}

	static int playFile(String path, ColorArray cb) {
		FileSrc s;
		try {
			s = new FileSrc(path);
		} catch (IOException | RuntimeException e) {
			return -1;
		}
		synchronized (L) {
			Player p = new Player(null, s, null, cb, s.w, s.h, s.dur, 0, ++lastFile);
			files.put(p.handle, p);
			start(p, "play-file");
			return p.handle;
		}
	}

	private static void start(Runnable r, String name) {
		Thread t = new Thread(r, "cam-sdk-" + name);
		t.setDaemon(true);
		t.start();
	}

	private static int sec(long ms) {
		return (int) (ms / 1000);
	}

	// ---- pictures ----

	static final class View {
		double pan, tilt, zoom;
		int rot, scene;
		VideoColor color;
	}

	/**
	 * Test picture as RGB565, one pixel per int: coloured tiles around a white target at the home
	 * position, moved by pan/tilt, scaled by zoom, mirrored by rotation, tinted by colour and scene,
	 * with a time bar running across.
	 */
	static void render(int[] px, int w, int h, View v, long t) {
		int[] col = new int[18];
		for (int i = 0; i < 8; i++) {
			col[i] = tint(PALETTE[i], v);
			col[i + 8] = tint(PALETTE[i] >> 1 & 0x7F7F7F, v);
		}
		col[16] = tint(0xFFFFFF, v);
		col[17] = tint(0x101010, v);
		double s = (1 + v.zoom / 4) * w / 320.0;
		int bar = (int) (t / 25 % w);
		for (int y = 0; y < h; y++) {
			int sy = (v.rot & 2) != 0 ? h - 1 - y : y;
			double wy = (sy - h / 2.0) / s + v.tilt;
			for (int x = 0; x < w; x++) {
				int sx = (v.rot & 1) != 0 ? w - 1 - x : x;
				double wx = (sx - w / 2.0) / s + v.pan;
				int c;
				if (x == bar && y < h / 10)
					c = 17;
				else if (wx * wx + wy * wy < 144)
					c = 16;
				else {
					int cx = (int) Math.floor(wx / 40), cy = (int) Math.floor(wy / 40);
					c = (cx * 3 + cy * 5 & 7) + ((cx + cy & 1) << 3);
				}
				px[y * w + x] = col[c];
			}
		}
	}

	private static int tint(int rgb, View v) {
		VideoColor vc = v.color;
		double r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255, k = (vc.hue - 50) / 50.0, a = Math.abs(k);
		double[] c = k >= 0 ? new double[]{r * (1 - a) + b * a, g * (1 - a) + r * a, b * (1 - a) + g * a}
				: new double[]{r * (1 - a) + g * a, g * (1 - a) + b * a, b * (1 - a) + r * a};
		double gray = 0.3 * c[0] + 0.59 * c[1] + 0.11 * c[2];
		int out = 0;
		for (int i = 0; i < 3; i++) {
			double x = gray + (c[i] - gray) * vc.saturation / 50.0;
			x = 128 + (x - 128) * vc.contrast / 50.0 + (vc.brightness - 50) * 2.55;
			x += v.scene == 0 ? 0 : (i == 0 ? 12 : i == 2 ? -12 : 0) * (v.scene == 1 ? 1 : -1);
			int n = (int) Math.max(0, Math.min(255, x));
			out = out << 8 | n;
		}
		return (out >> 19 & 31) << 11 | (out >> 10 & 63) << 5 | (out >> 3 & 31);
	}

	/** Two RGB565 pixels per int, the even pixel in the low half (the byte order the app copies). */
	private static void pack(int[] px, int[] buf) {
		for (int i = 0; i < px.length && i >> 1 < buf.length; i += 2)
			buf[i >> 1] = px[i] & 0xFFFF | (i + 1 < px.length ? px[i + 1] << 16 : 0);
	}

	// ---- a simulated camera ----

	static final class Cam {
		final String sn, name, mac;
		final boolean lan, online, card;
		final int port;
		String pwd;
		final Map<Class<?>, Object> st = new HashMap<Class<?>, Object>();
		int freq, rotation, scene;
		long clock;
		List<JNI.SDCardRecordPlan> plans;
		final List<SDCardRecord> recs = new ArrayList<SDCardRecord>();
		double pan, tilt, zoom;
		int dx, dy, dz;
		long at = System.currentTimeMillis();

		/** sn | name | password | ip | netmask | gateway | mac | port | lan | online | sdcard */
		Cam(String[] f) {
			sn = f[0];
			name = f[1];
			mac = f[6];
			port = Integer.parseInt(f[7]);
			lan = "1".equals(f[8]);
			online = "1".equals(f[9]);
			card = "1".equals(f[10]);
			JNI.NetInfo n = new JNI.NetInfo();
			n.setIp(f[3]); n.setNetmask(f[4]); n.setGateway(f[5]); n.setMainDns(f[5]); n.setSecondDns("");
			n.setIpType(1); n.setDnsType(1); n.setPort(port);
			st.put(JNI.NetInfo.class, n);
			defaults();
			pwd = f[2];
			if (card) {
				long now = System.currentTimeMillis() / 60000 * 60000, h = Math.abs(sn.hashCode());
				for (int i = 0; i < 84; i++) {
					SDCardRecord r = new SDCardRecord();
					r.id = i + 1;
					r.recordType = i < 64 ? JNI.RECORD_TYPE_NORMAL : JNI.RECORD_TYPE_EVENT;
					r.from = DateTime.getDateTime(i < 64 ? now - (i + 1) * 3600000L : now - (i - 63) * 11400000L - 900000);
					r.timeLen = i < 64 ? 600 + (int) ((h + i * 53) % 600) : 10 + (int) ((h + i * 7) % 50);
					recs.add(r);
				}
			}
		}

		/** Factory settings; addressing and card content stay. */
		void defaults() {
			JNI.NetInfo net = net();
			st.clear();
			st.put(JNI.NetInfo.class, net);
			pwd = "admin";
			freq = rotation = scene = 0;
			clock = 0;
			plans = new ArrayList<JNI.SDCardRecordPlan>();
			pan = tilt = zoom = dx = dy = dz = 0;
			JNI.MailInfo m = new JNI.MailInfo();
			m.setReceiverAddr(""); m.setSendAddr(""); m.setServerAddr(""); m.setUsername(""); m.setPassword("");
			m.setPort(25);
			JNI.TimeInfo t = new JNI.TimeInfo();
			t.setTimeMode(1); t.setSetTime(new DateTime()); t.setTimeServer("pool.ntp.org"); t.setInterval(2);
			JNI.SoundInfo so = new JNI.SoundInfo();
			so.setSensitivity(3);
			JNI.IOInfo io = new JNI.IOInfo();
			io.setPutTime(10);
			JNI.CoverInfo co = new JNI.CoverInfo();
			co.setSensitivity(3);
			JNI.CaptureInfo ca = new JNI.CaptureInfo();
			ca.setInterval(5);
			JNI.VideoInfo vi = new JNI.VideoInfo();
			vi.setPackTime(5);
			VideoColor vc = new VideoColor();
			vc.brightness = vc.contrast = vc.saturation = vc.hue = 50;
			JNI.WifiCfg w = new JNI.WifiCfg();
			w.essid = "HomeNet"; w.encType = 6; w.password = "homenet123";
			for (Object o : new Object[]{m, t, new JNI.MotionInfo(), so, io, co, ca, vi, vc, new JNI.CloudAlarmInfo(), w})
				st.put(o.getClass(), o);
		}

		@SuppressWarnings("unchecked")
		<T> T get(Class<T> c) {
			return (T) st.get(c);
		}

		JNI.NetInfo net() {
			return get(JNI.NetInfo.class);
		}

		JNI.Device device() {
			JNI.NetInfo n = net();
			JNI.Device d = new JNI.Device();
			d.ip = n.getIp(); d.netmask = n.getNetmask(); d.gw = n.getGateway(); d.mdns = n.getMainDns();
			d.sdns = n.getSecondDns(); d.dhcpen = n.getIpType(); d.port = n.getPort();
			d.mac = mac; d.sn = sn; d.name = name; d.version = "V3.2.1";
			d.dDomainname = d.ddnsuser = d.ddnsp = d.ddn = "";
			d.dChanneName = "CH1"; d.dChanneNum = "1"; d.dUdpPort = "8600";
			return d;
		}

		JNI.BaseInfo baseInfo() {
			JNI.BaseInfo b = new JNI.BaseInfo();
			b.sSn = sn; b.mac = mac; b.name = name; b.version = "V3.2.1"; b.mainuser = "admin";
			b.daID = "DA" + sn; b.versionApi = "2.1"; b.chnum = 1;
			int used = 0;
			for (SDCardRecord r : recs)
				used += r.timeLen / 16;
			b.AllSize = card ? 7580 : 0;
			b.FreeSize = card ? b.AllSize - used : 0;
			return b;
		}

		private void advance() {
			long now = System.currentTimeMillis();
			double s = (now - at) / 1000.0;
			pan = Math.max(-1000, Math.min(1000, pan + dx * 80 * s));
			tilt = Math.max(-600, Math.min(600, tilt + dy * 80 * s));
			zoom = Math.max(0, Math.min(12, zoom + dz * 4 * s));
			at = now;
		}

		/** 100 stop, 101 up, 103 down, 105 left, 107 right, 125 zoom in, 127 zoom out; moves until stop. */
		boolean ptz(int cmd) {
			advance();
			switch (cmd) {
				case 100: dx = dy = dz = 0; return true;
				case 101: dy = -1; return true;
				case 103: dy = 1; return true;
				case 105: dx = -1; return true;
				case 107: dx = 1; return true;
				case 125: dz = 1; return true;
				case 127: dz = -1; return true;
				default: return false;
			}
		}

		View view() {
			advance();
			View v = new View();
			v.pan = pan; v.tilt = tilt; v.zoom = zoom; v.rot = rotation; v.scene = scene;
			v.color = copy(get(VideoColor.class));
			return v;
		}
	}

	// ---- a connection and its streams ----

	static final class Conn {
		final int id;
		final Cam cam;
		Live live;
		Audio audio;
		volatile Rec rec;
		Player sd;
		volatile int talkLevel = -1;

		Conn(int id, Cam cam) {
			this.id = id;
			this.cam = cam;
		}

		void startLive(ColorArray cb, int w, int h) {
			synchronized (L) {
				stopLive();
				live = new Live(this, cb, w, h);
				start(live, "live-" + id);
			}
		}

		void stopLive() {
			synchronized (L) {
				stopAudio();
				if (live != null)
					live.halt();
				live = null;
			}
		}

		/** Audio goes to the ColorArray of the running live video. */
		boolean startAudio() {
			synchronized (L) {
				if (live == null)
					return false;
				stopAudio();
				audio = new Audio(live);
				start(audio, "audio-" + id);
				return true;
			}
		}

		void stopAudio() {
			synchronized (L) {
				if (audio != null)
					audio.halt();
				audio = null;
			}
		}

		boolean startRecord(String path, String name) {
			synchronized (L) {
				if (live == null)
					return false;
				stopRecord();
				try {
					rec = new Rec(path, name, live.w, live.h);
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		}

		void stopRecord() {
			synchronized (L) {
				if (rec != null)
					rec.close();
				rec = null;
			}
		}

		void playRecord(SDCardRecord r, ColorArray cb) {
			synchronized (L) {
				stopRecordPlay();
				sd = new Player(cam, null, r, cb, 320, 180, r.timeLen * 1000L, 300, 0);
				start(sd, "sd-" + id);
			}
		}

		void stopRecordPlay() {
			synchronized (L) {
				if (sd != null)
					sd.stop();
				sd = null;
			}
		}

		void close() {
			synchronized (L) {
				stopLive();
				stopRecord();
				stopRecordPlay();
			}
		}

		/** JPEG of the current picture, at the live size (320x180 without live video). */
		boolean snapshot(String path) {
			View v;
			int w = 320, h = 180;
			synchronized (L) {
				if (live != null) {
					w = live.w;
					h = live.h;
				}
				v = cam.view();
			}
			int[] px = new int[w * h];
			render(px, w, h, v, System.currentTimeMillis());
			for (int i = 0; i < px.length; i++) {
				int p = px[i];
				px[i] = 0xFF000000 | (p >> 11 & 31) * 255 / 31 << 16 | (p >> 5 & 63) * 255 / 63 << 8 | (p & 31) * 255 / 31;
			}
			File f = new File(path);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			Bitmap bm = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
			try (FileOutputStream o = new FileOutputStream(f)) {
				return bm.compress(Bitmap.CompressFormat.JPEG, 85, o);
			} catch (IOException e) {
				return false;
			} finally {
				bm.recycle();
			}
		}
	}

	/** Live video: dimensionChanged once, then a frame every 100 ms, also appended to a recording. */
	static final class Live implements Runnable {
		final Object lock = new Object();
		final Conn c;
		final ColorArray cb;
		final int w, h;
		volatile boolean on = true;

		Live(Conn c, ColorArray cb, int w, int h) {
			this.c = c;
			this.cb = cb;
			this.w = w;
			this.h = h;
		}

		public void run() {
			int[] px = new int[w * h];
			try {
				synchronized (lock) {
					if (!on)
						return;
					cb.dimensionChanged(w, h);
				}
				while (on) {
					View v;
					synchronized (L) {
						v = c.cam.view();
					}
					render(px, w, h, v, System.currentTimeMillis());
					synchronized (lock) {
						if (!on)
							break;
						int[] buf = cb.getColorBuffer();
						if (buf != null) {
							pack(px, buf);
							cb.frameReady();
						}
					}
					Rec r = c.rec;
					if (r != null)
						r.frame(px);
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// ends the stream
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		void halt() {
			synchronized (lock) {
				on = false;
			}
		}
	}

	/** Live audio: a 440 Hz tone, 16-bit mono 8 kHz PCM, 100 ms per audioReady. */
	static final class Audio implements Runnable {
		final Live l;
		volatile boolean on = true;

		Audio(Live l) {
			this.l = l;
		}

		public void run() {
			try {
				byte[] pcm;
				synchronized (l.lock) {
					pcm = on && l.on ? l.cb.allocateAudioBuffer() : null;
				}
				if (pcm == null)
					return;
				int len = Math.min(1600, pcm.length) & ~1;
				for (long n = 0; on && l.on; Thread.sleep(100)) {
					synchronized (l.lock) {
						if (!on || !l.on)
							break;
						for (int i = 0; i < len; i += 2, n++) {
							short s = (short) (3000 * Math.sin(2 * Math.PI * 440 * n / 8000));
							pcm[i] = (byte) s;
							pcm[i + 1] = (byte) (s >> 8);
						}
						l.cb.audioReady(len);
					}
				}
			} catch (InterruptedException e) {
				// ends the stream
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		void halt() {
			synchronized (l.lock) {
				on = false;
			}
		}
	}

	/**
	 * Local recording: a 124-byte header (magic, width and height at 8 and 12, camera name at 48,
	 * start and end seconds little-endian at 116 and 120), then per frame: milliseconds since the
	 * start, length, and the deflated RGB565 pixels (little-endian). The end time follows each frame.
	 */
	static final class Rec {
		final RandomAccessFile f;
		final long t0 = System.currentTimeMillis();
		final Deflater z = new Deflater(1);
		boolean closed;

		Rec(String path, String name, int w, int h) throws IOException {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			f = new RandomAccessFile(file, "rw");
			f.setLength(0);
			ByteBuffer b = ByteBuffer.allocate(124).order(ByteOrder.LITTLE_ENDIAN);
			b.put(MAGIC).putInt(8, w).putInt(12, h).putInt(116, sec(t0)).putInt(120, sec(t0));
			byte[] nm = name.getBytes(StandardCharsets.UTF_8);
			b.position(48);
			b.put(nm, 0, Math.min(32, nm.length));
			f.write(b.array());
		}

		synchronized void frame(int[] px) {
			if (closed)
				return;
			byte[] raw = new byte[px.length * 2];
			for (int i = 0; i < px.length; i++) {
				raw[2 * i] = (byte) px[i];
				raw[2 * i + 1] = (byte) (px[i] >> 8);
			}
			z.reset();
			z.setInput(raw);
			z.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!z.finished())
				out.write(buf, 0, z.deflate(buf));
			try {
				f.seek(f.length());
				f.writeInt(Integer.reverseBytes((int) (System.currentTimeMillis() - t0)));
				f.writeInt(Integer.reverseBytes(out.size()));
				f.write(out.toByteArray());
				end();
			} catch (IOException e) {
				close();
			}
		}

		private void end() throws IOException {
			f.seek(120);
			f.writeInt(Integer.reverseBytes(sec(System.currentTimeMillis())));
		}

		synchronized void close() {
			if (closed)
				return;
			closed = true;
			try {
				end();
				f.close();
			} catch (IOException e) {
				// the file stays as far as it was written
			}
			z.end();
		}
	}

	/** Reads a recording made by Rec; the length is the header's end - start (or the last frame). */
	static final class FileSrc {
		final RandomAccessFile f;
		final int w, h;
		final long dur;
		final List<long[]> idx = new ArrayList<long[]>();
		int cur = -1;

		FileSrc(String path) throws IOException {
			f = new RandomAccessFile(path, "r");
			try {
				byte[] hd = new byte[124];
				f.readFully(hd);
				ByteBuffer b = ByteBuffer.wrap(hd).order(ByteOrder.LITTLE_ENDIAN);
				w = b.getInt(8);
				h = b.getInt(12);
				if (!ByteBuffer.wrap(hd, 0, 8).equals(ByteBuffer.wrap(MAGIC)) || !in(w, 1, 4096) || !in(h, 1, 4096))
					throw new IOException("not a recording");
				long p = 124, len = f.length(), last = 0;
				while (p + 8 <= len) {
					f.seek(p);
					long ms = Integer.reverseBytes(f.readInt()), n = Integer.reverseBytes(f.readInt());
					if (n < 0 || p + 8 + n > len)
						break;
					idx.add(new long[]{ms, p + 8, n});
					last = ms;
					p += 8 + n;
				}
				dur = Math.max(Math.max(0, b.getInt(120) - b.getInt(116)) * 1000L, last);
			} catch (IOException | RuntimeException e) {
				f.close();
				throw e;
			}
		}

		/** The last frame at or before pos (ms). */
		void frame(long pos, int[] px) throws IOException {
			int i = 0;
			while (i + 1 < idx.size() && idx.get(i + 1)[0] <= pos)
				i++;
			if (i == cur || idx.isEmpty())
				return;
			long[] e = idx.get(i);
			byte[] z = new byte[(int) e[2]], raw = new byte[px.length * 2];
			f.seek(e[1]);
			f.readFully(z);
			Inflater inf = new Inflater();
			inf.setInput(z);
			try {
				inf.inflate(raw);
			} catch (java.util.zip.DataFormatException x) {
				throw new IOException(x);
			} finally {
				inf.end();
			}
			for (int j = 0; j < px.length; j++)
				px[j] = raw[2 * j] & 0xFF | (raw[2 * j + 1] & 0xFF) << 8;
			cur = i;
		}

		void close() {
			try {
				f.close();
			} catch (IOException e) {
				// nothing to release
			}
		}
	}

	/**
	 * Playback of a local file or an SD-card record: dimensionChanged after delay ms, then every
	 * 100 ms a frame and onProgress(thousandth, ms) while playing (once more after a seek while
	 * paused); at the end a last progress at the full length, and it stops by itself.
	 */
	static final class Player implements Runnable {
		final Object lock = new Object();
		final Cam cam;
		final FileSrc file;
		final SDCardRecord rec;
		final ColorArray cb;
		final int w, h, handle;
		final long dur, delay;
		long pos;
		double rate = 1;
		boolean paused, redraw, on = true;

		Player(Cam cam, FileSrc file, SDCardRecord rec, ColorArray cb, int w, int h, long dur, long delay, int handle) {
			this.cam = cam; this.file = file; this.rec = rec; this.cb = cb; this.w = w; this.h = h;
			this.dur = dur; this.delay = delay; this.handle = handle;
		}

		public void run() {
			int[] px = new int[w * h];
			try {
				Thread.sleep(delay);
				synchronized (lock) {
					if (!on)
						return;
					cb.dimensionChanged(w, h);
				}
				for (long last = System.currentTimeMillis(); ; Thread.sleep(100)) {
					View v = null;
					if (cam != null)
						synchronized (L) {
							v = cam.view();
						}
					synchronized (lock) {
						if (!on)
							break;
						long now = System.currentTimeMillis();
						if (!paused)
							pos = Math.min(dur, pos + (long) ((now - last) * rate));
						last = now;
						if (paused && !redraw)
							continue;
						redraw = false;
						if (file != null)
							file.frame(pos, px);
						else
							render(px, w, h, v, rec.from.millis() + pos);
						int[] buf = cb.getColorBuffer();
						if (buf != null) {
							pack(px, buf);
							cb.frameReady();
						}
						cb.onProgress(dur == 0 ? 1000 : (int) (pos * 1000 / dur), (int) pos);
						if (!paused && pos >= dur)
							on = false;
					}
				}
			} catch (InterruptedException e) {
				// ends the playback
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			} finally {
				if (file != null)
					file.close();
				synchronized (L) {
					if (handle != 0 && files.get(handle) == this)
						files.remove(handle);
				}
			}
		}

		void seek(long ms, boolean pause) {
			synchronized (lock) {
				pos = Math.max(0, Math.min(dur, ms));
				paused |= pause;
				redraw = true;
			}
		}

		void pause(boolean p) {
			synchronized (lock) {
				paused = p;
			}
		}

		void rate(double r) {
			synchronized (lock) {
				rate = r;
			}
		}

		void stop() {
			synchronized (lock) {
				on = false;
			}
		}
	}
}
