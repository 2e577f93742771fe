package com.nortador.smartbackbrace.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.model.MonitoringRuleset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start: MainActivity in debug mode binds the app's own mock brace, connects, reads its
 * ruleset and opens the monitoring screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        MainActivity.isDebugService = false;
    }

    @Test
    public void debugModeConnectsToTheMockAndOpensMonitoring() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The host's part: Robolectric starts no service on bindService, so the mock is created
        // here and its binder handed to the activity's connection.
        MockSbbBluetoothService mock = Robolectric.setupService(MockSbbBluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, MockSbbBluetoothService.class),
                new ComponentName(app, MockSbbBluetoothService.class), mock.onBind(null));
        MainActivity.isDebugService = true;

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        MonitoringRuleset ruleset = ((SbbApplication) app).getRuleset();
        assertEquals(200, ruleset.getStrainOrigin());
        assertEquals(400, ruleset.getStrainDelta());
        assertEquals(20, ruleset.getConsecutive());
        assertEquals(mock, ((SbbApplication) app).getSbbBluetoothService());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MonitoringActivity.class.getName(), next.getComponent().getClassName());
    }
}
