/*
 * Robolectric tests of the splash screen's routing. Each test calls start(), which runs
 * SplashScreen through setup(), asserts it is already finishing and returns the intent it started
 * next. With no UserLogged file the tests expect OnBoarding. With the app-private UserLogged file
 * holding "true" they expect MainActivity.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private Intent start() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(controller.get().isFinishing());
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void opensOnBoardingForANewUser() {
        assertEquals(OnBoarding.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void opensMainActivityWhenLogged() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The file is written before start(), because setup() has already finished the splash
        // screen by the time start() returns.
        OutputStream out = context.openFileOutput("UserLogged", Context.MODE_PRIVATE);
        out.write("true".getBytes());
        out.close();
        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
    }
}
