/*
 * Relays a periodic trigger to PTCService by broadcasting "ActionToPTCService" with "data" set to
 * "NewReco". Each received broadcast sends exactly one such command, whatever the incoming intent
 * holds.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PTCPeriodicConnect extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("PeriodicConnect", "onReceive: Send NEw reco ");

        //Send Intent for New Reco in PTC Service
        Intent RecoIntent = new Intent("ActionToPTCService");
        RecoIntent.putExtra("data", "NewReco");
        context.sendBroadcast(RecoIntent);
    }
}
