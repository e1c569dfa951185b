package ie.valvovo.ftv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tells the user what the upgrade is for and offers to open the upgrade page in MyWebView.
 * SignupDialogFragment and UpgradeOnPlayDialogFragment change only the texts and the page.
 */
public class UpgradeDialogFragment extends DialogFragment 
{
	String sTitle = "Upgrade Your Package";
	String sMessage = "Upgrade your package to watch more channels.";
	String sButtonText = "Upgrade";
	String sPageUrl = Configuration.upgradeUrl;

	// builds the dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    builder.setMessage(sMessage)
	           .setTitle(sTitle)
	           .setPositiveButton(sButtonText, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // open the page in the app's web view
	            	   Intent intentWebView = new Intent("ie.valvovo.ftv1.MyWebView");
	            	   Bundle b = new Bundle();
	            	   b.putString("myURL", sPageUrl);
	            	   intentWebView.putExtras(b);
	            	   startActivity(intentWebView);
	               }
	           })
	           .setNegativeButton("Close", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   UpgradeDialogFragment.this.dismiss();
	               }
	           });

	    return builder.create();
	}
}
