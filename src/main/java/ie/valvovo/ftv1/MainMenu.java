package ie.valvovo.ftv1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * displays button page for navigation to various activities such as
 *   EPG/Channel guides
 *   Faves
 *   Account functions
 *   
 */
public class MainMenu extends Activity implements View.OnClickListener
{
	// global variables
	String sFaveChans;

    // ini views
    Button btnChanList;
    Button btnChanGuide;
	Button btnFavourites;
	Button btnMyAccount;
	Button btnHelp;
	Button btnUpgrade;

    /**
     * Each of the six lookups below is used without a null check, so every one of these button IDs
     * must exist in main_menu.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        // wire up view IDs
        btnChanList = (Button) findViewById(R.id.btnChanList);
        btnChanGuide = (Button) findViewById(R.id.btnChanGuide);
		btnFavourites = (Button) findViewById(R.id.btnFavourites);
		btnMyAccount = (Button) findViewById(R.id.btnMyAccount);
		btnHelp = (Button) findViewById(R.id.btnHelp);
		btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
		// ini click events
        btnChanList.setOnClickListener(this);
        btnChanGuide.setOnClickListener(this);
		btnFavourites.setOnClickListener(this);
		btnMyAccount.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnUpgrade.setOnClickListener(this);
		
		
		// hide upgrade option if using one of the TOP packages
		if (Configuration.bOnTopPackage)
		{
			// GONE removes the button from the layout so the remaining buttons close up; INVISIBLE
			// would leave a gap.
			btnUpgrade.setVisibility(View.GONE);
		}
		
		// set default focus to 'Channel List'
		btnChanList.requestFocus();
    }
    
    @Override
    protected void onResume()
    {
		// Focus is requested again here so that returning from any child screen lands back on
		// Channel List.
		super.onResume();
		
		// set default focus to 'Channel List'
		btnChanList.requestFocus();
    }
    
    @Override
	public void onClick(View v)
	{
		// All six buttons share this listener and are told apart by view ID, so an ID not listed
		// here does nothing.
		switch(v.getId())
		{
			// show channel guide
			case R.id.btnChanGuide:
				Intent intentEpg = new Intent("ie.valvovo.ftv1.EpgGrid");
				// The toast is shown before the activity is started so it is visible while the
				// grid opens.
				Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_LONG).show();
				startActivity(intentEpg);
				break;
				
			// show channel list
			case R.id.btnChanList:
				Intent intent = new Intent("ie.valvovo.ftv1.IboxChanList");
				startActivity(intent);
				break;
				
			// show favourites
			case R.id.btnFavourites:
				// load faves intent if they have any, otherwise edit faves
				boolean bFavourites = GetFaveChans();
				// The editor opens instead when the key is missing or holds an empty string.
				if (bFavourites)
				{
					Intent intentFav = new Intent("ie.valvovo.ftv1.Favourites");
					startActivity(intentFav);
				}
				else
				{
					Intent intentFavEdit = new Intent("ie.valvovo.ftv1.FavesEdit");
					startActivity(intentFavEdit);
				}
				break;
				
			// SHOW HELP
			case R.id.btnHelp:
				Intent intentWebView = new Intent("ie.valvovo.ftv1.MyWebView");
				Bundle b = new Bundle();
				// The page address travels under the "myURL" extra key, and it is the only data
				// this screen sends.
				b.putString("myURL", "http://www.tvhelp.example/mock/GtvHelpMainV03.htm");
				intentWebView.putExtras(b);
				startActivity(intentWebView);
				break;
	
			// ACCOUNT INFO
			case R.id.btnMyAccount:
				Intent intentAcct = new Intent("ie.valvovo.ftv1.AcctMenu");
				startActivity(intentAcct);
				break;
				
			// UPGRADE PACKAGE
			case R.id.btnUpgrade:	
				// show an upgrade notice
				UpgradeDialogFragment udf = new UpgradeDialogFragment();
				// The "upgrade" tag names this fragment in the fragment manager.
				udf.show(getFragmentManager(), "upgrade");
				break;
			
		}
	}
	
	
	
    /**
     * check if user has faves in sharedprefs
     */
	private boolean GetFaveChans()
	{
		// This is true only when "FaveChanList" exists and has at least one character. It also
		// leaves the stored value in sFaveChans.
		boolean bOutput = false;
		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (myPrefs.contains("FaveChanList"))
		{
			sFaveChans = myPrefs.getString("FaveChanList", "");
			if (sFaveChans.length() >= 1)
			{
				bOutput = true;
			}
		}
	
		return bOutput;
	}
    

}
