package com.ixnenor.gameflux;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app in Robolectric from its launcher, accepts the Terms
 * and Privacy dialogs, reaches the main screen and writes a screenshot of each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity splash = AppDriver.launch();
        System.out.println("Splash screen: " + AppDriver.screenshot(splash, "screen-1-splash"));
        AppDriver.acceptAgreements();
        Activity main = AppDriver.follow(splash);
        AppDriver.idle(2000);
        System.out.println(main.getClass().getSimpleName() + ": " + AppDriver.screenshot(main, "screen-2-main"));
    }
}
