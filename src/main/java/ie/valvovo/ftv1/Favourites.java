package ie.valvovo.ftv1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

/**
 * Shows the favourite channels as a grid, loaded from a URL built from the stored favourites
 * string.
 */
public class Favourites extends DataActivity implements View.OnClickListener {
	public static final String TAG = "Favourites";
	public static final int MENU_SEARCH = 2;
	
	GridAdapter myAdapter;
	Button btnEditFaves;

	String sFaveChans;
	public String[] mCategories = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.favourites);

		btnEditFaves = (Button) findViewById(R.id.btnFavesEdit);
		btnEditFaves.setOnClickListener(this);
	}

	/**
	 * Preferences are re-read on every resume, so changes made in FavesEdit show on return.
	 */
	@Override
	protected void onResume() {
		//Determine if favourites have been set
		if (GetFaveChans() == false) {
			//Blank gridview and throw up a -set favourites message in place
			GridView gridview = (GridView) findViewById(R.id.gridViewFaves);
			// Placeholder grid shown when no favourites are stored.
			gridview.setAdapter(new EmptyGridAdapter());
			// The next load makes a new grid adapter, and the message starts nothing.
			myAdapter = null;
			gridview.setOnItemClickListener(null);

			//Set URL to nothing
			sDataURL = "";
		} else {
			// The stored string goes into the query as it is, e.g. "list=A,B".
			sDataURL = "http://www.tvguide.example/rayon/GtvGetFavesList.aspx?list=" + sFaveChans;
		}

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFavesEdit:
			Intent intent = new Intent("ie.valvovo.ftv1.FavesEdit");
			startActivity(intent);
			break;
		}
	}

	//Get variables from sharedPrefs and return sFaveChans
	private boolean GetFaveChans () {
		boolean hasFaves = false;

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (myPrefs.contains("FaveChanList") == true) {
			sFaveChans = myPrefs.getString("FaveChanList", "");
			if (sFaveChans.length() >= 1) {
				hasFaves = true;
			}
		}

		return hasFaves;
	}

	@Override
	void onDataComplete() {  
		GridView gridview = (GridView) findViewById(R.id.gridViewFaves);
		// The adapter is created when the grid lacks one. Later loads only notify it.
		if (myAdapter == null) {
			myAdapter = new GridAdapter(this);
			gridview.setAdapter(myAdapter);

			//Hide the scroll bar
			gridview.setVerticalScrollBarEnabled(false);
		} else {
			myAdapter.notifyDataSetChanged();  
		}

		// The listener is set again on every load. It reads mChans when the click happens.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {        	
				//If token exists then go
				if (TokenExists() == true) {
					//Get code of selected channel
					String sSelectedChanCode = mChans.get(position).code;

					//Create list of channels which contain package items.
					//Check that current item is not invalid, i.e. not in package
					if (Configuration.chansInPackage.contains(sSelectedChanCode)) {

						//Create place to save channels
						String[] arChanCodes = new String[mChans.size()];
						// This is an index into the filtered playable list. For example, grid
						// codes A,B,C with package A,C and a click on C give chans [A,C] and
						// position 1.
						int iChanPositionInPackage = 0;  //Position inside valid channels, not the larger list, or long list of favourites
						int iPositionTracker = 0;

						for (int i = 0; i < mChans.size(); i ++) {
							//Test if channel is in predefined package list for playable channels
							Video thisVid = mChans.get(i);
							String sCurrentCode = thisVid.code;

							//Test if current item is in list of channels included in current package
							if (Configuration.chansInPackage.contains(sCurrentCode) == true) {
								//Save it
								arChanCodes[iPositionTracker] = thisVid.code;

								//Save it's position if it is the clicked video
								if (sSelectedChanCode.equalsIgnoreCase(sCurrentCode)) {
									iChanPositionInPackage = iPositionTracker;
								}

								//Increase the array position.  This has to be done separately from the outer array
								//index, becaus we only want to deal with valid channels, not invalid ones.
								iPositionTracker++;
							} 
						}

						//Resize the array down to the size of valid channels only
						String[] arFilteredChanCodes = new String[iPositionTracker];
						// arChanCodes is sized to the whole grid, which can exceed the playable
						// channels, so only the filled prefix is copied.
						for (int i = 0; i < arFilteredChanCodes.length; i++) {
							arFilteredChanCodes[i] = arChanCodes[i];
						}

						//Bundle up the parameters
						Intent intent = new Intent("ie.valvovo.ftv1.IboxPlayerAct");
						Bundle bundle = new Bundle();
						bundle.putInt("position", iChanPositionInPackage);
						bundle.putStringArray("chans", arFilteredChanCodes);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						//Throw up upgrade dialog
						UpgradeOnPlayDialogFragment udf = new UpgradeOnPlayDialogFragment();

						// Shown when the clicked channel is not in Configuration.chansInPackage.
						udf.show(getFragmentManager(), "upgrade");
					}
				} else {
					Toast.makeText(getApplicationContext(), "You cannot play this channel, because you are not logged in.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Returns true only when "TokenAC" exists and is non-empty.
	 */
	private boolean TokenExists() {
		boolean hasToken = false;

		//Determine if a login token has been saved
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (myPrefs.contains("TokenAC") == true) {
			String sDevToken  = myPrefs.getString("TokenAC", "");
			if (sDevToken.length() >= 1) {
				hasToken = true;
			}
		}
		return hasToken;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add( Menu.NONE, MENU_SEARCH, Menu.NONE, "Programme Search");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch ( item.getItemId() ) {
		case MENU_SEARCH:
			Intent intent = new Intent("ie.valvovo.ftv1.SearchEPG");
			startActivity(intent);
			handled = true;
			break;
		}

		// Items not handled here go to the base class.
		if (!handled) handled = super.onOptionsItemSelected(item);

		return handled;
	}
}
