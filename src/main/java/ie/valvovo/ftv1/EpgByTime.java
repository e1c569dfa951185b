/*
 * Shows the programme guide in three columns: mode buttons, a times list (FragTimes) and a
 * programmes list (FragProgs). The clock, heart and antenna buttons set bFavesMode and bChanMode
 * and tell FragTimes which list to show. When the user picks an entry, FragTimes calls
 * onSlotSelected. populateProgArray then builds a URL for the current mode and starts a
 * JSONDownloader. Its background step fetches the response body; onPostExecute parses it into
 * mProgs on the UI thread and hands the list to FragProgs.populate. onKeyDown moves D-pad focus
 * across the three columns.
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class EpgByTime extends Activity  implements FragTimes.OnSlotSelectedListner, View.OnClickListener {
	
	/**
	 * Replaced by a new task on every selection.
	 */
	private JSONDownloader mJSONDownloader;
	
	Button btnClock;
	Button btnHeart;
	Button btnAntenna;
	
	/**
	 * Set only by GetFaveChans, so it holds a usable list only after a heart click found one
	 * stored.
	 */
	private String sFaveChans;
	
	private final String LOG_TAG = "IboxEpgByTime";
	private boolean bFavesMode;
	/**
	 * Channel mode takes precedence over faves mode in populateProgArray; both false means plain
	 * time mode.
	 */
	private boolean bChanMode;
	
	/**
	 * Filled by onPostExecute and passed as a whole to FragProgs.populate.
	 */
	public ArrayList<EpgProg> mProgs = new ArrayList<EpgProg>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epg_by_time);
        
		btnClock = (Button)findViewById(R.id.btnEpgClock);
		btnHeart = (Button)findViewById(R.id.btnEpgHeart);
		btnAntenna = (Button)findViewById(R.id.btnEpgAntenna);
		
		// The activated state marks the current mode; clock matches the initial flags, which are
		// both false.
		btnClock.setActivated(true);
		btnClock.requestFocus();
		
		btnClock.setOnClickListener(this);
		btnHeart.setOnClickListener(this);
		btnAntenna.setOnClickListener(this);
		
		bFavesMode = false;
		bChanMode = false;
		
    }

	private void onDataComplete() {
        // Called from onPostExecute, so it runs on the UI thread where the fragment may be
        // updated.
        FragProgs fragProgs = (FragProgs) getFragmentManager().findFragmentById(R.id.fragProgs);
        fragProgs.populate(mProgs);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;
		FragTimes fragTimes = (FragTimes) getFragmentManager().findFragmentById(R.id.fragTimes);
        FragProgs fragProgs = (FragProgs) getFragmentManager().findFragmentById(R.id.fragProgs);
        ListView listTimes = fragTimes.getListView();
        ListView listProgs = fragProgs.getListView();
        // Right moves focus from the buttons to the times list, then to the programmes list. Left
        // moves from programmes back to times. All other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        	// Both lists come from the fragments; if either is null, Right falls through to the
        	// default handling.
        	if (listTimes!=null && listProgs!=null) {
        			if (btnAntenna.isFocused() || btnClock.isFocused() || btnHeart.isFocused()) {
        				// Transfer focus to the Times list
        		        listTimes.setSelection(fragTimes.ActiveItemIndex);
        				listTimes.requestFocus();
        				// Returning true consumes the key so the system does not also move focus.
        				return handled;
        			}
        			if (listTimes.isFocused()) {
        				// Transfer Focus to the Progs list
        				listProgs.setSelection(listProgs.getSelectedItemPosition());
        				listProgs.requestFocus();
        				return handled;
        			}
        	}
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            	if (listTimes!=null && listProgs!=null) {
            		if (listProgs.isFocused()) {
        				// Transfer Focus to the Times list
        		        listTimes.setSelection(fragTimes.ActiveItemIndex);
        				listTimes.requestFocus();
        				return handled;
            		}
            	}
            } 
        }
    	// Up, Down, Right from the programmes list and Left from the times list all reach this
    	// default handling.
    	handled = super.onKeyDown(keyCode, event);
    	return handled;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnEpgClock:
			btnAntenna.setActivated(false);
			btnHeart.setActivated(false);
			btnClock.setActivated(true);
            FragTimes fragTimes = (FragTimes) getFragmentManager().findFragmentById(R.id.fragTimes);
            // Leaving channel mode needs ModeToTimes to switch the list back; from time or faves
            // mode ReinitList is called instead.
            if (bChanMode) {
            	bFavesMode = false;
            	bChanMode = false;
            	fragTimes.ModeToTimes();
            } else {
            	bFavesMode = false;
            	bChanMode = false;
            	fragTimes.ReinitList();
            }
            break;
		case R.id.btnEpgHeart:
			// Faves mode is entered only if a non-empty list is stored; otherwise the editor opens
			// and the buttons and flags stay as they were.
			if (GetFaveChans()) {
				// There is a fave list, carry on
				btnAntenna.setActivated(false);
				btnHeart.setActivated(true);
				btnClock.setActivated(false);
                FragTimes fragTimesFave = (FragTimes) getFragmentManager().findFragmentById(R.id.fragTimes);
                if (bChanMode) {
                	bFavesMode = true;
                	bChanMode = false;
                	fragTimesFave.ModeToTimes();
                } else {
                	bFavesMode = true;
                	bChanMode = false;
                	fragTimesFave.ReinitList();
                }
			} else {
				// Jump to Faves Activity
				Intent intentFavEdit = new Intent("ie.valvovo.ftv1.FavesEdit");
			    startActivity(intentFavEdit);
			}
			break;
		case R.id.btnEpgAntenna:
			btnAntenna.setActivated(true);
			btnHeart.setActivated(false);
			btnClock.setActivated(false);
			// bFavesMode is left as it is, but bChanMode overrides it when the URL is built.
			bChanMode = true;
            FragTimes fragTimesChan = (FragTimes) getFragmentManager().findFragmentById(R.id.fragTimes);
        	fragTimesChan.ModeToChan();
			break;
		}

	}

	@Override
	public void onSlotSelected(String sSlotTime) {
		// The value from FragTimes goes straight into the request URL chosen by the current mode.
		populateProgArray(sSlotTime);
	}

	private boolean GetFaveChans() {
        boolean hasFaves = false;
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (myPrefs.contains("FaveChanList")){
            sFaveChans = myPrefs.getString("FaveChanList","");
            if (sFaveChans.length()>=1){
                hasFaves=true;  
            }
        }
        return hasFaves;
	}
	
    
    private void populateProgArray(String sSlotTime) {
    	String sDataURL; 
    	if (bChanMode){
    		// The value is URL-encoded before it is appended, so "20:00" becomes "20%3A00".
    		sDataURL = Configuration.epgChanUrlRoot + URLEncoder.encode(sSlotTime);
    	} else {
    		if (bFavesMode) {
    			// The favourite list is encoded too, so a list "a,b" is sent as "chans=a%2Cb".
    			sDataURL = Configuration.epgByTimeUrlRoot + URLEncoder.encode(sSlotTime) + "&chans=" + URLEncoder.encode(sFaveChans);
    		} else {
    			sDataURL = Configuration.epgByTimeUrlRoot + URLEncoder.encode(sSlotTime);
    		}
    	}
    	mJSONDownloader = new JSONDownloader();
        // The null second element means no cookie header is sent.
        mJSONDownloader.execute(new String[] {sDataURL, null});
    }
    
    // Asynchronous downloader for the programme data
    private class JSONDownloader extends AsyncTask<String, Void, String> {
    	
    	private String mUrl;
    	
        @Override
        protected String doInBackground(String... params) {
        	String result = null;
        	// A new client is created for each request and closed in the finally block.
        	AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
        	mUrl = params[0];
        	HttpGet getRequest = new HttpGet(mUrl);
			if (params.length>1) {
				String cookie = params[1];
				if (cookie!=null){
					getRequest.setHeader("cookie", cookie);
				}
			}
        	try {
				HttpResponse response = client.execute(getRequest);
			    final int statusCode = response.getStatusLine().getStatusCode();
			   // On any status other than 200 the task returns null, and onPostExecute then leaves
			   // the list untouched.
			   if (statusCode != HttpStatus.SC_OK) {
			     return result;
			   }
			   HttpEntity entity = response.getEntity();
			    if (entity != null) {
			      InputStream inputStream = null;
			      try {
			        inputStream = entity.getContent();					        
			        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			        StringBuilder total = new StringBuilder();
			        String line;
					// readLine strips line breaks, so the whole body becomes one string and only
					// "~" and "^" separate the data.
					while ((line = r.readLine()) != null) {
					    total.append(line);
					}		
					inputStream.close();
					client.close();
					result = total.toString();
			        } finally {
			         if (inputStream != null) {
			           inputStream.close();  
			          }
			          entity.consumeContent();
			        }
			    }
			    	
			} catch (IOException e) {
				getRequest.abort();
			} catch (IllegalStateException e) {
				getRequest.abort();
			} catch (Exception e) {
				getRequest.abort();
			} finally {
			   if (client != null) {
			      client.close();
			   }	
			} 
            return result;
        }

        @Override
        protected void onPostExecute(String sProgData) {
        	if (sProgData == null){
        		// Returns before onDataComplete, so the programmes list keeps showing what it had.
        		return;
        	}
        	// A body without "^" is not parsed, but onDataComplete still runs and repopulates the
        	// list with the previous mProgs.
        	if (sProgData.contains("^")){
         	    try {
        			if (mProgs.size()>0){
         	    		mProgs.clear();
         	    	}
        			// Records are split on "~" and fields on "^": code, channel, times, name and
        			// details. For example, "A^One^20:00^News^Top~B^Two^21:00^Film^Drama" gives
        			// two programmes. A record with fewer than five fields throws an exception
        			// that is caught; records parsed before it stay in the list. split drops
        			// trailing empty strings, so an empty details field at the end of a record
        			// also counts as missing.
        			String[] arChans = sProgData.split("~");
        			for (int i = 0; i < arChans.length; i++) {
        				String[] arFields = arChans[i].split("\\^");
        				EpgProg prog = new EpgProg(arFields[0], arFields[1], arFields[2], arFields[3], arFields[4]);
        				mProgs.add(prog);
        			}
        		} 
        	    catch (Exception e) {
        			// Malformed data is ignored
        		}
        	}
        	onDataComplete();
        }
        
    } 
    
    
}
