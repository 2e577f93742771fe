package com.nortador.smartbackbrace.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nortador.smartbackbrace.application.SbbApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host's part in the tests: Bluetooth LE on, a service created and its binder registered for
 * bindService (Robolectric starts none), and screens opened the way the app opens them.
 */
public final class Host {
    private Host() {
    }

    public static SbbApplication app() {
        return (SbbApplication) RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter enableBluetooth() {
        Application app = app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = app();
        T service = Robolectric.setupService(serviceClass);
        // As on Android, unbindService does not report the service as lost.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), service.onBind(null));
        return service;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** MainActivity in debug mode, on the app's own mock brace, once it has read the ruleset. */
    public static MainActivity startMain() {
        enableBluetooth();
        bind(MockSbbBluetoothService.class);
        MainActivity.isDebugService = true;
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            idle(2000);
            return main;
        } finally {
            MainActivity.isDebugService = false;
        }
    }

    public static MonitoringActivity startMonitoring() {
        return next(startMain(), MonitoringActivity.class);
    }

    /** Starts the screen that the given one asked for last, which must be of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
