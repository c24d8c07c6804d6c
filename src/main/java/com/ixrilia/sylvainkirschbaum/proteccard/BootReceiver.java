/*
 * Starts PTCService whenever this receiver gets a broadcast, but only if two values saved as
 * private app files show a logged-in user and a stored device name. Each check reads the file
 * named by its key. A missing or unreadable file yields the given default, false or null, and that
 * blocks the start.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent ServiceIntent = new Intent(context, PTCService.class);
        // Both checks must pass. The boolean read is true only when the file holds "true" in any
        // letter case, and the string read returns null only when the file cannot be opened or
        // read.
        if(GetDataIn(null, "UserLogged", false, context) && GetDataIn(null, "DeviceName", null,  context) != null) //Si connecte et perfece device enregistrer
        {
            // From Android O on, a background start must go through startForegroundService, and
            // the service is then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(ServiceIntent);
            }
            else
            {
                context.startService(ServiceIntent);
            }
        }
    }

    //---------------------------------------- GET DATA IN --------------------------------------//
    private boolean GetDataIn(String SharedPreference, String Key, boolean DefaultValue, Context context)
    {
        try
        {
            FileInputStream InPutStream = context.openFileInput(Key);
            // The buffer is sized from available() and filled in one read, so the file's content
            // becomes the value.
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            // For example, a file holding "TRUE" gives true, while "yes" or an empty file gives
            // false.
            return Boolean.parseBoolean(new String(ByteRead));
        }
        catch (Exception e)
        {
            Log.i("SaveDataError", "GetDataIn: " + e);
            // Any failure, such as a file not yet written, falls back to DefaultValue.
            return DefaultValue;
        }
    }

    //---------------------------------------- GET DATA IN --------------------------------------//
    private String GetDataIn(String SharedPreference, String Key, String DefaultValue, Context context)
    {
        try
        {
            FileInputStream InPutStream = context.openFileInput(Key);
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            return new String(ByteRead);
        }
        catch (Exception e)
        {
            Log.i("SaveDataError", "GetDataIn: " + e);
            return DefaultValue;
        }
    }
}
