/*
 * Checks the launcher path with no site started: accepting the agreement dialogs leads from the
 * splash screen to MainActivity with three tabs and a navigation drawer.
 */
package com.ixnenor.gameflux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    @Test
    public void launcherLeadsThroughTheAgreementsToTheMainScreen() throws Exception {
        Activity splash = AppDriver.launch();
        assertTrue(splash instanceof SplashScreenActivity);
        // The splash screen only moves on after its agreement dialogs are accepted.
        AppDriver.pressPositiveButtons();
        Activity main = AppDriver.follow(splash);
        assertTrue(main instanceof MainActivity);
        // Tab 0 is Boards and tab 2 is PM, the positions the other tests store as
        // "MainActivityPos".
        assertEquals(3, main.getActionBar().getTabCount());
        assertEquals("Boards", main.getActionBar().getTabAt(0).getText());
        assertEquals("PM", main.getActionBar().getTabAt(2).getText());
        assertNotNull((DrawerLayout) main.findViewById(R.id.drawer_layout));
    }
}
