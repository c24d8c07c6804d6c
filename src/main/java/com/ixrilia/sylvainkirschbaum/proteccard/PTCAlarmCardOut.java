/*
 * Forwards an alarm to PTCService as an "ActionToPTCService" broadcast carrying the command
 * "NotifCardOut" in its "data" extra. The log line only reports PTCService.PTC_CARD.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PTCAlarmCardOut extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("Alamr", "onReceiveCardOut: " + PTCService.PTC_CARD);

        Intent CardOut = new Intent("ActionToPTCService");
        CardOut.putExtra("data", "NotifCardOut");
        context.sendBroadcast(CardOut);
    }
}
