/*
 * Stand-in for CWAC Wakeful's WakefulIntentService, which the package registries reached here do
 * not serve. Only the members the app calls: an IntentService whose work runs while a partial
 * wake lock is held, and the repeating alarm that AlarmReceiver turns into that work.
 */
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);

        void sendWakefulWork(Context context);

        long getMaxAge();
    }

    static final String EXTRA_LISTENER = "com.commonsware.cwac.wakeful.LISTENER";

    private static PowerManager.WakeLock wakeLock;

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cwac:wakeful");
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    protected abstract void doWakefulWork(Intent intent);

    public static void sendWakefulWork(Context context, Class<?> serviceClass) {
        getLock(context).acquire();
        context.startService(new Intent(context, serviceClass));
    }

    /** Hands the alarm's PendingIntent, aimed at AlarmReceiver, to the listener to schedule. */
    public static void scheduleAlarms(AlarmListener listener, Context context, boolean force) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_LISTENER, listener.getClass().getName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        listener.scheduleAlarms(mgr, pi, context);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
