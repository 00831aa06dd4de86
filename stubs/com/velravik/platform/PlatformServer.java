package com.velravik.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the vendor's platform server (the real one can't be had), for runs and tests on
 * loopback. It speaks the JSON wire format written down in com.velravik.ipcpad.utils.NetUtil and
 * keeps its state in memory: accounts, their cameras, push settings and push tokens, alarm and
 * system messages, cloud storage and cloud files, TV-login tokens. It starts empty.
 *
 * <p>HTTP on 127.0.0.1:port: POST any path = one NetUtil request; GET /cloud/&lt;id&gt; = a cloud
 * file's bytes (the URLs it lists). Heartbeats on TCP 127.0.0.1:port+1: one line of JSON per beat,
 * {"token":..,"loginName":..,"clientType":200}, answered by the line {"result":0}; a client is online
 * while its connection is open and its last beat is under 32 s old (two 16 s beat periods).
 *
 * <p>Seed file (optional, JSON):
 * <pre>
 * {"accounts": [{"loginName": "a@b.example", "password": "pw", "cloudSize": 5, "cloudTime": 12,
 *                "cameras": [{"sn": "SN1", "name": "Door", "password": "admin", "username": "admin"}]}],
 *  "alarmMessages": [{"loginName": "a@b.example", "title": "..", "daId": "SN1", "type": 1,
 *                     "content": "..", "sendTime": "2024-01-01 10:00:00"}],
 *  "systemMessages": [{"title": "..", "content": "..", "sendTime": ".."}],
 *  "cloudFiles": [{"sn": "SN1", "name": "rec01.mp4", "file": "rec01.mp4", "dir": "/Netdisk"}],
 *  "services": [{"serverTypeID": 1, "serverName": "..", "serverDetials": ".."}]}
 * </pre>
 * Cloud "file" paths are relative to the seed file. Without "services" two are offered.
 */
public class PlatformServer {

    private static final long ONLINE_MS = 32000;

    private final HttpServer http;
    private final ServerSocket heartbeat;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<JSONObject> systemMessages = new ArrayList<>();
    private final List<JSONObject> services = new ArrayList<>();
    private final Map<String, List<CloudEntry>> cloudFiles = new HashMap<>(); // by camera sn
    private final Map<String, CloudEntry> cloudById = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();  // token -> login name
    private final Map<String, Beat> beats = new HashMap<>();         // token -> last heartbeat
    private final Map<String, String> tvTokens = new HashMap<>();    // token -> login name, "" = waiting
    private int nextId;

    private static class Account {
        String password;
        int cloudSize;
        int cloudTime = 12;
        final List<Device> devices = new ArrayList<>();
        final List<JSONObject> alarms = new ArrayList<>();
    }

    private static class Device {
        String id, sn, name, username, password, storageToken;
        int group, serverTypeID, connType, status;
        boolean push, open;
    }

    private static class CloudEntry {
        String id, name, dir;
        File file;
    }

    private static class Beat {
        long time;
        Socket socket;
    }

    /** Starts on 127.0.0.1:port (0 = any free port whose next port is free too). */
    public static PlatformServer start(int port, String seedFileOrNull) {
        try {
            PlatformServer server = port != 0 ? new PlatformServer(port) : null;
            for (int i = 0; server == null; i++) {
                try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    port = probe.getLocalPort();
                }
                try {
                    server = new PlatformServer(port);
                } catch (IOException e) {
                    if (i > 20) {
                        throw e;
                    }
                }
            }
            if (seedFileOrNull != null) {
                server.seed(new File(seedFileOrNull));
            }
            server.http.start();
            server.pool.execute(server::acceptHeartbeats);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("platform stand-in can't start", e);
        }
    }

    private PlatformServer(int port) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        heartbeat = new ServerSocket(port + 1, 50, loopback);
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        } catch (IOException e) {
            heartbeat.close();
            throw e;
        }
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        for (String[] s : new String[][] {{"1", "7-day loop", "Keeps the last 7 days of recordings"},
                {"2", "30-day loop", "Keeps the last 30 days of recordings"}}) {
            services.add(new JSONObject().put("serverTypeID", Integer.parseInt(s[0]))
                    .put("serverName", s[1]).put("serverDetials", s[2]));
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        try {
            heartbeat.close();
            synchronized (this) {
                for (Beat beat : beats.values()) {
                    beat.socket.close();
                }
            }
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** True while the client with this push token keeps sending heartbeats. */
    public synchronized boolean isOnline(String token) {
        Beat beat = beats.get(token);
        return beat != null && !beat.socket.isClosed()
                && System.currentTimeMillis() - beat.time < ONLINE_MS;
    }

    /** The login name a push token was reported for (status 0), or null once logged out. */
    public synchronized String getPushTokenLogin(String token) {
        return pushTokens.get(token);
    }

    /** A new TV-login token, as a TV client would show it in its QR code. */
    public synchronized String newTvToken() {
        String token = UUID.randomUUID().toString();
        tvTokens.put(token, "");
        return token;
    }

    /** The account a TV token logged into, "" while it waits, null if unknown. */
    public synchronized String getTvLogin(String token) {
        return tvTokens.get(token);
    }

    private void seed(File file) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray a = seed.optJSONArray("accounts");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Account account = register(o.getString("loginName"), o.getString("password"));
            account.cloudSize = o.optInt("cloudSize");
            account.cloudTime = o.optInt("cloudTime", 12);
            JSONArray cams = o.optJSONArray("cameras");
            for (int j = 0; cams != null && j < cams.length(); j++) {
                JSONObject c = cams.getJSONObject(j);
                addDevice(account, c.getString("sn"), c.optString("name"), c.optString("username", "admin"),
                        c.optString("password", "admin"));
            }
        }
        a = seed.optJSONArray("alarmMessages");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject m = a.getJSONObject(i);
            List<JSONObject> alarms = accounts.get((String) m.remove("loginName")).alarms;
            alarms.add(m.put("num", alarms.size()));
        }
        a = seed.optJSONArray("systemMessages");
        for (int i = 0; a != null && i < a.length(); i++) {
            systemMessages.add(a.getJSONObject(i).put("num", systemMessages.size()));
        }
        a = seed.optJSONArray("cloudFiles");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject f = a.getJSONObject(i);
            CloudEntry entry = new CloudEntry();
            entry.id = "f" + (++nextId);
            entry.name = f.getString("name");
            entry.dir = f.optString("dir", "/Netdisk");
            entry.file = new File(f.getString("file"));
            if (!entry.file.isAbsolute()) {
                entry.file = new File(file.getAbsoluteFile().getParentFile(), f.getString("file"));
            }
            cloudFiles.computeIfAbsent(f.getString("sn"), k -> new ArrayList<>()).add(entry);
            cloudById.put(entry.id, entry);
        }
        if (seed.has("services")) {
            services.clear();
            a = seed.getJSONArray("services");
            for (int i = 0; i < a.length(); i++) {
                services.add(a.getJSONObject(i));
            }
        }
    }

    private Account register(String name, String password) {
        Account account = new Account();
        account.password = password;
        accounts.put(name, account);
        return account;
    }

    private Device addDevice(Account account, String sn, String name, String username, String password) {
        Device d = new Device();
        d.id = "d" + (++nextId);
        d.sn = sn;
        d.name = name;
        d.username = username;
        d.password = password;
        d.storageToken = UUID.randomUUID().toString();
        for (Account other : accounts.values()) {
            if (find(other, sn) != null) {
                d.group = 1; // shared: another account owns it
            }
        }
        account.devices.add(d);
        return d;
    }

    private static Device find(Account account, String sn) {
        for (Device d : account.devices) {
            if (d.sn.equals(sn) || d.id.equals(sn)) {
                return d;
            }
        }
        return null;
    }

    private Device byToken(String token) {
        for (Account account : accounts.values()) {
            for (Device d : account.devices) {
                if (d.storageToken.equals(token)) {
                    return d;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int code = 200;
        try {
            if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().startsWith("/cloud/")) {
                CloudEntry entry;
                synchronized (this) {
                    entry = cloudById.get(ex.getRequestURI().getPath().substring(7));
                }
                if (entry == null || !entry.file.isFile()) {
                    code = 404;
                    body = new byte[0];
                } else {
                    body = Files.readAllBytes(entry.file.toPath());
                    ex.getResponseHeaders().set("Content-Type",
                            entry.name.toLowerCase().endsWith(".mp4") ? "video/mp4" : "image/jpeg");
                }
            } else {
                JSONObject request = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                JSONObject reply;
                synchronized (this) {
                    reply = answer(request, ex.getRequestHeaders().getFirst("Host"));
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(JSONObject r, String host) throws Exception {
        String type = r.getString("type");
        String name = r.optString("loginName");
        Account account = accounts.get(name);
        JSONObject reply = new JSONObject().put("result", 0);
        switch (type) {
            case "UserLoginReq":
                return reply.put("result", account == null ? 1 : account.password.equals(r.optString("password")) ? 0 : 2);
            case "UserRegReq":
                if (name.isEmpty() || r.optString("password").isEmpty()) {
                    return reply.put("result", -1);
                }
                if (account != null) {
                    return reply.put("result", 1);
                }
                register(name, r.getString("password"));
                return reply;
            case "UseFindPwdReq":
                return reply.put("result", account == null ? 1 : 0);
            case "AccountStatusReportReq":
                if (!r.has("token")) {
                    return reply.put("result", -1);
                }
                if (r.optInt("status") != 0) {
                    pushTokens.remove(r.getString("token"));
                    return reply;
                }
                break;
            case "CloudFileListReq":
            case "CloudSpaceReq":
                Device owner = byToken(r.optString("token"));
                if (owner == null) {
                    return reply.put("result", -1);
                }
                JSONArray files = new JSONArray();
                long used = 0;
                for (CloudEntry f : cloudFiles.getOrDefault(owner.sn, new ArrayList<>())) {
                    if ((f.dir + "/").startsWith(r.optString("path") + "/")) {
                        used += f.file.length();
                        files.put(new JSONObject().put("name", f.name).put("size", f.file.length())
                                .put("url", "http://" + host + "/cloud/" + f.id));
                    }
                }
                return type.equals("CloudSpaceReq") ? reply.put("used", used) : reply.put("files", files);
            default:
        }
        // Every other request acts for an account and needs its password.
        if (account == null || !account.password.equals(r.optString("password"))) {
            return reply.put("result", -1);
        }
        Device device = find(account, r.has("id") ? r.getString("id") : r.optString("sn"));
        switch (type) {
            case "AccountStatusReportReq":
                pushTokens.put(r.getString("token"), name);
                return reply;
            case "PostRemoteInfoReq":
                JSONArray cameras = new JSONArray();
                for (Device d : account.devices) {
                    cameras.put(new JSONObject().put("id", d.id).put("sn", d.sn).put("name", d.name)
                            .put("username", d.username).put("password", d.password).put("group", d.group));
                }
                return reply.put("cameras", cameras);
            case "PostActiveServerReq":
                if (r.optString("sn").isEmpty()) {
                    return reply.put("result", -1);
                }
                if (device != null) {
                    return reply.put("result", 1);
                }
                return reply.put("id", addDevice(account, r.getString("sn"), r.optString("name"),
                        r.optString("username", "admin"), r.optString("devicePassword")).id);
            case "IptvLoginReq":
                if (!"".equals(tvTokens.get(r.optString("token")))) {
                    return reply.put("result", 1);
                }
                tvTokens.put(r.getString("token"), name);
                return reply;
            case "CloudOpenStatusReq":
                return reply.put("result", account.cloudSize > 0 ? 0 : 1);
            case "CloudDeviceInfoReq":
                JSONArray devices = new JSONArray();
                JSONArray sns = r.optJSONArray("sns");
                for (int i = 0; sns != null && i < sns.length(); i++) {
                    Device d = find(account, sns.optString(i));
                    if (d != null) {
                        devices.put(new JSONObject().put("sn", d.sn).put("storageToken", d.storageToken)
                                .put("serverTypeID", d.serverTypeID).put("open", d.open));
                    }
                }
                return reply.put("devices", devices);
            case "CloudServiceListReq":
                return reply.put("services", new JSONArray(services));
            case "CloudSizeReq":
                return reply.put("size", account.cloudSize).put("time", account.cloudTime);
            case "CloudApplyReq":
                if (r.optInt("size") <= 0) {
                    return reply.put("result", 1);
                }
                account.cloudSize += r.getInt("size");
                account.cloudTime = r.optInt("time", account.cloudTime);
                return reply;
            case "GetAlarmMsgReq":
            case "GetSysMsgReq":
                JSONArray page = new JSONArray();
                for (JSONObject m : type.equals("GetAlarmMsgReq") ? account.alarms : systemMessages) {
                    int num = m.getInt("num");
                    if (num >= r.optInt("start") && num <= r.optInt("end")) {
                        page.put(m);
                    }
                }
                return reply.put("messages", page);
            default:
        }
        // The rest act on one of the account's cameras.
        if (device == null) {
            return reply.put("result", 1);
        }
        switch (type) {
            case "PostDelRemoteReq":
                account.devices.remove(device);
                return reply;
            case "PostMfyRemoteReq":
                device.name = r.optString("name", device.name);
                device.password = r.optString("devicePassword", device.password);
                return reply;
            case "PostDevStatusReq":
                device.connType = r.optInt("connType");
                device.status = r.optInt("status");
                return reply;
            case "GetPushStatusReq":
                return reply.put("enable", device.push);
            case "SetPushStatusReq":
                device.push = r.optBoolean("enable");
                return reply;
            case "CloudServiceSelectReq":
                for (JSONObject s : services) {
                    if (s.optInt("serverTypeID") == r.optInt("serverTypeID")) {
                        device.serverTypeID = r.getInt("serverTypeID");
                        device.open = true;
                        return reply;
                    }
                }
                return reply.put("result", 1);
            default:
                return reply.put("result", -1);
        }
    }

    private void acceptHeartbeats() {
        while (!heartbeat.isClosed()) {
            try {
                Socket socket = heartbeat.accept();
                pool.execute(() -> readHeartbeats(socket));
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or the pool is shut down
            }
        }
    }

    private void readHeartbeats(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                String token = new JSONObject(line).optString("token");
                synchronized (this) {
                    Beat beat = new Beat();
                    beat.time = System.currentTimeMillis();
                    beat.socket = s;
                    beats.put(token, beat);
                }
                out.write("{\"result\":0}\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception ignored) {
            // connection gone or a malformed beat: the client counts as offline
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
