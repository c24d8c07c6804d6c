/*
 * Routes the app at launch: it reads a saved remember-me flag from an app-private file and opens
 * either the main screen or onboarding, then finishes itself.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.FileInputStream;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //check if remember me
        boolean RememberMe = GetDataIn(null,"UserLogged", false);

        //start intent and destroy
        Intent ProtecCardMain;
        // Only a file holding "true" (case ignored) leads to MainActivity; a missing file or any
        // other text goes to onboarding.
        if (RememberMe) {
            ProtecCardMain = new Intent(this, MainActivity.class);
            startActivity(ProtecCardMain);
            finish();
        } else {
            ProtecCardMain = new Intent(this, OnBoarding.class);
            startActivity(ProtecCardMain);
            finish();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    private boolean GetDataIn(String SharedPreference, String Key, boolean DefaultValue){
        try{
            FileInputStream InPutStream = openFileInput(Key);
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            // Parsing replaces DefaultValue, so readable text other than "true" gives false rather
            // than the default; on any exception the default is returned unchanged.
            DefaultValue = Boolean.parseBoolean(new String(ByteRead));
        }catch(Exception e){
            Log.i("SaveDataError", "GetDataIn: " + e);
        }

        return DefaultValue;
    }
}
