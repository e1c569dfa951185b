package ie.valvovo.ftv1;

import android.content.Intent;
import android.os.Bundle;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class RemindService extends WakefulIntentService {
	
	// constructor
	public RemindService() {
		super("RemindService");
	}
    
	// business end
	@Override
	protected void doWakefulWork(Intent intent) {
	    
		// get reminder details
		RemindProg rp;
		// Any failure while opening or reading the database counts as "no reminder", so this alarm
		// run ends without showing anything.
		try
		{
			// open db and get data
			DataLayer dl = new DataLayer(getApplicationContext());
			dl.dbOpen();
			rp = dl.GetNextReminder();
			
			// close db
			dl.dbClose();
		}
		catch (Exception e1)
		{
			rp = null;
		}
		
		
		// if all is well, launch reminder
		if (null != rp)
		{
    		Intent intRemind = new Intent("ie.valvovo.ftv1.ReminderShow");
    	    // This flag is required to start an activity from a service context.
    	    intRemind.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
    	    Bundle b = new Bundle();
    		b.putString("prog", rp.ProgName);
    		b.putString("chan", rp.ChanName);
    		b.putString("time", rp.ProgTime);
    		intRemind.putExtras(b);
    		startActivity(intRemind);

		}
	}

}
