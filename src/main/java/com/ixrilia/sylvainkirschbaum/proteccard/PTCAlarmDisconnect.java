/*
 * Forwards an alarm to PTCService by sending an "ActionToPTCService" broadcast whose "data" extra
 * carries "NotifDisconnect". Nothing from the received intent is used.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PTCAlarmDisconnect extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("Alamr", "onReceiveDisconnect: ");

        Intent Disconnect = new Intent("ActionToPTCService");
        Disconnect.putExtra("data", "NotifDisconnect");
        context.sendBroadcast(Disconnect);
    }
}
