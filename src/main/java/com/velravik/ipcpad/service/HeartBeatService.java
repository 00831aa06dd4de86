/*
 * Runs one loop thread for the life of the service. onCreate starts the thread; onDestroy clears
 * running, interrupts the thread and closes the socket. Each pass calls sendHeartBeat, which opens
 * the socket if needed, writes one line and waits for one line back; the thread then sleeps. Any
 * error closes the socket, so the next pass reconnects, and the thread closes the socket when its
 * loop ends. running and socket are volatile because both the main thread and the loop thread
 * touch them.
 */
package com.velravik.ipcpad.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.utils.LogUtil;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Keeps this client registered at the push server while an online login lasts: started after the
 * login's status report, stopped when the main screen closes. On its own thread it sends a
 * heartbeat every Constant.PUSH_HEART_BEAT_TIME ms over one TCP connection to
 * PUSH_HEART_BEAT_HOST:PUSH_HEART_BEAT_PORT, reconnecting when the connection fails. A heartbeat
 * is one line of JSON, {"token":push token,"loginName":login name,"clientType":PUSH_CLIENT_TYPE},
 * and the server answers each with one line. With the setting ipcpad.platform=host:port it goes
 * to that host at port + 1 (see NetUtil).
 */
public class HeartBeatService extends Service {
    private static final String TAG = HeartBeatService.class.getSimpleName();

    /**
     * Read by the loop thread and cleared by onDestroy on the main thread.
     */
    private volatile boolean running;
    private Thread thread;
    /**
     * Set by the loop thread and cleared by either thread through closeSocket.
     */
    private volatile Socket socket;
    /**
     * Reader over the current connection's input, replaced on each new connection; only the loop
     * thread uses it.
     */
    private BufferedReader in;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        thread = new Thread(TAG) {
            @Override
            public void run() {
                while (running) {
                    sendHeartBeat();
                    try {
                        sleep(Constant.PUSH_HEART_BEAT_TIME);
                    } catch (InterruptedException e) {
                        // An interrupt from onDestroy ends the loop at once instead of after the
                        // sleep.
                        break;
                    }
                }
                closeSocket();
            }
        };
        thread.start();
    }

    @Override
    public void onDestroy() {
        running = false;
        thread.interrupt();
        // Also unblocks a connect, write or read in progress.
        closeSocket();
        super.onDestroy();
    }

    private void sendHeartBeat() {
        try {
            if (socket == null) {
                // The socket is stored before connect, so a closeSocket from onDestroy can abort a
                // connect that is in progress.
                Socket s = new Socket();
                socket = s;
                // SO_TIMEOUT bounds the connect, and REQUEST_TIMEOUT then bounds each wait for a
                // reply.
                s.connect(address(), Constant.SO_TIMEOUT);
                s.setSoTimeout(Constant.REQUEST_TIMEOUT);
                in = new BufferedReader(new InputStreamReader(s.getInputStream(), Constant.ENCODING));
            }
            App app = App.getInstance();
            JSONObject beat = new JSONObject();
            beat.put("token", app.getPushToken());
            beat.put("loginName", app.getLoginName());
            beat.put("clientType", Constant.PUSH_CLIENT_TYPE);
            OutputStream out = socket.getOutputStream();
            out.write((beat.toString() + "\n").getBytes(Constant.ENCODING));
            out.flush();
            // Only the arrival of a reply line is checked, not its content. End of stream means
            // the server closed the connection, and it is handled like any other error.
            if (in.readLine() == null) {
                throw new IOException("closed by the server");
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "heartbeat " + e);
            // The next heartbeat connects again.
            closeSocket();
        }
    }

    private InetSocketAddress address() {
        String platform = System.getProperty("ipcpad.platform");
        if (platform == null || platform.isEmpty()) {
            return new InetSocketAddress(Constant.PUSH_HEART_BEAT_HOST, Constant.PUSH_HEART_BEAT_PORT);
        }
        int colon = platform.lastIndexOf(':');
        return new InetSocketAddress(platform.substring(0, colon),
                Integer.parseInt(platform.substring(colon + 1)) + 1);
    }

    private void closeSocket() {
        // The field is read and cleared before the close, so each caller closes only the socket it
        // took, and the next heartbeat sees null and reconnects.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
