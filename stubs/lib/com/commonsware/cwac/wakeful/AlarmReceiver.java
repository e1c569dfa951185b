/*
 * Part of the CWAC Wakeful stand-in: receives the alarm that WakefulIntentService.scheduleAlarms
 * set and calls the listener's sendWakefulWork.
 */
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String name = intent.getStringExtra(WakefulIntentService.EXTRA_LISTENER);
            WakefulIntentService.AlarmListener listener =
                    (WakefulIntentService.AlarmListener) Class.forName(name).getDeclaredConstructor().newInstance();
            listener.sendWakefulWork(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
