/*
 * Keeps one shared registry of Camera objects keyed by serial number and sends each per-camera
 * operation through it. init and uninit start and stop the native JNI layer behind a flag, so
 * repeated calls do not run it twice, and both empty the registry. autoAddCamera fills the
 * registry from LAN discovery, merged with the platform's camera list unless the login is local.
 * Most get and set methods follow one pattern: up to two rounds of connectDevice and then the
 * camera call, dropping the link after a failed call so the next round reconnects. Connect
 * progress reaches listeners through broadcasts sent by sendBroadCast.
 */
package com.velravik.ipcpad;

import android.content.Intent;

import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.utils.LogUtil;
import com.velravik.ipcpad.utils.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import spider.szc.ColorArray;
import spider.szc.JNI;

public class ConnectManager {
	private static final String TAG = ConnectManager.class.getSimpleName();

	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance returns this
	 * one object.
	 */
	private static ConnectManager manager = new ConnectManager();

	/**
	 * Keyed by camera serial. Insertion order is kept, so getAllCamera lists cameras in the order
	 * they were first added. Putting an existing serial again replaces the camera but keeps its
	 * original position.
	 */
	private LinkedHashMap<String, Camera> cameraMap;
	/**
	 * True between init and uninit; keeps JNI.init and JNI.uninit from running twice in a row.
	 */
	private boolean init;

	private ConnectManager() {
		cameraMap = new LinkedHashMap<String, Camera>();
		init = false;
	}

	public static ConnectManager getInstance() {
		return manager;
	}

	/**
	 * Clears the registry on every call, even when the native layer is already up, so cameras must
	 * be added again after each init. The service string reaches JNI.init only on the first call
	 * after construction or after uninit; later calls ignore it.
	 */
	public void init(String service) {
		cameraMap.clear();
		if (!init) {
			LogUtil.d(TAG, "JNI Init");
			JNI.init(service, "");
		}
		init = true;
	}

	/**
	 * Empties the registry on every call but calls JNI.uninit only after a matching init, so
	 * uninit without init just clears.
	 */
	public void uninit() {
		cameraMap.clear();
		if (init) {
			LogUtil.d(TAG, "JNI UnInit");
			JNI.uninit();
		}
		init = false;
	}

	/**
	 * A camera with a serial already present replaces the earlier entry; camera must be non-null
	 * because getSn is called on it.
	 */
	public void addCamera(Camera camera) {
		cameraMap.put(camera.getSn(), camera);
	}

	/**
	 * Adds in list order, so with duplicate serials the last camera in the list wins.
	 */
	public void addCamera(List<Camera> cameraList) {
		for (Camera camera : cameraList) {
			addCamera(camera);
		}
	}

	/**
	 * Entries already in the registry are kept, and cameras found now replace entries with the
	 * same serial. Example with a platform login: LAN finds A and B, the platform returns B and C;
	 * B is stored with LAN address data and ONLINE_TYPE_PLATFORM_NATIVE, C as a P2P platform-only
	 * camera, and A is not added because only the platform list is walked.
	 */
	public boolean autoAddCamera() {
		List<Camera> lanCameraList = Camera.getLanDevice();
		// Indexes LAN results by serial so each platform camera is matched with one lookup. A null
		// discovery result leaves the index empty; duplicate serials keep the last camera.
		Map<String, Camera> lanMap = new HashMap<String, Camera>();
		if (lanCameraList != null) {
			for (Camera camera : lanCameraList) {
				lanMap.put(camera.getSn(), camera);
			}
		}

		App app = App.getInstance();
		if (!app.isLocalLogin()) {
			List<Camera> remoteCameraList = NetUtil.getPlatformCamera(app
					.getLoginName());
			for (Camera camera : remoteCameraList) {
				if (lanMap.containsKey(camera.getSn())) {
					// Camera is reachable both on the LAN and via the platform
					Camera lanCamera = lanMap.get(camera.getSn());
					// The platform object is the one stored, and it takes the LAN record's
					// addressing, network, DNS, version and channel fields below; fields not
					// copied keep their platform values.
					camera.setHost(lanCamera.getHost());
					camera.setPort(lanCamera.getPort());
					camera.setConnectType(lanCamera.getConnectType());
					camera.setOnlineType(Constant.ONLINE_TYPE_PLATFORM_NATIVE);
					camera.setService(lanCamera.getService());
					camera.setSn(lanCamera.getSn());
					camera.setMac(lanCamera.getMac());
					camera.setNetMask(lanCamera.getNetMask());
					camera.setMainDns(lanCamera.getMainDns());
					camera.setSeconDns(lanCamera.getSeconDns());
					camera.setDomainName(lanCamera.getDomainName());
					camera.setDdnsuser(lanCamera.getDdnsuser());
					camera.setDdnsp(lanCamera.getDdnsp());
					camera.setDdn(lanCamera.getDdn());
					camera.setGw(lanCamera.getGw());
					camera.setVersion(lanCamera.getVersion());
					camera.setDhcp(lanCamera.getDhcp());
					camera.setChanneName(lanCamera.getChanneName());
					camera.setChanneNum(lanCamera.getChanneNum());
					camera.setUdpPort(lanCamera.getUdpPort());
				} else {
					// Platform-only camera gets CONNECT_TYPE_P2P and ONLINE_TYPE_PLATFORM, where one
					// also found on the LAN gets ONLINE_TYPE_PLATFORM_NATIVE.
					camera.setConnectType(Constant.CONNECT_TYPE_P2P);
					camera.setOnlineType(Constant.ONLINE_TYPE_PLATFORM);
				}
				// Matched cameras carry the same serial as their LAN record, so the key is the
				// same either way.
				cameraMap.put(camera.getSn(), camera);
			}
		} else {
			// Local login adds every LAN camera and forces its dev type to DEV_TYPE_IPC and dev num
			// to 1.
			cameraMap.putAll(lanMap);
			// Walks the whole registry, not just the LAN cameras, so cameras present before this
			// call also get DEV_TYPE_IPC and dev num 1.
			for (Map.Entry<String, Camera> entry : cameraMap.entrySet()) {
				Camera camera = entry.getValue();
				camera.setDevType(Constant.DEV_TYPE_IPC);
				camera.setDevNum(1);
			}
		}
		// Counts the whole registry, so a registry filled earlier makes this true even when
		// nothing new was found.
		if (cameraMap.size() <= 0)
			return false;
		else
			return true;
	}

	/**
	 * Returns the removed camera, or null for an unregistered serial; the camera is not
	 * disconnected here.
	 */
	public Camera deleteCamera(String sn) {
		return cameraMap.remove(sn);
	}

	/**
	 * Only drops the references; no camera is disconnected.
	 */
	public void clearCamera() {
		cameraMap.clear();
	}

	public Camera getCamera(String sn) {
		return cameraMap.get(sn);
	}

	/**
	 * Builds a new list in registry order, so changing the list leaves the registry alone, though
	 * the Camera objects are shared.
	 */
	public List<Camera> getAllCamera() {
		List<Camera> list = new ArrayList<Camera>();
		for (String sn : cameraMap.keySet()) {
			list.add(cameraMap.get(sn));
		}
		return list;
	}

	/**
	 * Returns true only when the camera ends up connected. Unlike connectDevice it sends no
	 * broadcast, and it takes a snapshot after it connects; an already-connected camera returns
	 * true with no snapshot. Unknown serials return false.
	 */
	public boolean tryToConnectDevice(String sn) {
		boolean result = false;

		Camera camera = cameraMap.get(sn);
		if (camera != null) {

			if (camera.isConnected()) {
				result = true;
			} else {
				// Lets the camera choose its connect type first, because the network checks below
				// read it.
				camera.setConnectType();

				// With the network down and CONNECT_TYPE_LOCAL, no connect is tried. After a 1.5 s
				// pause the camera is marked not connecting with status CONNECT_NET_ERROR.
				if (!camera.isNetworkOK()
						&& camera.getConnectType() == Constant.CONNECT_TYPE_LOCAL) {

					// Blocks the calling thread for 1.5 s. An interrupt is only printed, so the
					// status below is set either way.
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					camera.setConnecting(false);
					camera.setConnect(Constant.CONNECT_NET_ERROR);

				} else {
					camera.connect();

					// After a CONNECT_TYPE_P2P connect with the network down, a status below
					// CONNECT_NORMAL other than CONNECT_PASSWORD_ERROR ends the pass with
					// CONNECT_NET_ERROR and no further connect. CONNECT_PASSWORD_ERROR, or
					// CONNECT_NORMAL and above, falls through to the checks below.
					if (!camera.isNetworkOK()
							&& camera.getConnectType() == Constant.CONNECT_TYPE_P2P
							&& camera.getConnect() < Constant.CONNECT_NORMAL
							&& camera.getConnect() != Constant.CONNECT_PASSWORD_ERROR) {

						camera.setConnecting(false);
						camera.setConnect(Constant.CONNECT_NET_ERROR);

					} else {

						// Connected on the first try: take a snapshot and report success without
						// the second attempt.
						if (camera.isConnected()) {
							camera.getSnapshot();
							result = true;
						} else {

							// Fall back to relay connection for platform logins
							if (!App.getInstance().isLocalLogin())
								camera.setConnectType(Constant.CONNECT_TYPE_RELAY);

							// Second and last attempt. For a local login it reuses the connect
							// type chosen before the first attempt.
							camera.connect();

							if (camera.isConnected()) {
								camera.getSnapshot();
								result = true;
							}
						}

					}

				}

			}

		}
		return result;
	}

	/**
	 * Makes at most two connect attempts and returns whether the camera ends up connected.
	 * CONNECT_STATUS_CONNECTING is broadcast only when a connection has to be made, before the
	 * attempts and whatever their outcome.
	 */
	public boolean connectDevice(String sn) {
		boolean result = false;

		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			if (!camera.isConnected()) {
				sendBroadCast(sn, Constant.CONNECT_STATUS_CONNECTING);

				// MAX_CONNECT_TIMES bounds the loop. The relay override applies only when i is 1,
				// so any later attempts would go back to setConnectType's choice.
				for (int i = 0; i < Constant.MAX_CONNECT_TIMES; i++) {
					// setConnectType() runs before each attempt. On the second attempt a platform
					// login then overrides it with CONNECT_TYPE_RELAY, so the first try always uses
					// what setConnectType() chose.
					camera.setConnectType();

					if (i == 1 && !App.getInstance().isLocalLogin())
						camera.setConnectType(Constant.CONNECT_TYPE_RELAY);

					camera.connect();

					// Stops at the first success. If every attempt fails the result stays false
					// and no further broadcast is sent.
					if (camera.isConnected()) {
						result = true;
						break;
					}
				}
			} else {
				// Already connected: no broadcast and no connect attempt.
				result = true;
			}
		}
		return result;
	}

	/**
	 * Unknown serials are ignored.
	 */
	public void destroyConnect(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			camera.disConnect();
		}
	}

	/**
	 * Up to two rounds, each with up to two connect attempts, so as many as four connect calls.
	 * CONNECT_STATUS_LOADING is broadcast once connected. If video fails to start,
	 * CONNECT_STATUS_CONNECTING is sent and the link dropped so the next round reconnects from
	 * scratch.
	 */
	public boolean startLiveVideo(String sn, ColorArray colorArray) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			// A round whose connectDevice fails calls no disConnect and simply goes on to the next
			// round. Example: round 0 connects but video fails, and round 1 reconnects and starts
			// video. If disConnect leaves the camera disconnected, listeners then see CONNECTING,
			// LOADING, CONNECTING, CONNECTING, LOADING.
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					sendBroadCast(sn, Constant.CONNECT_STATUS_LOADING);
					if (camera.startCameraVideo(colorArray)) {
						result = true;
						break;
					} else {
						sendBroadCast(sn, Constant.CONNECT_STATUS_CONNECTING);
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Stops video only on a registered camera; it does not connect first.
	 */
	public void stopLiveVideo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			camera.stopCameraVideo();
		}
	}

	/**
	 * The record and audio methods from here through stopSendAudio forward to a registered camera
	 * without connecting first. They return false, or -1 for sendAudio, when the serial is
	 * unknown.
	 */
	public boolean startRecord(String sn, String path) {
		Camera camera = cameraMap.get(sn);
		return camera != null ? camera.startRecord(path) : false;
	}

	public void stopRecord(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			camera.stopRecord();
		}
	}

	public boolean startAudio(String sn) {
		Camera camera = cameraMap.get(sn);
		return camera != null ? camera.startAudio() : false;
	}

	public void stopAudio(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			camera.stopAudio();
		}
	}

	/**
	 * Otherwise passes the camera's own return value through unchanged.
	 */
	public int sendAudio(String sn, byte[] in_buf, int in_len, int fmt) {
		Camera camera = cameraMap.get(sn);
		return camera != null ? camera.sendAudio(in_buf, in_len, fmt) : -1;
	}

	public void stopSendAudio(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			camera.stopSendAudio();
		}
	}

	/**
	 * Getter pattern: a null list counts as a failed round and drops the link so the second round
	 * reconnects. Returns null when both rounds fail or the serial is unknown.
	 */
	public JNI.WifiAp[] getWifiAp(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.WifiAp[] result = camera.getWifiList();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	/**
	 * Same two-round pattern as getWifiAp; the null left in result is returned when neither round
	 * gets a value.
	 */
	public JNI.WifiCfg getWifiState(String sn) {
		JNI.WifiCfg result = null;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					result = camera.getWifiState();
					if (result != null) {
						return result;
					}
					camera.disConnect();
				}
			}
		}
		return result;
	}

	/**
	 * Setter pattern: false from the camera drops the link and gives one more round; true ends the
	 * loop. False is also returned for an unknown serial or when neither round connects.
	 */
	public boolean setWifiState(String sn, JNI.WifiCfg cfg) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setWifiState(cfg)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Retried like the other setters, so the camera's changePassword can be called twice when the
	 * first call returns false.
	 */
	public boolean changePassword(String sn, String password) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.changePassword(password)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only FREQUENCY_50HZ or FREQUENCY_60HZ counts as a valid reading. Any other value is treated
	 * as a failed round, and FREQUENCY_ERROR is returned when no round yields one.
	 */
	public int getFrequency(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					int result = camera.getFrequency();
					if (result == Constant.FREQUENCY_50HZ
							|| result == Constant.FREQUENCY_60HZ)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return Constant.FREQUENCY_ERROR;
	}

	/**
	 * Same setter pattern; the frequency value is passed to the camera unchanged.
	 */
	public boolean setFrequency(String sn, int frequency) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setFrequency(frequency)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same getter pattern as getWifiAp, as are the other Info getters down to getVideoInfo.
	 */
	public JNI.NetInfo getNetInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.NetInfo result = camera.getNetInfo();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	/**
	 * Same setter pattern as setWifiState, as are the other Info setters down to setVideoInfo.
	 */
	public boolean setNetInfo(String sn, JNI.NetInfo netInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setNetInfo(netInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	public JNI.MailInfo getMailInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.MailInfo result = camera.getMailInfo();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	public boolean setMailInfo(String sn, JNI.MailInfo mailInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setMailInfo(mailInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	public JNI.TimeInfo getTimeInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.TimeInfo result = camera.getTimeInfo();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	public boolean setTimeInfo(String sn, JNI.TimeInfo timeInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setTimeInfo(timeInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	public JNI.BaseInfo getBaseInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.BaseInfo result = camera.getBaseInfo();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	/**
	 * mode is passed through unchanged; a false result drops the link and retries once.
	 */
	public boolean setInitInfo(String sn, int mode) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setInitInfo(mode)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	public JNI.MotionInfo getMotionInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.MotionInfo result = camera.getMotionInfo();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	public boolean setMotionInfo(String sn, JNI.MotionInfo motionInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setMotionInfo(motionInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	public JNI.SoundInfo getSoundInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.SoundInfo result = camera.getSoundInfo();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	public boolean setSoundInfo(String sn, JNI.SoundInfo soundInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setSoundInfo(soundInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	public JNI.IOInfo getIOInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.IOInfo result = camera.getIOInfo();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	public boolean setIOInfo(String sn, JNI.IOInfo ioInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setIOInfo(ioInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	public JNI.CoverInfo getCoverInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.CoverInfo result = camera.getCoverInfo();
					if (result != null)
						return result;
					else
						camera.disConnect();
				}
			}
		}
		return null;
	}

	public boolean setCoverInfo(String sn, JNI.CoverInfo coverInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setCoverInfo(coverInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same getter pattern: a null result drops the link and the second round reconnects.
	 */
	public JNI.CaptureInfo getCaptureInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.CaptureInfo result = camera.getCaptureInfo();
					if (result != null) {
						return result;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same setter pattern: false drops the link and gives one more round.
	 */
	public boolean setCaptureInfo(String sn, JNI.CaptureInfo captureInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setCaptureInfo(captureInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	public JNI.VideoInfo getVideoInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					JNI.VideoInfo result = camera.getVideoInfo();
					if (result != null) {
						return result;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return null;
	}

	public boolean setVideoInfo(String sn, JNI.VideoInfo videoInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					if (camera.setVideoInfo(videoInfo)) {
						result = true;
						break;
					} else {
						camera.disConnect();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the other commands this never connects. The command is dropped when the camera is
	 * unknown or not connected, and nothing is returned to signal that.
	 */
	public void ptzControl(String sn, int cmdCode) {
		Camera camera = cameraMap.get(sn);
		if (camera != null && camera.isConnected()) {
			camera.ptzControl(cmdCode);
		}
	}

	/**
	 * The methods from here through setCloudAlarmInfo use another pattern: the first round that
	 * connects returns the camera's value without checking it, and disConnect runs only after
	 * connectDevice fails. Here 0 comes back for an unknown serial or when both connects fail.
	 */
	public int getOrientation(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.getOrientation();
				} else {
					camera.disConnect();
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the camera's answer from the first connected round; a false answer is not retried.
	 * False also covers an unknown serial and two failed connects.
	 */
	public boolean setOrientation(String sn, int mode) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.setOrientation(mode);
				} else {
					camera.disConnect();
				}
			}
		}
		return result;
	}

	/**
	 * Null for an unknown serial or when neither round connects; otherwise whatever the camera
	 * returns.
	 */
	public JNI.VideoColor getVideoColor(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.getVideoColor();
				} else {
					camera.disConnect();
				}
			}
		}
		return null;
	}

	public boolean setVideoColor(String sn, JNI.VideoColor videoColor) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.setVideoColor(videoColor);
				} else {
					camera.disConnect();
				}
			}
		}
		return result;
	}

	/**
	 * 0 for an unknown serial or when neither round connects.
	 */
	public int getScene(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.getScene();
				} else {
					camera.disConnect();
				}
			}
		}
		return 0;
	}

	public boolean setScene(String sn, int scene) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.setScene(scene);
				} else {
					camera.disConnect();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the camera's result at once after the first successful connect, with no retry on
	 * false.
	 */
	public boolean setApWifi(String sn, JNI.WifiInfo wifiInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {

			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.setApWifi(wifiInfo);
				} else {
					camera.disConnect();
				}
			}
		}
		return result;
	}

	/**
	 * Null for an unknown serial or two failed connects; otherwise the camera's value unchecked.
	 */
	public JNI.CloudAlarmInfo getCloudAlarmInfo(String sn) {
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.getCloudAlarmInfo();
				} else {
					camera.disConnect();
				}
			}
		}
		return null;
	}

	public boolean setCloudAlarmInfo(String sn, JNI.CloudAlarmInfo cloudAlarmInfo) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					return camera.setCloudAlarmInfo(cloudAlarmInfo);
				} else {
					camera.disConnect();
				}
			}
		}
		return result;
	}

	/**
	 * The camera call returns an int code. 0 is success; 17 returns false at once with no further
	 * round; any other code drops the link through destroyConnect so the second round reconnects.
	 * The SD card methods below share this handling.
	 */
	public boolean setFormatSDCard(String sn) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					int errcode = camera.setFormatSDCard();
					if (errcode == 0) {
						result = true;
						break;
					} else if (errcode == 17) {
						return false;
					} else {
						// destroyConnect looks the camera up again by serial and calls disConnect,
						// the same effect as the direct disConnect used elsewhere.
						destroyConnect(sn);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The same request and response objects are handed to the camera in each round.
	 */
	public boolean getSDCardRemoteRecord(String sn,
			JNI.SearchRecordRequest searchRecordRequest,
			JNI.SearchRecordResponse searchRecordResponse) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					int errcode = camera.getSDCardRemoteRecord(
							searchRecordRequest, searchRecordResponse);
					if (errcode == 0) {
						result = true;
						break;
					} else if (errcode == 17) {
						return false;
					} else {
						destroyConnect(sn);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The same recordPlan list is handed to the camera in each round.
	 */
	public boolean getSDCardRecordPlan(String sn,
			List<JNI.SDCardRecordPlan> recordPlan) {
		boolean result = false;

		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					int errcode = camera.getSDCardRecordPlan(recordPlan);
					if (errcode == 0) {
						result = true;
						break;
					} else if (errcode == 17) {
						return false;
					} else {
						destroyConnect(sn);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same code handling as setFormatSDCard: 0 succeeds, 17 stops at once, any other code
	 * reconnects for one more round.
	 */
	public boolean setSDCardRecordPlan(String sn,
			List<JNI.SDCardRecordPlan> recordPlan) {
		boolean result = false;
		Camera camera = cameraMap.get(sn);
		if (camera != null) {
			for (int i = 0; i < 2; i++) {
				if (connectDevice(sn)) {
					int errcode = camera.setSDCardRecordPlan(recordPlan);
					if (errcode == 0) {
						result = true;
						break;
					} else if (errcode == 17) {
						return false;
					} else {
						destroyConnect(sn);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Broadcasts one camera's connect status with extras "sn" and "status". This class sends
	 * CONNECT_STATUS_CONNECTING while connecting or after video fails to start, and
	 * CONNECT_STATUS_LOADING once connected before starting video.
	 */
	private void sendBroadCast(String sn, int status) {
		App app = App.getInstance();
		// No component or package is set, so any receiver registered for this action gets the
		// intent.
		Intent intent = new Intent();
		intent.putExtra("sn", sn);
		intent.putExtra("status", status);
		intent.setAction(Constant.ACTION_VELRAVIK_CONNECT_STATUS);
		app.sendBroadcast(intent);
	}

}
