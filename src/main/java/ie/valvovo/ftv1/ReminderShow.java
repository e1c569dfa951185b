package ie.valvovo.ftv1;

import android.app.Activity;
import android.os.Bundle;

/**
 * This activity exists only to host the reminder dialog and finishes when that dialog detaches.
 */
public class ReminderShow extends Activity implements ReminderDialogFragment.CallBack
{
	// global variables
	String sProgName;
	String sChanName;
	String sProgTime;
	
	
	// events
	// ------
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
	    
        // read parameters
	    Bundle b = this.getIntent().getExtras();
	    // These keys match the ones RemindService puts into the intent; a missing key reads as
	    // null.
	    sProgName = b.getString("prog");
	    sChanName = b.getString("chan");
	    sProgTime = b.getString("time");

	    
	    // show dialog here, unless it was restored with the screen (after a turn)
	    ReminderDialogFragment myDialog = (ReminderDialogFragment) getFragmentManager().findFragmentByTag("iBoxReminder");
	    boolean bRestored = myDialog != null;
	    if (!bRestored) {
	    	myDialog = new ReminderDialogFragment();
	    }
	    
	    // pass reminder details to the dialog fragment
	    myDialog.sProgName = sProgName;
	    myDialog.sChanName = sChanName;
	    myDialog.sProgTime = sProgTime;
	    
	    // show it
	    if (!bRestored) {
	    	myDialog.show(getFragmentManager(), "iBoxReminder");
	    }
	    
    }
	
	
	// CALLBACK function for the dialog fragment
	@Override
	public void onMyDialogFragmentDetached()
	{
		// now close activity
		ReminderShow.this.finish();
	}
	
}
