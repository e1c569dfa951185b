package ie.valvovo.ftv1;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * This schedules the repeating wakeful alarm that runs RemindService.
 */
public class RemindListener implements WakefulIntentService.AlarmListener 
{
	final long iAlarmRepeatInterval = 1000 * 60 * 2;	// 2 minutes
	
	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi,
			Context context) {
		// The first alarm fires one minute after scheduling and then about every two minutes.
		// Because it is inexact, the system may shift it.
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime () +	// trigger time, current time plus x milliseconds
				60000, 					// this is when the alarm will start
				iAlarmRepeatInterval, 	// this the interval ie. like repeat every x milliseconds, inexact interval
				pi);					// metod/intent to run
	}	  
	  
	@Override
	public void sendWakefulWork(Context context) {
	    WakefulIntentService.sendWakefulWork(context, RemindService.class);
	}
	  
	@Override
	public long getMaxAge() {
	    // if we do not check in every x mins, the alarm manager will assume the service died
		return (iAlarmRepeatInterval * 2);
	}
}
