/*
 * Holds the app's shared settings as static final values, with no methods or mutable state. They
 * cover local and cloud storage folder names, Wi-Fi encryption codes, connection status codes,
 * video and PTZ settings, server addresses, platform request names and their result codes, and
 * push heartbeat settings. The int and literal String fields are compile-time constants, so Java
 * copies their values into calling classes at compile time. Changing one means recompiling every
 * class that uses it.
 */
package com.velravik.ipcpad;

import java.io.File;

public class Constant {

	
	/**
	 * Unlike the local root below, this starts with "/" and always uses a forward slash, whatever
	 * the platform separator is.
	 */
	public static final String CLOUD_ROOT_DIR = "/Netdisk";   /* 在云上传存到的文件夹中 的根目录 */
	
    /**
     * This is a relative path built with the platform separator, for example "Velravik/IPC". It has
     * no leading separator, so it must be joined onto a storage root.
     */
    public static final String FILE_VELRAVIK_ROOT = "Velravik" + File.separator + "IPC";//sd卡的根目录，存储一些文件，例如录像
    /**
     * The three folder names hold no separator, so each is a single path segment.
     */
    public static final String FILE_IMAGE_CAPTURE = "Capture";//截图
    public static final String FILE_IMAGE_CACHE = "Cache";//缩略图
    public static final String FILE_RECORD = "Record";//视频录像
    
    /**
     * Charset lookups ignore case, so "utf-8" resolves the same as "UTF-8".
     */
    public static final String ENCODING = "utf-8";

    /* wifi参数 加密方式 */
    public static final int WIFI_ENCTYPE_INVALID = 0;
    /**
     * Valid encryption codes run from 1 to 6. A value of 0 marks an unknown or unset type.
     */
    public static final int WIFI_ENCTYPE_NONE = 1;//不加密
    public static final int WIFI_ENCTYPE_WEP = 2;
    public static final int WIFI_ENCTYPE_WPA_TKIP = 3;
    public static final int WIFI_ENCTYPE_WPA_AES = 4;
    public static final int WIFI_ENCTYPE_WPA2_TKIP = 5;
    public static final int WIFI_ENCTYPE_WPA2_AES = 6;

    /*与SDK有关*/
    public static final int CONNECT_FAIL = -1;
    /**
     * The connection codes are not a contiguous range, and some share values with unrelated
     * groups. For example, 0 is also CONNECT_STATUS_CONNECTING, and 1 is also
     * CONNECT_STATUS_LOADING. A bare int therefore cannot show which group it came from.
     */
    public static final int CONNECT_NOT_CONNECT = 0;//未连接状态
    public static final int CONNECT_OFF_LINE = 7;
    public static final int CONNECT_NORMAL = 10000;//正常连接成功
    public static final int CONNECT_RELAY_1 = 555;
    public static final int CONNECT_RELAY_2 = 1001;
    public static final int CONNECT_PASSWORD_ERROR = 10;
    public static final int CONNECT_TIMEOUT_1 = 1;
    public static final int CONNECT_TIMEOUT_2 = 2;
    public static final int CONNECT_TIMEOUT_101 = 101;//登录超时
    public static final int CONNECT_TIMEOUT_105 = 105;
    public static final int CONNECT_NET_ERROR = -101;
    /**
     * Both limits are counts of attempts, not times.
     */
    public static final int MAX_CONNECT_TIMES = 2;
    public static final int MAX_RETRY_TIMES = 1;
    
    public static final int INIT_DEFAULT = 1;
    public static final int INIT_REBOOT = 0;
    public static final int MAX_CAMERA_VIDEO = 4;
    /**
     * At 101, the automatic setting sits well outside the manual range of 0 to 4, so it cannot
     * collide with a fixed level.
     */
    public static final int VIDEO_QUALITY_AUTO = 101;
    public static final int VIDEO_QUALITY_LOWEST = 0;
    public static final int VIDEO_QUALITY_LOW = 1;
    public static final int VIDEO_QUALITY_NORMAL = 2;
    public static final int VIDEO_QUALITY_HIGH = 3;
    public static final int VIDEO_QUALITY_HIGHEST = 4;
    public static final int DEV_TYPE_IPC = 0;
    public static final int DEV_TYPE_DVR = 1;
    
    
    public static final int CONNECT_TYPE_LOCAL = 1;
    public static final int CONNECT_TYPE_P2P = 2;
    public static final int CONNECT_TYPE_RELAY = 3;

    /**
     * Stream numbering runs the opposite way to VIDEO_QUALITY. Here 0 is the highest stream and 3
     * the lowest, while VIDEO_QUALITY_HIGHEST is 4.
     */
    public static final int VIDEO_STREAM_HIGHEST = 0;//视频流的最高品质
    public static final int VIDEO_STREAM_HD = 1;
    public static final int VIDEO_STREAM_SD = 2;
    public static final int VIDEO_STREAM_LD = 3;

    public static final int SCENE_AUTO = 0;
    public static final int SCENE_INDOOR = 1;
    public static final int SCENE_OUTDOOR = 2;

    public static final int FREQUENCY_50HZ = 0;
    public static final int FREQUENCY_60HZ = 1;
    public static final int FREQUENCY_ERROR = -1;

    /* ipc控制命令 */
    public static final int PTZ_STOP = 100;
    /**
     * The direction codes step by 2 from the stop code of 100: up 101, down 103, left 105, right
     * 107. The zoom codes are 125 and 127.
     */
    public static final int PTZ_UP = 101;
    public static final int PTZ_DOWN = 103;
    public static final int PTZ_LEFT = 105;
    public static final int PTZ_RIGHT = 107;
    public static final int PTZ_ZOOM_IN = 125;
    public static final int PTZ_ZOOM_OUT = 127;
    /*广播参数*/
    public static final String ACTION_VELRAVIK_CONNECT_STATUS = "com.velravik.ipcpad.broadcast.CONNECT_STATUS";
    

    public static final int ORINTATION_NORMAL = 0;//普通正
    public static final int ORINTATION_HORIZONTAL = 1;//普通正水平翻转了
    public static final int ORINTATION_VERTICAL = 2;//普通正，垂直翻转了
    /**
     * The values work as bit flags. Horizontal is 1 and vertical is 2, so both together is 1 | 2 =
     * 3.
     */
    public static final int ORINTATION_ALL = 3;//水平垂直都镜像

    public static final int ONLINE_TYPE_OFFLINE = 0;
    public static final int ONLINE_TYPE_PLATFORM = 1;//平台在线
    public static final int ONLINE_TYPE_NATIVE = 2;//局域网在线
    /**
     * This follows the same flag pattern: platform 1 | local network 2 = 3.
     */
    public static final int ONLINE_TYPE_PLATFORM_NATIVE = 3;

    /*与UI 有关*/
    public static final int CONNECT_STATUS_LOADING = 1;
    public static final int CONNECT_STATUS_CONNECTING = 0;//连接中状态值
    public static final String DEFAULT_USERNAME = "admin";//默认用户名
    public static final String DEFAULT_PASSWORD = "admin";//默认密码

    public static final String DEVICE_SERVICE = "sp1.vendor.example";//服务器地址
    public static final String DEVICE_INIT_SERVICE = "ss1.vendor.example";//ip_serach lib中的init方法使用的
    public static final String PLATFROM_LOGIN_IPTV = "http://pushsvr.vendor.example/IPTVControlServlet";
    
    public static final String PLATFORM_ACCESS_URL = "http://www.vendor.example/controlservlet";
    public static final String PLATFROM_MESSAGE = "http://pushsvr.vendor.example/controlServlet";
    public static final String PLATFROM_PUSH = "http://pushsvr.vendor.example/controlServlet";

	public static final String CLOUD_HOST = "https://api.vmall.com/rest.php";   /* 服务器地址 */

    
    /*华为协议常量*/
    public static final int REQUEST_TIMEOUT = 10000;//读超时时间
    /**
     * Both timeouts are 10000 and share no unit field, so whatever sets them must apply its own
     * unit.
     */
    public static final int SO_TIMEOUT = 10000;//连接服务器超时时间
    public static final String REQUEST_TYPE_LOGIN = "UserLoginReq";
    public static final String REQUEST_TYPE_REGIST = "UserRegReq";
    public static final String REQUEST_TYPE_FIND = "UseFindPwdReq";
    public static final String REQUEST_TYPE_GET_CAMERA = "PostRemoteInfoReq";
    public static final String REQUEST_TYPE_ADD_DEVICE = "PostActiveServerReq";
    public static final String REQUEST_TYPE_DELETE_DEVICE = "PostDelRemoteReq";
    public static final String REQUEST_TYPE_MODIFY_DEVICE = "PostMfyRemoteReq";
    public static final String REQUEST_VERSION = "1.0";

    /**
     * Each request type has its own result codes, and all of them use 0 for success. LOGIN and
     * REGIST use -1 for failure, while FIND_PASSWORD uses 2.
     */
    public static final int LOGIN_OK = 0;
    public static final int LOGIN_USERNAME_NOT_EXIST = 1;
    public static final int LOGIN_PASSWORD_ERROR = 2;
    public static final int LOGIN_FAIL = -1;

    public static final int REGIST_OK = 0;
    public static final int REGIST_ALREADY_EXISTS = 1;
    public static final int REGIST_FAIL = -1;

    public static final int FIND_PASSWORD_OK = 0;
    public static final int FIND_PASSWORD_NOT_EXIST = 1;
    public static final int FIND_PASSWORD_FAIL = 2;

    public static final int ADD_DEVICE_OK = 0;
    public static final int ADD_DEVICE_EXIST = 1;
    /**
     * The add-device codes skip 2, so failure is 3, not the next number after 1.
     */
    public static final int ADD_DEVICE_FAIL = 3;

    public static final int DELETE_DEVICE_OK = 0;
    public static final int DELETE_DEVICE_FAILE = 1;

    public static final int MODIFY_DEVICE_OK = 0;
    public static final int MODIFY_DEVICE_FAILE = 1;

    /*Push 心跳包相关*/
    public static final String PUSH_HEART_BEAT_HOST = "pushsvr.vendor.example";
    /**
     * This is a port number, so it must stay within 0 to 65535.
     */
    public static final int PUSH_HEART_BEAT_PORT = 8886;
    public static final int PUSH_HEART_BEAT_TIME = 16000;
    public static final int PUSH_CLIENT_TYPE = 200;

    /*Push 消息上报*/
    public static final int PUSH_MSG_REPORT_LOGIN = 0;
    public static final int PUSH_MSG_REPORT_LOGOUT = 1;
    public static final int PUSH_MSG_REPORT_FORCE_LOGOUT = 2;

    public static final int REGIST_ACTIVITY_RESULT_OK = 161;
    public static final int ADD_DEVICE_RESULT_OK = 177;
    public static final int ADD_DEVICE_QRCODE = 178;
}
