package com.ixnenor.gameflux;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the site replacement, runs the app in Robolectric from its
 * launcher, accepts the Terms and Privacy dialogs, reaches the main screen and writes a screenshot of each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        SiteServer.start();
        Activity splash = AppDriver.launch();
        System.out.println("Splash screen: " + AppDriver.screenshot(splash, "screen-1-splash"));
        AppDriver.pressPositiveButtons();
        Activity main = AppDriver.follow(splash);
        AppDriver.idle(2000);
        AppDriver.pressPositiveButtons();
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawers();
        AppDriver.idle(1000);
        System.out.println(main.getClass().getSimpleName() + ": " + AppDriver.screenshot(main, "screen-2-main"));
    }
}
