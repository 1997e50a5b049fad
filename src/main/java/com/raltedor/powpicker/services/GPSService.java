/*
 * Android service that keeps the application's location tracking running. On creation it starts a
 * background looper thread, publishes itself as a static instance and asks the Main application to
 * start its location service. It stops itself when a "gsmcc_finish" broadcast arrives, which quit
 * sends, so other components can end it without holding a reference. getInstance returns the most
 * recently created instance, or null before one is created.
 */
package com.raltedor.powpicker.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.raltedor.powpicker.activity.Main;

public class GPSService extends Service {
    private final String TAG = getClass().getSimpleName();

    private static GPSService sInstance = null;
    private Looper mServiceLooper;

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("GPSService");
        thread.start();
        mServiceLooper = thread.getLooper();
        // Setup and receiver registration happen only when the thread yielded a looper; otherwise
        // the error is logged and no instance is published.
        if (mServiceLooper != null) {
            sInstance = this;
            this.start();
            // register receivers
            IntentFilter finishFilter = new IntentFilter("gsmcc_finish");
            registerReceiver(mFinishReceiver, finishFilter);
        } else {
            Log.e(TAG, "Creating Service error");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Destroying " + TAG);
        mServiceLooper.quit();
        sInstance.stopSelf();
        // unregister receivers
        unregisterReceiver(mFinishReceiver);
    }

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sInstance != null) {
                sInstance.stopSelf();
            }
        }
    };

    public static GPSService getInstance()
    {
        return sInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    public void start() {
        Main trafficApplacation =
                (Main)getApplication();
        trafficApplacation.startLocationService();
    }

    public void stop() {
        Main trafficApplacation =
                (Main)getApplication();
        trafficApplacation.stopLocationService();
    }

    public void quit(){
        sendBroadcast(new Intent("gsmcc_finish"));
    }

}
