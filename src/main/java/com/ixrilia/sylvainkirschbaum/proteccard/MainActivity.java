package com.ixrilia.sylvainkirschbaum.proteccard;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's main screen, opened by SplashScreen, the sign-in paths and the service's notifications.
 * Its screens are not part of this code.
 */
public class MainActivity extends AppCompatActivity {
}
