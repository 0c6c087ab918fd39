package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    /** Also the start command: launches the app as a new user meets it and prints the screen. */
    @Test
    public void launchWithoutSessionShowsStartPage() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(StartPageActivity.class.getName(), next.getComponent().getClassName());

        StartPageActivity startPage = Robolectric.buildActivity(StartPageActivity.class, next).setup().get();
        System.out.println(describe(startPage));
    }
}
