/*
 * Shows the account menu and routes each button press. Status and history open the web-view
 * activity with an account URL that ends in the stored device token. Sign-out deletes that token
 * and moves to the unregistered menu. onCreate calls GetToken before any click can arrive, so
 * sDevToken is filled first; with no stored token it stays empty and the URLs end in a bare
 * "token=".
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class AcctMenu extends Activity implements View.OnClickListener {

	Button btnBank;
	Button btnStatus;
	Button btnHistory;
	Button btnSignout;
	
	/**
	 * Appended to the account URLs; stays empty unless GetToken finds a stored value.
	 */
	String sDevToken = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_menu);

		btnStatus = (Button)findViewById(R.id.btnAcctStatus);
		btnHistory = (Button)findViewById(R.id.btnAcctHist);
		btnSignout = (Button)findViewById(R.id.btnAcctSignOut);
		
		btnStatus.setOnClickListener(this);
		btnHistory.setOnClickListener(this);
		btnSignout.setOnClickListener(this);
		
		// Must run before any click so the handlers below append the real token.
		GetToken();

		btnStatus.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btnAcctStatus:
			  // The web-view activity is started by action string and reads its target address
			  // from the "myURL" extra.
			  Intent intentWebView1 = new Intent("ie.valvovo.ftv1.MyWebView");
			  Bundle b1 = new Bundle();
			  String sLogCall1 = Configuration.acctStatusUrlRoot + sDevToken;
			  b1.putString("myURL", sLogCall1);
			  intentWebView1.putExtras(b1);
			  startActivity(intentWebView1);
			  break;
		case R.id.btnAcctHist:
			  Intent intentWebView2 = new Intent("ie.valvovo.ftv1.MyWebView");
			  Bundle b2 = new Bundle();
			  String sLogCall2 = Configuration.acctHistUrlRoot + sDevToken;
			  b2.putString("myURL", sLogCall2);
			  intentWebView2.putExtras(b2);
			  startActivity(intentWebView2);
			  break;
		case R.id.btnAcctSignOut:
		    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		    // commit writes synchronously, so the token is gone before the unregistered menu
		    // starts and can look for it.
		    myPrefs.edit().remove("TokenAC").commit();
		    
		    Toast.makeText(getApplicationContext(),"You have been logged out.",Toast.LENGTH_LONG).show();
		                  
			Intent intent = new Intent("ie.valvovo.ftv1.UnregMenu");
			startActivity(intent);
			// finish takes this menu off the back stack, so Back cannot return to the signed-out
			// account screen.
			finish();
			break;
		}
	}

	
    // Loads the stored device token; returns true when a non-empty token exists
    private boolean GetToken() {
        boolean hasToken = false;
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (myPrefs.contains("TokenAC")){
            sDevToken = myPrefs.getString("TokenAC","");
            // A stored empty string counts as no token, the same as a missing key.
            if (sDevToken.length()>=1){
                hasToken=true;  
            }
        }
        return hasToken;
    }
	
}
