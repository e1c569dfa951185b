package ie.valvovo.ftv1;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Lets the user tick favourite channels. The choices are stored as one comma-separated string of
 * channel codes under the "FaveChanList" preference.
 */
public class FavesEdit extends ListActivity {
	//Fields
	private static final String LOG_TAG = "FavesEdit";
	private JSONDownloader mJSONDownloader;

	/**
	 * These three lists run in parallel: index i in each is the same channel and the same list
	 * row, so they are always appended together.
	 */
	public ArrayList<String> mChanNames = new ArrayList<String>();
	public ArrayList<String> mChanCodes = new ArrayList<String>();
	public ArrayList<Boolean> mFaves = new ArrayList<Boolean>();

	private String sFaveChans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		//Get JSON Data
		mJSONDownloader = new JSONDownloader();
		// The second element is the cookie. Null means no cookie header is sent.
		String[] params = new String[] { "http://www.tvguide.example/rayon/GtvGetChanCodes.aspx" , null };
		mJSONDownloader.execute(params);
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
	    // Get the selected item text from ListView
	    String sSelectedCode = mChanCodes.get(position);
	    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);

	    //Handle adding and removing of favourites
	    if (GetFaveChans() == true) {
	    	// mFaves holds this row's tick state, so it decides between removing and adding the
	    	// code.
	    	if (mFaves.get(position)) {
	    		//Remove this one from the favourites list.  Toggling off
      			//More than one channel in the favourites list
      			if (sFaveChans.contains(",") == true) {

      				// Rebuilds the list without any entry equal to the selected code. For example,
      				// "A,B,C" with B selected becomes "A,C".
      				String[] arOldFavesList = GetFavesArray();
      				StringBuilder sb = new StringBuilder();
      				boolean bIsFirst = true;

      				//Modify the old Array in preparation for saving
      				for (int i = 0; i < arOldFavesList.length ; i++) {
      					// This match is case-sensitive, while onDataComplete matches stored codes
      					// to rows ignoring case.
      					if (sSelectedCode.equals(arOldFavesList[i]) == false) {
      						//Ensure no leading comma for a new list
      						if (bIsFirst == true) {
      							//First item
      							//Don't add a comma
      						} else {
      							// A comma goes before every kept item except the first, so the
      							// saved string never starts with a comma.
      							sb.append(",");
      						}

      						//Append this item to the list
      						sb.append(arOldFavesList[i]);

      						//Remember
      						bIsFirst = false;
      					}
      				}

      				//Convert back to string and save
      				sFaveChans = sb.toString();
      				myPrefs.edit().putString("FaveChanList", sFaveChans).commit();
      				mFaves.set(position, false);

      			} else {
      				//This is the only channel in the favourites list - delete list
      				sFaveChans = "";
      				// With the key gone, GetFaveChans returns false and the next tick starts a
      				// fresh list.
      				myPrefs.edit().remove("FaveChanList").commit();
      				mFaves.set(position, false);
      			}
	    	} else {
	    		//Toggling on, add to favs
	    		sFaveChans = sFaveChans + "," + sSelectedCode;
	    		// GetFaveChans has just reloaded sFaveChans, so the code is appended to the stored
	    		// list. For example, "A" plus C gives "A,C".
	    		myPrefs.edit().putString("FaveChanList", sFaveChans).commit();
	    		mFaves.set(position, true);
	    	}
	    } else {
	    	//No favourites yet, this one starts the list
	    	sFaveChans = sSelectedCode;
	    	// The first favourite is stored with no comma.
	    	myPrefs.edit().putString("FaveChanList", sFaveChans).commit();
	    	mFaves.set(position, true);
	    }
	    super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Returns the index of the first case-insensitive match, or -1 when there is no match or the
	 * array is empty.
	 */
	private int GetArrayPos(String[] arArray, String sString) {
		int iReturn = -1;

		for (int i = 0; i < arArray.length; i++) {
			if (arArray[i].equalsIgnoreCase(sString)) {
				iReturn = i;
				break;
			}
		}

		return iReturn;
	}

	/**
	 * A string with no comma gives one element and an empty string gives an empty array.
	 * sFaveChans must already be loaded by GetFaveChans.
	 */
	private String[] GetFavesArray() {
		String[] arOneResult;

		if (sFaveChans.contains(",") == true) {
			arOneResult = sFaveChans.split(",");
		} else if (sFaveChans.length() > 0) {
			arOneResult = new String[1];
			arOneResult[0] = sFaveChans;
		} else {
			arOneResult = new String[0];
		}

		return arOneResult;
	}

	/**
	 * Runs after the download. Rows follow mChanNames order, so a row position also indexes
	 * mChanCodes and mFaves.
	 */
	public void onDataComplete() {
		//Define the adapter for the user to be able to select channels in 
		String[] arChanNames = new String[mChanNames.size()];
		mChanNames.toArray(arChanNames);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, arChanNames);
	    ListView myListView = getListView();
	    myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    
		//Set it into the activity
		setListAdapter(adapter);

		//Optionally set previous settings
		if (GetFaveChans() == true) {
			String[] arFaves = GetFavesArray();
			String[] arChanCodes = new String[mChanCodes.size()];
			mChanCodes.toArray(arChanCodes);

	    	for (int i = 0; i < arFaves.length; i++) {
	    		int iPosInChanList = GetArrayPos(arChanCodes, arFaves[i]);
	    		if (iPosInChanList >= 0) {
	    			// A stored code the server no longer lists gives -1 and is skipped.
	    			myListView.setItemChecked(iPosInChanList, true);
	    			mFaves.set(iPosInChanList, true);
	    		}
	    	}
		}
	}

	//Get variables from sharedPrefs and return sFaveChans
	private boolean GetFaveChans () {
		// Returns true only when the key exists and holds a non-empty value. As a side effect it
		// sets sFaveChans.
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

	/* Fetch data from server ************************************************** */
	private class JSONDownloader extends AsyncTask<String, Void, String> {
		private String mUrl;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// Returns the body with its line breaks removed. It returns null on a non-200 status
			// or on any exception.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			mUrl = params[0];
			HttpGet getRequest = new HttpGet(mUrl);

			if (params.length > 1) {
				String cookie = params[1];
				if (cookie != null) {
					getRequest.setHeader("cookie", cookie);
				}
			}

			try {
				HttpResponse getResponse = client.execute(getRequest);
				final int statusCode = getResponse.getStatusLine().getStatusCode();

				if (statusCode != HttpStatus.SC_OK) {
					return result;
				}

				final HttpEntity getResponseEntity = getResponse.getEntity();
				if (getResponseEntity != null) {
					InputStream inputStream = null;
					try {
						inputStream = getResponseEntity.getContent();

						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder total = new StringBuilder();
						String line;
						// readLine drops line terminators, so the lines are joined with nothing
						// between them.
						while ((line = reader.readLine()) != null) {
							total.append(line);
						}

						inputStream.close();
						client.close();

						result = total.toString();
					} finally {
						if (inputStream != null) {
							inputStream.close();  
						}
						getResponseEntity.consumeContent();
					}
				}
			} catch (IOException e) {
				getRequest.abort();
				return null;
			} catch (IllegalStateException e) {
				getRequest.abort();
				return null;
			} catch (Exception e) {
				getRequest.abort();
				return null;
			} finally {
				if (client != null) {
					client.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String sProgData) {
			// On null the lists stay empty and onDataComplete is not called.
			if (sProgData != null) {
				try {
					//convert result into arrChans
					String[] arProgs = sProgData.split("~");

					//Build array of chans
					for (int i = 0; i < arProgs.length; i++) {
						// Records look like "name^code" joined by "~". For example, "One^A~Two^B"
						// gives two channels. Any exception stops the parsing, and onDataComplete
						// still runs. The code is read first, so a record without one adds nothing.
						String[] arFields = arProgs[i].split("\\^"); //must escape the ^ symbol which is a special	regex char

						mChanCodes.add(arFields[1]);
						mChanNames.add(arFields[0]);
						mFaves.add(false);
					}
				} catch(Exception e) {}

				onDataComplete();
			}
		}
	} 

}
