package com.huawei.deviceCloud.microKernel.util;

import android.util.Log;

/** Stand-in (push SDK): logs its arguments joined, with the stack trace of a last Throwable. */
public final class EXLogger {
    private static final String TAG = "microKernel";
    private static final EXLogger INSTANCE = new EXLogger();

    public static EXLogger getInstance() {
        return INSTANCE;
    }

    public void d(Object... parts) {
        Log.d(TAG, join(parts), error(parts));
    }

    public void i(Object... parts) {
        Log.i(TAG, join(parts), error(parts));
    }

    public void w(Object... parts) {
        Log.w(TAG, join(parts), error(parts));
    }

    public void e(Object... parts) {
        Log.e(TAG, join(parts), error(parts));
    }

    private static String join(Object[] parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(part);
        }
        return text.toString();
    }

    private static Throwable error(Object[] parts) {
        Object last = parts.length == 0 ? null : parts[parts.length - 1];
        return last instanceof Throwable ? (Throwable) last : null;
    }
}
