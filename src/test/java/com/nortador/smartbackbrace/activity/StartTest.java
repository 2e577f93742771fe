package com.nortador.smartbackbrace.activity;

import static org.junit.Assert.assertEquals;

import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.model.MonitoringRuleset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity in debug mode binds the app's own mock brace, connects, reads its
 * ruleset and opens the monitoring screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void debugModeConnectsToTheMockAndOpensMonitoring() {
        MainActivity main = Host.startMain();

        SbbApplication app = Host.app();
        assertEquals(MockSbbBluetoothService.class, app.getSbbBluetoothService().getClass());
        MonitoringRuleset ruleset = app.getRuleset();
        assertEquals(200, ruleset.getStrainOrigin());
        assertEquals(400, ruleset.getStrainDelta());
        assertEquals(20, ruleset.getConsecutive());
        Host.next(main, MonitoringActivity.class);
    }
}
