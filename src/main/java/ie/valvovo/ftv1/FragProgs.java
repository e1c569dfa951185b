/*
 * Lists programme guide entries and starts the player for the one clicked. populate supplies the
 * programmes and fills the host activity's detail views from the first entry. Selecting a row
 * refills those views from that row. JSONDownloader fetches the channel list in the background and
 * keeps each record's code in mChanCodes, and onDataComplete copies these into arChanCodes. A
 * click looks up the programme's channel code in that array, so the player gets the whole channel
 * list and a starting index.
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FragProgs extends ListFragment {
	//Fields
	private final String LOG_TAG = "IboxFragProgs";
	private JSONDownloader mJSONDownloader;

	/**
	 * Set only by populate. The selection listener and the click handler index it by list
	 * position, so they rely on the adapter showing this same list.
	 */
	public ArrayList<EpgProg> mProgs;
	public ArrayList<String> mChanCodes = new ArrayList<String>();

	EpgProgAdapter myAdapter;
	/**
	 * Null until the download finishes and onDataComplete runs. It stays null if the request
	 * fails.
	 */
	String[] arChanCodes;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
	    super.onActivityCreated(savedInstanceState); 
	    ListView listView = getListView();

	    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setPadding(0, 5, 30, 5);
	    listView.setVerticalScrollBarEnabled(false);  //Remove initial scrollbar in touchscreen mode.
	    
	    listView.setActivated(false);
	    // Runs when the selected row changes, for example by keypad. It copies the fields of row
	    // pos into the four detail views found in the host activity.
	    listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	//When an item is selected, fill in the info to the left
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	Activity myParent = getActivity();

		        TextView textChan = (TextView) myParent.findViewById(R.id.textSelProgChan);
		        textChan.setText(mProgs.get(pos).chanName);

		        TextView textTime = (TextView) myParent.findViewById(R.id.textSelProgTime);
		        textTime.setText(mProgs.get(pos).times);

		        TextView textName = (TextView) myParent.findViewById(R.id.textSelProgName);
		        textName.setText(mProgs.get(pos).progName);

		        TextView textDetails = (TextView) myParent.findViewById(R.id.textSelProgDesc);
		        textDetails.setText(mProgs.get(pos).progDetails);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {}
	    });
    
		//Get JSON Data - enables subsequent play button
		mJSONDownloader = new JSONDownloader();
		// The second element is the optional cookie. Null means doInBackground sends no cookie
		// header.
		String[] params = new String[] { "http://www.tvguide.example/rayon/GtvGetChanCodes.aspx" , null };
		mJSONDownloader.execute(params);
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Without a non-empty TokenAC preference, a click does nothing.
		if (TokenExists() == true) {
			//Get position of programme in channel array
			//if not found, set to first position
			//start the player activity with these arrays
			int iThisChanPos = GetArrayPos(arChanCodes, mProgs.get(position).code);

			// If the download has not finished, arChanCodes is null and GetArrayPos returns -1, so
			// the player gets only this programme's code at position 0. With codes {A,B,C} and a
			// programme on b, the match ignores case, so the player gets position 1 and all three
			// codes.
			Intent intent = new Intent("ie.valvovo.ftv1.IboxPlayerAct");
			Bundle bundle = new Bundle();

			//test if prog found at all (return value 0 or above)
			if (iThisChanPos >= 0) {
				//found!
				bundle.putInt("position", iThisChanPos);
				bundle.putStringArray("chans", arChanCodes);
			} else {
				//not found
				bundle.putInt("position", 0);
				bundle.putStringArray("chans", new String[]{mProgs.get(position).code});
			}

			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	}

	/**
	 * Replaces the list and creates the adapter only once; later calls just notify it. It then
	 * shows the first programme's details and selects row 0, so the detail views match the top
	 * row.
	 */
	public void populate(ArrayList<EpgProg> arProgs) {
	    //set variable to arProgs
		mProgs = arProgs;

		if (myAdapter == null) {
			myAdapter = new EpgProgAdapter(this);
			setListAdapter(myAdapter);
		}
		else 
		{
			myAdapter.notifyDataSetChanged();
		}
		
		//Refresh the current prog details
		Activity myParent = getActivity();

        TextView textChan = (TextView) myParent.findViewById(R.id.textSelProgChan);
        textChan.setText(mProgs.get(0).chanName);

        TextView textTime = (TextView) myParent.findViewById(R.id.textSelProgTime);
        textTime.setText(mProgs.get(0).times);

        TextView textName = (TextView) myParent.findViewById(R.id.textSelProgName);
        textName.setText(mProgs.get(0).progName);

        TextView textDetails = (TextView) myParent.findViewById(R.id.textSelProgDesc);
        textDetails.setText(mProgs.get(0).progDetails);

        ListView myList = getListView();
        myList.setSelection(0);
	}

	/**
	 * True only when TokenAC exists and is non-empty. An empty stored string counts as no token.
	 */
	private boolean TokenExists() {
		boolean hasToken = false;

		//Determine if a login token has been saved
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (myPrefs.contains("TokenAC") == true) {
			String sDevToken  = myPrefs.getString("TokenAC", "");
			if (sDevToken.length() >= 1) {
				hasToken = true;
			}
		}
		return hasToken;
	}

	public void onDataComplete() {
		//Keep the channel codes as an array for the player
		arChanCodes = new String[mChanCodes.size()];
		mChanCodes.toArray(arChanCodes);
	}

	/**
	 * Searches from the start and returns the index of the first match, ignoring case, or -1. The
	 * catch turns a null array, as before the download completes, into -1.
	 */
	private int GetArrayPos(String[] arArray, String sString) {
		//Generate a valid position to pass to the player
		int iReturn = -1;

		try {
			for (int i = 0; i < arArray.length; i++) {
				if (arArray[i].equalsIgnoreCase(sString)) {
					iReturn = i;
					break;
				}
			}
		} catch (Exception e) {}

		return iReturn;
	}
	
	

	/* Fetch data from server ************************************************** */
	private class JSONDownloader extends AsyncTask<String, Void, String> {
		private String mUrl;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// The outer finally closes the client on every path, including the early return for a
			// status other than OK.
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

				// Any status other than 200 gives null, so onPostExecute skips parsing and
				// arChanCodes keeps its old value.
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
						// readLine drops line breaks, so a body on several lines is joined into
						// one string before it is split on ~.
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
				// Each failure aborts the request and returns null, which has the same effect as a
				// bad status.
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
			if (sProgData != null) {
				try {
					//convert result into arrChans
					String[] arProgs = sProgData.split("~");
					String[] arFields;

					//Build array of chans
					for (int i = 0; i < arProgs.length; i++) {
						// Only the second field, the code, is kept. For "One^A~Two^B", mChanCodes
						// gets A and then B. A record without ^ throws, which ends the loop but
						// keeps the codes read before it, and onDataComplete still runs.
						arFields = arProgs[i].split("\\^"); //must escape the ^ symbol which is a special regex char
						mChanCodes.add(arFields[1]); //For use in playing videos
					}
				} catch(Exception e) {}

				onDataComplete();
			}
		}
	} 

}
