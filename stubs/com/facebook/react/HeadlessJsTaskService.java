// Stand-in for React Native, which cannot run here: only the members this project calls.
// There is no JS engine to run a task in, so each started task is kept in startedTasks.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class HeadlessJsTaskService extends Service {
    public static final List<HeadlessJsTaskConfig> startedTasks = new CopyOnWriteArrayList<>();

    private static PowerManager.WakeLock wakeLock;

    protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig config = intent == null ? null : getTaskConfig(intent);
        if (config != null) {
            startedTasks.add(config);
        }
        // Stops at once, whereas React Native's service stays up until its tasks finish and
        // returns START_REDELIVER_INTENT after starting one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The started task has nothing left to run, so the wake lock is let go.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void acquireWakeLockNow(Context context) {
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }
}
