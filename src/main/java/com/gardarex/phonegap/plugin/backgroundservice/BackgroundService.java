package com.gardarex.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * Runs doWork on a timer on the main looper. The period is the value stored under
 * getClass().getName() + ".Milliseconds" in the default shared preferences, read afresh for each
 * period. The app binds to the service to reach its config and its latest result.
 */
public abstract class BackgroundService extends Service {

    /**
     * doWork runs on the main thread, so any time it blocks also blocks the app's UI.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private boolean timerRunning = false;
    private JSONObject latestResult;

    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            latestResult = doWork();
            // doWork may have stopped the timer, e.g. a disabled service that destroys itself.
            if (timerRunning) {
                scheduleNextRun();
            }
        }
    };

    protected abstract JSONObject doWork();

    protected abstract JSONObject getConfig();

    protected abstract void setConfig(JSONObject config);

    protected abstract JSONObject initialiseLatestResult();

    protected abstract void onTimerEnabled();

    protected abstract void onTimerDisabled();

    @Override
    public void onCreate() {
        super.onCreate();
        latestResult = initialiseLatestResult();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands leave the single chain of posted runs alone.
        if (!timerRunning) {
            timerRunning = true;
            // The first run comes one full period after start, with the period read now, before
            // any config is set through the binder.
            scheduleNextRun();
            onTimerEnabled();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timerRunning) {
            timerRunning = false;
            // Drops the pending run so doWork is not called on a destroyed service.
            timerHandler.removeCallbacks(timerTask);
            onTimerDisabled();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    private void scheduleNextRun() {
        // Read for every period, so a new value takes effect from the next scheduling; 10000 ms
        // when unset.
        int milliseconds = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(getClass().getName() + ".Milliseconds", 10000);
        timerHandler.postDelayed(timerTask, milliseconds);
    }

    /**
     * The app's way in: getConfig, setConfig and the result of the latest run.
     */
    public class ServiceBinder extends Binder {
        public JSONObject getConfig() {
            return BackgroundService.this.getConfig();
        }

        public void setConfig(JSONObject config) {
            BackgroundService.this.setConfig(config);
        }

        public JSONObject getLatestResult() {
            return latestResult;
        }
    }
}
