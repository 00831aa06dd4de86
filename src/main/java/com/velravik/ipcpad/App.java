/*
 * Holds process-wide state for the app: a static instance, login credentials, one-shot data passed
 * between screens, a list of open activities, the push token and a five-thread worker pool.
 * addActivity and removeActivity maintain the list that forcedOffline unwinds.
 */
package com.velravik.ipcpad;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.huawei.android.pushagent.api.PushManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class App extends Application {
    private static App app;

    @Override
    public void onCreate() {
        // This is set before super.onCreate, so getInstance returns this instance from here on.
        app = this;
        // 设置百度日志发送延迟
        StatService.setLogSenderDelayed(3);
        // 设置百度日志发送策略
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 1);
        // 请求华为推送token
        PushManager.requestToken(this);
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    public static App getInstance() {
        return app;
    }

    private String loginName;
    private String password;

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginName() {
        // Null becomes "" for callers, but isLocalLogin reads the raw field.
        return loginName == null ? "" : loginName;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public boolean isLocalLogin() {
        // True when no login name is set or it is empty.
        return TextUtils.isEmpty(loginName);
    }

    /**
     * 是否测试号码
     * @return 测试号码为true，否则为false
     */
    public boolean isTestAccount() {
        return "tester@account.example".equals(loginName);
    }

    private HashMap<String, Object> transferData = new HashMap<>();

    public void setTransferData(String key, Object value) {
        transferData.put(key, value);
    }

    public Object getTransferData(String key) {
        // Reading removes the entry, so each value is delivered once and a second read returns
        // null.
        return transferData.remove(key);
    }


    private LinkedList<Activity> activityStack = new LinkedList<Activity>();

    /**
     * 添加Activity到栈
     */
    public void addActivity(Activity activity) {
        activityStack.addLast(activity);
    }

    /**
     * 从栈中移除Activity
     */
    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 获取Activity栈中的Activity数量
     */
    public int getActivityStackSize() {
        return activityStack.size();
    }

    public void forcedOffline() {
        // Activities are finished newest first, down to the first one added, which stays open. An
        // empty or single-entry list is left as is.
        while(activityStack.size() > 1) {
            Activity activity = activityStack.removeLast();
            activity.finish();
        }
    }

    private String pushToken;

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getPushToken() {
        return pushToken;
    }


    /**
     * Core and maximum are both 5 and the queue is unbounded, so five tasks run at once and the
     * rest wait.
     */
    private ExecutorService pool = new ThreadPoolExecutor(
            5,
            5,
            100,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    public void uninit() {
        // Queued tasks still run after this, but later runOnThread calls are rejected.
        pool.shutdown();
    }

    public void runOnThread(Runnable runnable) {
        pool.submit(runnable);
    }


    static {
        // This runs when the class loads, before onCreate.
        System.loadLibrary("p2pclt");
    }
}
