package ie.valvovo.ftv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

/**
 * The three strings must be set before show(), because onCreateDialog reads them.
 */
public class ReminderDialogFragment extends DialogFragment 
{
	public String sProgName;
	public String sChanName;
	public String sProgTime;
	
	// callback interface
	public interface CallBack
	{
		public void onMyDialogFragmentDetached();
	}
	
	// callback object
	public CallBack mCallBack;
	
	// builds the reminder dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
	    
		String sMessage = sProgName + " on " + sChanName + " starts at " + sProgTime;
		String sTitle = "TV Reminder";
		String sButtonText = "OK";
		
		// program to remove dialog after x milliseconds
		timerDelayRemoveDialog(90000);
		
	    // 1. Instantiate an AlertDialog.Builder with its constructor
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // 2. Chain together various setter methods to set the dialog characteristics
	    builder.setMessage(sMessage)
	           .setTitle(sTitle)
	           .setPositiveButton(sButtonText, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // User clicked OK button
	            	   ReminderDialogFragment.this.dismiss();
	               }
	           });

	    // 3. Get the AlertDialog from create()
	    return builder.create();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// assign calling activity to reference in interface
		mCallBack = (CallBack) activity;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
	    // Notify the Activity the Fragment has been detached.
	    mCallBack.onMyDialogFragmentDetached();
	}
	

	
	public void timerDelayRemoveDialog(long time) {
		   // Handler() binds to the looper of the calling thread, which is the main thread when
		   // called from onCreateDialog.
		   new Handler().postDelayed(new Runnable(){
		        public void run() {
		        	// By then the screen may have been left with its state saved, or turned, which
		        	// replaces this fragment with a restored one that has its own timer.
		        	if (isAdded()) {
		        		dismissAllowingStateLoss();
		        	}
		        }
		 }, time);
	}
	
	
}
