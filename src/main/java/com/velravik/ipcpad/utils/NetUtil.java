/*
 * Talks to the vendor platform over blocking HTTP. Each public method names a request type and its
 * fields and hands them to post, which builds the JSON body, sends it to the address chosen by
 * address and parses the reply. The method then reads that reply through result or array, which
 * turn a missing reply or a missing key into a failure code or an empty array. Account credentials
 * are read from App on every call through loginName and password, so a request carries whatever
 * App holds at that moment. No other state is kept between calls.
 */
package com.velravik.ipcpad.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.entity.AccountCloudSize;
import com.velravik.ipcpad.entity.AlarmMessage;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.entity.CloudFile;
import com.velravik.ipcpad.entity.CloudStoreService;
import com.velravik.ipcpad.entity.SystemMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client of the vendor platform. Every call blocks and must run off the UI thread, except
 * isLanNetwork, which does no I/O.
 *
 * <h3>Wire format</h3>
 * Each request is one HTTP POST of a JSON object (charset {@link Constant#ENCODING}) to the
 * Constant address named below:
 * <pre>{"type": "&lt;request type&gt;", "version": "1.0", ...fields}</pre>
 * The reply is a JSON object with an int {@code "result"} (0 = done, else the request's own code)
 * and the request's data. Account requests carry {@code loginName} and {@code password} (from App)
 * and fail with -1 when they do not match an account.
 * <pre>
 * PLATFORM_ACCESS_URL
 *   UserLoginReq          loginName,password                    result 0 / 1 no such user / 2 wrong password
 *   UserRegReq            loginName,password                    result 0 / 1 exists
 *   UseFindPwdReq         loginName                             result 0 sent / 1 no such user
 *   PostRemoteInfoReq     -                                     cameras:[{id,sn,name,username,password,group}]
 *   PostActiveServerReq   sn,name,username,devicePassword,channeName,channeNum,devType,devNum
 *                                                               result 0 + id / 1 exists
 *   PostDelRemoteReq      id                                    result 0 / 1 unknown id
 *   PostMfyRemoteReq      id,name,devicePassword                result 0 / 1 unknown id
 *   PostDevStatusReq      id,connType,nat,status                result 0 / 1 unknown id
 *   CloudOpenStatusReq    -                                     result 0 open / 1 not open
 *   CloudDeviceInfoReq    sns:[sn]                              devices:[{sn,storageToken,serverTypeID,open}]
 *   CloudServiceListReq   -                                     services:[{serverTypeID,serverName,serverDetials}]
 *   CloudServiceSelectReq sn,serverTypeID                       result 0 / 1 unknown camera or service
 *   CloudSizeReq          -                                     size (GB), time (months)
 *   CloudApplyReq         size,time                             result 0 / 1 nothing to apply
 * PLATFROM_PUSH
 *   AccountStatusReportReq token,status,clientType              result 0 / -1 no token
 *   GetPushStatusReq      sn                                    enable (true/false)
 *   SetPushStatusReq      sn,enable                             result 0 / 1 unknown camera
 * PLATFROM_MESSAGE
 *   GetAlarmMsgReq        start,end                             messages:[{num,title,daId,type,content,sendTime,sendType}]
 *   GetSysMsgReq          start,end                             messages:[{num,id,others,title,content,type,sendType,sendTime,isSend}]
 *                         (messages whose num lies in start..end, both included)
 * PLATFROM_LOGIN_IPTV
 *   IptvLoginReq          token                                 result 0 / 1 unknown or used token
 * CLOUD_HOST (no account; the camera's storage token identifies it)
 *   CloudFileListReq      token,path                            files:[{name,url,size}] (bytes, under path)
 *   CloudSpaceReq         token,path                            used (bytes under path)
 * </pre>
 * The setting (system property) {@code ipcpad.platform=host:port} sends every address to
 * {@code http://host:port} plus the address's own path; unset, Constant's addresses are used.
 * HeartBeatService's TCP heartbeat then goes to the same host at port + 1 (HTTP and a raw TCP
 * socket cannot share one port).
 */
public class NetUtil {

    /**
     * Prefix of the log lines that post and downloadBitmap write when a request fails.
     */
    private static final String TAG = NetUtil.class.getSimpleName();

    /** Failure result of the requests that have no failure code in Constant. */
    private static final int FAIL = -1;

    /**
     * Returns the platform's result code; with no reply, or a reply without an int result, it
     * returns LOGIN_FAIL.
     */
    public static int login(String username, String password) {
        return result(post(Constant.PLATFORM_ACCESS_URL, Constant.REQUEST_TYPE_LOGIN,
                "loginName", username, "password", password), Constant.LOGIN_FAIL);
    }

    /**
     * Same mapping as login, with REGIST_FAIL when nothing usable came back.
     */
    public static int registAccount(String username, String password) {
        return result(post(Constant.PLATFORM_ACCESS_URL, Constant.REQUEST_TYPE_REGIST,
                "loginName", username, "password", password), Constant.REGIST_FAIL);
    }

    /**
     * Sends only the login name; no reply gives FIND_PASSWORD_FAIL.
     */
    public static int findPassword(String username) {
        return result(post(Constant.PLATFORM_ACCESS_URL, Constant.REQUEST_TYPE_FIND,
                "loginName", username), Constant.FIND_PASSWORD_FAIL);
    }

    /** The account's cameras; empty on failure, never null. */
    public static List<Camera> getPlatformCamera(String loginName) {
        List<Camera> list = new ArrayList<Camera>();
        // The login name comes from the argument while the password is read from App, so both must
        // belong to the same account.
        JSONArray array = array(post(Constant.PLATFORM_ACCESS_URL, Constant.REQUEST_TYPE_GET_CAMERA,
                "loginName", loginName, "password", password()), "cameras");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            Camera camera = new Camera();
            camera.setId(o.optString("id"));
            camera.setSn(o.optString("sn"));
            camera.setName(o.optString("name"));
            // A camera entry without a username takes Constant.DEFAULT_USERNAME; other missing
            // fields become "" or 0.
            camera.setUsername(o.optString("username", Constant.DEFAULT_USERNAME));
            camera.setPassword(o.optString("password"));
            camera.setGroup(o.optInt("group"));
            list.add(camera);
        }
        return list;
    }

    /** On success the camera takes the platform's id. */
    public static int addDevice(Camera camera) {
        // Sends the camera's serial, name, credentials, channel and device fields together with
        // App's account.
        JSONObject reply = post(Constant.PLATFORM_ACCESS_URL, Constant.REQUEST_TYPE_ADD_DEVICE,
                "loginName", loginName(), "password", password(), "sn", camera.getSn(),
                "name", camera.getName(), "username", camera.getUsername(),
                "devicePassword", camera.getPassword(),
                "channeName", camera.getChanneName(), "channeNum", camera.getChanneNum(),
                "devType", camera.getDevType(), "devNum", camera.getDevNum());
        int result = result(reply, Constant.ADD_DEVICE_FAIL);
        if (result == Constant.ADD_DEVICE_OK) {
            // The id is copied only on ADD_DEVICE_OK; on any other result the camera keeps its old
            // id.
            camera.setId(reply.optString("id"));
        }
        return result;
    }

    public static int deleteDevice(String id) {
        // A missing reply gives DELETE_DEVICE_FAILE.
        return result(post(Constant.PLATFORM_ACCESS_URL, Constant.REQUEST_TYPE_DELETE_DEVICE,
                "loginName", loginName(), "password", password(), "id", id),
                Constant.DELETE_DEVICE_FAILE);
    }

    public static int modifyDevice(Camera camera) {
        // Only the camera's id, name and device password are sent.
        return result(post(Constant.PLATFORM_ACCESS_URL, Constant.REQUEST_TYPE_MODIFY_DEVICE,
                "loginName", loginName(), "password", password(), "id", camera.getId(),
                "name", camera.getName(), "devicePassword", camera.getPassword()),
                Constant.MODIFY_DEVICE_FAILE);
    }

    /** Reports how a connect attempt went (connType 0 LAN, 1 NAT, 2 relay; status 0 = connected). */
    public static int updateDeviceInfo(String loginName, String id, int connType, int nat, int status) {
        // Has no failure constant of its own, so a missing reply gives FAIL (-1), the same code
        // the platform uses for a credential mismatch.
        return result(post(Constant.PLATFORM_ACCESS_URL, "PostDevStatusReq", "loginName", loginName,
                "password", password(), "id", id, "connType", connType, "nat", nat,
                "status", status), FAIL);
    }

    /**
     * Login (0) or logout (1) report of this client's push token. A logout needs only the token,
     * since the login name may already be cleared; a null token gives -1.
     */
    public static int accountStatusReport(String pushToken, int status) {
        // Sends App's current credentials, which may be empty on logout; the reply's result is
        // returned, or -1 when none came.
        return result(post(Constant.PLATFROM_PUSH, "AccountStatusReportReq", "loginName", loginName(),
                "password", password(), "token", pushToken, "status", status,
                "clientType", Constant.PUSH_CLIENT_TYPE), FAIL);
    }

    /** 0 when alarm push is on for the camera, 1 when off, -1 on failure. */
    public static int getPushStatus(String loginName, Camera camera) {
        JSONObject reply = post(Constant.PLATFROM_PUSH, "GetPushStatusReq", "loginName", loginName,
                "password", password(), "sn", camera.getSn());
        int result = result(reply, FAIL);
        // A failure code, or -1 for no reply, is passed through so it cannot be mistaken for the
        // 0/1 push state.
        if (result != 0) {
            return result;
        }
        // A reply without enable counts as off and gives 1.
        return reply.optBoolean("enable") ? 0 : 1;
    }

    public static int setPushStatus(String loginName, Camera camera, boolean enable) {
        // Returns the reply's result: 0 done, 1 unknown camera, -1 failure.
        return result(post(Constant.PLATFROM_PUSH, "SetPushStatusReq", "loginName", loginName,
                "password", password(), "sn", camera.getSn(), "enable", enable), FAIL);
    }

    /**
     * Appends the alarm messages numbered start..end to out and returns the highest number read,
     * or start - 1 (the caller's old cursor) when nothing came.
     */
    public static int getAlarmMessage(int start, int end, List<AlarmMessage> out) {
        JSONArray array = messages("GetAlarmMsgReq", start, end);
        // Starting below start means an empty or failed request returns start - 1. With start 5
        // and end 10, nothing gives 4, and messages 5 and 7 give 7.
        int last = start - 1;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AlarmMessage m = new AlarmMessage();
            m.num = o.optInt("num");
            m.title = o.optString("title");
            m.daId = o.optString("daId");
            m.type = o.optInt("type");
            m.content = o.optString("content");
            m.sendTime = o.optString("sendTime");
            m.sendType = o.optString("sendType");
            out.add(m);
            // Uses max rather than the last entry, so the order of messages in the reply does not
            // matter.
            last = Math.max(last, m.num);
        }
        return last;
    }

    /** As getAlarmMessage, for system messages. */
    public static int getSystemMessage(int start, int end, List<SystemMessage> out) {
        // Same request shape as getAlarmMessage through messages; only the fields read differ.
        JSONArray array = messages("GetSysMsgReq", start, end);
        int last = start - 1;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            SystemMessage m = new SystemMessage();
            m.num = o.optInt("num");
            m.id = o.optString("id");
            m.others = o.optString("others");
            m.title = o.optString("title");
            m.content = o.optString("content");
            m.type = o.optInt("type");
            m.sendType = o.optString("sendType");
            m.sendTime = o.optString("sendTime");
            // isSend is false when absent.
            m.isSend = o.optBoolean("isSend");
            out.add(m);
            last = Math.max(last, m.num);
        }
        return last;
    }

    /** Logs the TV client that showed this QR token into the current account. */
    public static boolean qrcodeLoginIptv(String token) {
        // A missing reply maps to FAIL, so anything but a 0 result gives false.
        return result(post(Constant.PLATFROM_LOGIN_IPTV, "IptvLoginReq", "loginName", loginName(),
                "password", password(), "token", token), FAIL) == 0;
    }

    /** 0 when the account's cloud storage is open. */
    public static int isOpenCloudStore(String loginName) {
        // Returns 0 when open, 1 when not open, and -1 when there is no reply or a credential
        // mismatch.
        return result(post(Constant.PLATFORM_ACCESS_URL, "CloudOpenStatusReq", "loginName", loginName,
                "password", password()), FAIL);
    }

    /** Fills each camera's storage token, service type and open flag (matched by serial). */
    public static boolean getDeviceCloudInfo(String loginName, List<Camera> cameras) {
        // Every camera's serial is sent in one request, in list order; an empty list sends an
        // empty sns array.
        JSONArray sns = new JSONArray();
        for (Camera camera : cameras) {
            sns.put(camera.getSn());
        }
        JSONObject reply = post(Constant.PLATFORM_ACCESS_URL, "CloudDeviceInfoReq",
                "loginName", loginName, "password", password(), "sns", sns);
        // On failure no camera is touched.
        if (result(reply, FAIL) != 0) {
            return false;
        }
        JSONArray array = array(reply, "devices");
        // Each returned device is matched against every camera, so cameras sharing a serial all
        // get its values and cameras absent from the reply keep theirs.
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            for (Camera camera : cameras) {
                if (o.optString("sn").equals(camera.getSn())) {
                    camera.setStorageToken(o.optString("storageToken"));
                    camera.setServerTypeID(o.optInt("serverTypeID"));
                    camera.setOpen(o.optBoolean("open"));
                }
            }
        }
        return true;
    }

    public static boolean getDeviceCloudInfo(String loginName, Camera camera) {
        // singletonList cannot grow, but the list method only reads the list and changes the
        // cameras in it.
        return getDeviceCloudInfo(loginName, Collections.singletonList(camera));
    }

    /** The services offered; empty on failure, never null. */
    public static List<CloudStoreService> getCloudServiceDetails(String loginName) {
        List<CloudStoreService> list = new ArrayList<CloudStoreService>();
        // A failed request or a reply without services gives an empty list through array.
        JSONArray array = array(post(Constant.PLATFORM_ACCESS_URL, "CloudServiceListReq",
                "loginName", loginName, "password", password()), "services");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            CloudStoreService service = new CloudStoreService();
            service.setServerTypeID(o.optInt("serverTypeID"));
            service.setServerName(o.optString("serverName"));
            service.setServerDetials(o.optString("serverDetials"));
            list.add(service);
        }
        return list;
    }

    public static boolean selectCloudService(String loginName, Camera camera, CloudStoreService service) {
        // Sends the camera serial and the chosen service's type id; true only on result 0.
        return result(post(Constant.PLATFORM_ACCESS_URL, "CloudServiceSelectReq", "loginName", loginName,
                "password", password(), "sn", camera.getSn(),
                "serverTypeID", service.getServerTypeID()), FAIL) == 0;
    }

    /** The account's cloud size and period, or null on failure. */
    public static AccountCloudSize getCloudStoreSize(String loginName) {
        JSONObject reply = post(Constant.PLATFORM_ACCESS_URL, "CloudSizeReq", "loginName", loginName,
                "password", password());
        // Failure returns null, so it stays distinct from a reply with size 0.
        if (result(reply, FAIL) != 0) {
            return null;
        }
        // A missing size or time reads as 0.
        return new AccountCloudSize(reply.optInt("size"), reply.optInt("time"));
    }

    /** 0 done, 1 nothing to apply, else failure. */
    public static int applyCloudStore(String loginName, int size, int time) {
        // size is in GB and time in months, as CloudSizeReq reports them.
        return result(post(Constant.PLATFORM_ACCESS_URL, "CloudApplyReq", "loginName", loginName,
                "password", password(), "size", size, "time", time), FAIL);
    }

    /** The files under Constant.CLOUD_ROOT_DIR of the camera the token belongs to; never null. */
    public static List<CloudFile> getCloudFileList(String token) {
        List<CloudFile> list = new ArrayList<CloudFile>();
        // Goes to CLOUD_HOST with only the storage token; no account fields are sent.
        JSONArray array = array(post(Constant.CLOUD_HOST, "CloudFileListReq", "token", token,
                "path", Constant.CLOUD_ROOT_DIR), "files");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // size is a long byte count, 0 when absent.
            list.add(new CloudFile(o.optString("name"), o.optString("url"), o.optLong("size")));
        }
        return list;
    }

    /** Bytes used under path, or -1 on failure. */
    public static long getCloudSpace(String token, String path) {
        JSONObject reply = post(Constant.CLOUD_HOST, "CloudSpaceReq", "token", token, "path", path);
        // Gives -1 both when the request fails and when a successful reply lacks used, so -1 never
        // means bytes.
        return result(reply, FAIL) == 0 ? reply.optLong("used", FAIL) : FAIL;
    }

    /** The image at url, or null (also for a null url). */
    public static Bitmap downloadBitmap(String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            // The url is opened as given, without address, with the same timeouts as post.
            conn = open(url);
            // decodeStream returns null for data it cannot decode; any I/O error is logged and
            // also gives null.
            return BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception e) {
            LogUtil.e(TAG, "downloadBitmap " + e);
            return null;
        } finally {
            // disconnect runs on every path, including after a successful decode.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** True on Wi-Fi, false on mobile data or with no network. */
    public static boolean isLanNetwork() {
        // Reads only the current network state, so it may run on the UI thread.
        ConnectivityManager cm = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Any active type other than Wi-Fi, Ethernet included, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Constant's address, or the same path on the host:port of the ipcpad.platform setting. */
    private static String address(String url) {
        // Read on every request, so changing the property takes effect on the next call.
        String platform = System.getProperty("ipcpad.platform");
        if (platform == null || platform.isEmpty()) {
            return url;
        }
        try {
            return "http://" + platform + new URL(url).getPath();
        } catch (Exception e) {
            // A Constant address that URL cannot parse is used unchanged.
            return url;
        }
    }

    /**
     * Both credentials are read from App at call time and never cached here, so a login change
     * applies to the next request.
     */
    private static String loginName() {
        return App.getInstance().getLoginName();
    }

    private static String password() {
        return App.getInstance().getPassword();
    }

    private static JSONArray messages(String type, int start, int end) {
        // Both message requests send the account plus the inclusive num range start..end and read
        // the messages array.
        return array(post(Constant.PLATFROM_MESSAGE, type, "loginName", loginName(),
                "password", password(), "start", start, "end", end), "messages");
    }

    private static int result(JSONObject reply, int fail) {
        // optInt with fail as its default also covers a reply lacking result or holding a
        // non-numeric one.
        return reply == null ? fail : reply.optInt("result", fail);
    }

    /** The reply's array under key, empty when the request failed. */
    private static JSONArray array(JSONObject reply, String key) {
        // The array is read only when result is 0. A failed request, a missing key or a non-array
        // value all give a new empty array, so callers can loop without null checks.
        JSONArray array = result(reply, FAIL) == 0 ? reply.optJSONArray(key) : null;
        return array == null ? new JSONArray() : array;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts come from Constant and apply to every request and image download.
        conn.setConnectTimeout(Constant.SO_TIMEOUT);
        conn.setReadTimeout(Constant.REQUEST_TIMEOUT);
        return conn;
    }

    /** Posts {type, version, fields...} and returns the reply, or null on any failure. */
    private static JSONObject post(String url, String type, Object... fields) {
        HttpURLConnection conn = null;
        try {
            JSONObject request = new JSONObject();
            request.put("type", type);
            request.put("version", Constant.REQUEST_VERSION);
            // fields holds name/value pairs; an odd count makes fields[i + 1] throw, which the
            // catch below turns into null.
            for (int i = 0; i < fields.length; i += 2) {
                request.put((String) fields[i], fields[i + 1]);
            }
            // The connection is opened only after the body is built, so a failing put leaves
            // nothing to disconnect.
            conn = open(address(url));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=" + Constant.ENCODING);
            OutputStream out = conn.getOutputStream();
            out.write(request.toString().getBytes(Constant.ENCODING));
            // Closing the output stream finishes the request body before the response code is
            // read.
            out.close();
            // Any status other than 200 gives null, so result and array treat it like no reply.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the body, where the > 0 test stops.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            // The whole body must be one JSON object; an array or bad text throws and gives null.
            return new JSONObject(body.toString(Constant.ENCODING));
        } catch (Exception e) {
            // Logs the request type with the exception and returns null, so callers never see
            // exceptions.
            LogUtil.e(TAG, type + " " + e);
            return null;
        } finally {
            // disconnect runs whether the request succeeded, failed or returned early.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
