/*
 * Walks the app on Robolectric, starting from the launcher intent. Each screen is built through
 * setup(), then one printed line gives its simple class name, whether it is finishing and, where
 * an OnBoardingFlipper is among its views, the resource name of the shown pane. The next intent is
 * the one that screen started, and the walk stops when it started none.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app on its host, Robolectric, from the manifest's launcher activity, and
 * prints each screen it goes through. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // An intent with only an action has no component, so the walk stops here with an
            // exception.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            ViewFlipper flipper = activity.findViewById(R.id.OnBoardingFlipper);
            System.out.println("Screen: " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                    + (flipper == null ? "" : ", pane " + activity.getResources().getResourceEntryName(flipper.getCurrentView().getId())));
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
