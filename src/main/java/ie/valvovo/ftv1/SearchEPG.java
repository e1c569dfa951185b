/*
 * Searches a programme guide as the user types and lets them replay or set a reminder for a
 * result. Each edit of three or more characters cancels the previous download task and starts a
 * background HTTP GET. Its response is split into ProgTime entries in mResults, and then
 * onDataComplete binds the list, fills the detail fields when a row is selected, and opens a
 * context menu when a row is clicked. The menu actions read the entry at iLastProgClicked.
 * mResults is cleared and refilled in place and never reassigned, so the adapter, listeners and
 * task all see the same list.
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class SearchEPG extends Activity implements TextWatcher{
	
	EditText mEditSearch;
	/**
	 * Results of the latest completed search; emptied when the query drops below three characters
	 * or a search returns nothing usable.
	 */
	ArrayList< ProgTime > mResults= new ArrayList<ProgTime>();
	/**
	 * Created on the first non-empty result; later searches only call notifyDataSetChanged on it.
	 */
	SearchAdapter mAdapt= null;
	/**
	 * Index into mResults that every context-menu action reads; set both by a row click and by
	 * onCreateContextMenu.
	 */
	int iLastProgClicked;
	/**
	 * Kept so the next edit can cancel it; a cancelled AsyncTask skips onPostExecute, so a stale
	 * response cannot overwrite newer results.
	 */
	AsyncTask<String, Void, String> mSearchTask;
	
	/**
	 * Ids offset from Menu.FIRST; MENU_CANCEL has no case in onContextItemSelected, so choosing it
	 * just closes the menu.
	 */
	public static final int MENU_CANCEL 	= Menu.FIRST+3;
	public static final int MENU_REMIND 	= Menu.FIRST+4;
	public static final int MENU_PLAYBACK 	= Menu.FIRST+5;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//show the activity layout
		setContentView(R.layout.search);
	    
		mEditSearch = (EditText) findViewById(R.id.editSearch);
		// Only afterTextChanged does any work; the other two TextWatcher callbacks are empty.
		mEditSearch.addTextChangedListener(this);   
	}
	
    /**
     * Runs on the UI thread after every finished search, including empty ones, and sets the list's
     * listeners again each time.
     */
    private void onDataComplete() {

    	ListView myList = (ListView)findViewById(R.id.listSearch); 
    	registerForContextMenu(myList);
    	// Only the refresh branch calls selectFirstItem; on the first non-empty result the detail
    	// fields are filled once a row is selected.
    	if(mResults!=null && mResults.size()!=0){

    		//if ListAdapter not instantiated then do it, else replace with new items
    		if(mAdapt==null){
    			mAdapt = new SearchAdapter(this);
    			myList.setAdapter(mAdapt);
        		myList.setVerticalScrollBarEnabled(false);
    		}else{
    			mAdapt.notifyDataSetChanged();
    			selectFirstItem();
    		}	
		}else{
			// Refreshing the adapter on an empty result removes the stale rows before the details
			// are blanked.
			if(mAdapt!=null){
				mAdapt.notifyDataSetChanged();
			} 
			emptyDetailsFields();
			Toast.makeText(getApplicationContext(), "Nothing Found!", Toast.LENGTH_SHORT).show();
		}
    	
    	//notify details window when an item is selected from list
    	myList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    			TextView txtWhen = (TextView) findViewById(R.id.txtSearchProgTimeChan);
    			txtWhen.setText(mResults.get(position).dayName + "  " + mResults.get(position).GetDisplayTime() + "      " + mResults.get(position).chanName);
    			TextView txtProgName = (TextView) findViewById(R.id.txtSearchProgName);
    			txtProgName.setText(mResults.get(position).progName);
    			TextView txtProgDesc = (TextView) findViewById(R.id.txtSearchProgDesc);
    			txtProgDesc.setText(mResults.get(position).progDesc);

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}  
        });
    	
    	// when user clicks to programme in list
    	myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			// onCreateContextMenu sets the same position again from the menu info, so a
    			// long-press without a click still targets the right row.
    			iLastProgClicked = position;
    			openContextMenu(v);
			}
        });
    }
	
    /**
     * Requires mResults to be non-empty; it is called only from the non-empty branch of
     * onDataComplete.
     */
    private void selectFirstItem(){
		int position = 0;
		
		TextView txtWhen = (TextView) findViewById(R.id.txtSearchProgTimeChan);
		txtWhen.setText(mResults.get(position).dayName + "  " + mResults.get(position).GetDisplayTime() + "      " + mResults.get(position).chanName);
		TextView txtProgName = (TextView) findViewById(R.id.txtSearchProgName);
		txtProgName.setText(mResults.get(position).progName);
		TextView txtProgDesc = (TextView) findViewById(R.id.txtSearchProgDesc);
		txtProgDesc.setText(mResults.get(position).progDesc);

	}
    
    private void emptyDetailsFields(){
    	((TextView) findViewById(R.id.txtSearchProgTimeChan)).setText("");
    	((TextView) findViewById(R.id.txtSearchProgName)).setText("");
    	((TextView) findViewById(R.id.txtSearchProgDesc)).setText("");
    }
	    
	/**
	 * Takes s[0] as the URL and an optional s[1] as a cookie, and returns the response body, or
	 * null on any failure.
	 */
	private class EpgSearchDownloader extends AsyncTask<String, Void, String> {
		private String mUrl;

		@Override
		protected String doInBackground(String... s) {
			String sHTTPres = null;
			// Create the http-client and set the user-agent
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			mUrl=s[0]; // Get the http-url to get from the parameters

			HttpGet getRequest;
			// The HttpGet constructor throws on a malformed URL; that failure returns null, just
			// like a failed request.
			try {
				getRequest = new HttpGet(mUrl);
			} catch (Exception e) {
				return sHTTPres;
			}
			// afterTextChanged passes null here, so no cookie header is sent for searches.
			if(s.length>1){
				String myCookie=s[1]; // Get the cookie from the parameters
				if(myCookie!=null){
					getRequest.setHeader("cookie",myCookie); // add the cookie to the request
				}
			}
			try {
				HttpResponse getResponse = client.execute(getRequest);
				final int statusCode = getResponse.getStatusLine().getStatusCode();
				// A non-200 status returns null; the outer finally still closes the client.
				if (statusCode != HttpStatus.SC_OK) {
					return sHTTPres;
				}
				HttpEntity getResponseEntity = getResponse.getEntity();
				if (getResponseEntity != null) {
					InputStream inputStream = null;
					try {
						// Read the content stream
						inputStream = getResponseEntity.getContent();

						// readLine strips line breaks and the lines are joined without separators,
						// so records must be split by '~' and '^', not by newlines.
						BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));  
						StringBuilder total = new StringBuilder();  
						String line;  
						while ((line = r.readLine()) != null) {  
							total.append(line);  
						}

						inputStream.close();
						client.close();
						sHTTPres=total.toString();

					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						getResponseEntity.consumeContent();
					}
				}
			} catch (IOException e) {
				getRequest.abort();
				return sHTTPres;
			} catch (IllegalStateException e) {
				getRequest.abort();
				return sHTTPres;
			} catch (Exception e) {
				getRequest.abort();
				return sHTTPres;
			} finally {
				if (client != null) {
					client.close();
				}
			}
			return sHTTPres;
		}

		@Override
		protected void onPostExecute(String sProgData) {

			// A response without any '^' cannot hold a record, so it clears the results instead.
			if(sProgData!=null && sProgData.contains("^")) { // ignores empty results
				
				try{
					if(mResults!=null&&mResults.size()>0){
						//getting rid of old results if any
						mResults.clear();
					}

					// one programme per '~' separated record, fields separated by '^'
					String arChans[] = sProgData.split("~");

					for (int i = 0; i < arChans.length; i++) {
						// split takes a regex, so '^' is escaped. A record of eight fields f0 to
						// f7 is passed to ProgTime as f4, f5, f0, f1, f6, f7, f2, f3. Trailing
						// empty strings from a final '~' are dropped by split.
						String arFields[] = arChans[i].split("\\^");
						
						ProgTime pt= new ProgTime(arFields[4],arFields[5],arFields[0],arFields[1],arFields[6],arFields[7],arFields[2],arFields[3]);
						mResults.add(pt);
					}
				}catch(Exception e){}

			}else{
				if(mResults!=null){
					mResults.clear(); 
				}
			}
			// Runs after both branches, so an empty or failed search still refreshes the list and
			// shows the toast.
			onDataComplete();
		}

	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Runs on every edit. An earlier download still running is cancelled, so only the latest
		// query fills the list.
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
		}
		String sQuery=mEditSearch.getText().toString();
		// Length threshold: "ab" clears the list and details, while "abc" starts a download.
		if(sQuery!=null && sQuery.length()>2) {
			String sEncodedQ="";
			try {
				// The query is form-encoded, so "late show" becomes "late+show". UTF-8 support is
				// guaranteed in Java, so the catch is only a formality.
				sEncodedQ=URLEncoder.encode(sQuery,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(getApplicationContext(), "Error Prevented Search", Toast.LENGTH_SHORT).show();
				return;
			}

			EpgSearchDownloader objSearch = new EpgSearchDownloader();
			mSearchTask = objSearch;
			// The second element is a null cookie, which doInBackground skips.
			objSearch.execute(new String[] {"http://www.tvservice.example/rayon/GtvDoEpgLookupV02.aspx?q=" + sEncodedQ, null});    	
		}else if(sQuery!=null && sQuery.length()<=2){
			// Clearing at once keeps short queries from showing old rows; the task cancelled above
			// will not refill the list.
			mResults.clear(); 
			if(mAdapt!=null){
				mAdapt.notifyDataSetChanged();
			}
			emptyDetailsFields();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		iLastProgClicked = acmi.position;
		
		// The replay entry needs a start more than five minutes in the past and a non-empty stored
		// token; the reminder and cancel entries are always added.
		boolean bStarted = !CheckIfLiveTvReqd();
		
		if(TokenExists()&&bStarted){
			menu.add(0, MENU_PLAYBACK, 0, "Replay This Programme");
		}
		menu.add(0, MENU_REMIND, 0, "Set Reminder");
		
		menu.add(0, MENU_CANCEL, 0, "Cancel");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		
		case MENU_PLAYBACK:
			PlayVideo();
			return true;
		
		case MENU_REMIND:
			SaveReminder();
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Token and start time are checked again because time may pass and the login state may change
	 * while the menu is open.
	 */
	private void PlayVideo(){
		
		if(TokenExists()){
			StringBuilder sbProgStartTimeStamp = new StringBuilder();
			// Fills sbProgStartTimeStamp as a side effect; the Bundle below sends it as
			// "timestamp".
			boolean bLiveTV = CheckIfLiveTvReqd(sbProgStartTimeStamp);

			if (bLiveTV) { 
				Toast.makeText(getApplicationContext(), "Unable to play programme, please try again later.", Toast.LENGTH_LONG).show();
			}else{
				// Implicit intent resolved by the action string, not by a class reference.
				Intent intent = new Intent("ie.valvovo.ftv1.IboxPlaybackAct");
				Bundle b = new Bundle();
				b.putString("chancode",mResults.get(iLastProgClicked).chanCode); 	
				b.putString("timestamp", sbProgStartTimeStamp.toString());			
				b.putString("displaytime", mResults.get(iLastProgClicked).GetDisplayTime());
				b.putString("progname", mResults.get(iLastProgClicked).progName);
				b.putString("progdesc", mResults.get(iLastProgClicked).progDesc);
				b.putString("channame", mResults.get(iLastProgClicked).chanName);
				b.putString("dayname", mResults.get(iLastProgClicked).dayName);

				intent.putExtras(b);

				startActivity(intent);
			}
		}else{
			Toast.makeText(getApplicationContext(), "Unable to play programme, because you are not logged in.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns true (not replayable) when the start time is unparsable, in the future, or less than
	 * five minutes ago. The timestamp is appended only when parsing succeeds. The month name is
	 * parsed in English, as in StringToDate.
	 */
	private boolean CheckIfLiveTvReqd(StringBuilder sbProgStartTimeStamp){
		
		boolean bLiveTV = true;
		String sProgDate = mResults.get(iLastProgClicked).dateBegin;
		String sProgTime = mResults.get(iLastProgClicked).beginTime;
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
		Calendar progCal = Calendar.getInstance();
		try {
			progCal.setTime(sdf.parse(sProgDate+ " "+ sProgTime));
		} catch (ParseException e) {
			return bLiveTV;
		}
		Date dtProg = progCal.getTime();
		Date dtNow= Calendar.getInstance().getTime();
		// Twelve digits in the order day, month, year, hour, minute, with no separators.
		SimpleDateFormat formatURL = new SimpleDateFormat("ddMMyyyyHHmm");
		String sProgStartForURL = formatURL.format(dtProg);
		sbProgStartTimeStamp.append(sProgStartForURL);
		// 300000 ms is five minutes. A programme that began four minutes ago is not yet before now
		// minus five minutes, so it still counts as live (true).
		long lNowMinusFive = dtNow.getTime()-300000; 
		if(lNowMinusFive > dtProg.getTime()){
			bLiveTV = false;
		}
		return bLiveTV;
	}
	
	/**
	 * Same test without building the timestamp; used only to decide whether the replay entry is
	 * shown.
	 */
	private boolean CheckIfLiveTvReqd(){
		
		boolean bLiveTV = true;
		String sProgDate = mResults.get(iLastProgClicked).dateBegin;
		String sProgTime = mResults.get(iLastProgClicked).beginTime;
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
		Calendar progCal = Calendar.getInstance();
		try {
			progCal.setTime(sdf.parse(sProgDate+ " "+ sProgTime));
		} catch (ParseException e) {
			return bLiveTV;
		}
		Date dtProg = progCal.getTime();
		Date dtNow= Calendar.getInstance().getTime();
		long lNowMinusFive = dtNow.getTime()-300000; 
		if(lNowMinusFive > dtProg.getTime()){
			bLiveTV = false;
		}
		return bLiveTV;
	}
	
	private void SaveReminder(){
		
		String sStartTime=mResults.get(iLastProgClicked).beginTime;
		// beginTime is expected as "HH:mm", so "21:30" sets hour 21 and minute 30 on the parsed
		// day.
		String[] arTimeBits = sStartTime.split(":");
		Date dtProgDate =StringToDate(mResults.get(iLastProgClicked).dateBegin);
		Calendar calStartTime = new GregorianCalendar();
		calStartTime.setTime(dtProgDate);
		// adjust Calendar to actual start time 
		calStartTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arTimeBits[0]));
		calStartTime.set(Calendar.MINUTE, Integer.parseInt(arTimeBits[1]));
		// Seconds and milliseconds are zeroed so the stored reminder time falls on the exact
		// minute of the start.
		calStartTime.set(Calendar.SECOND, 0);
		calStartTime.set(Calendar.MILLISECOND, 0);
		
		long lStartTimeMilli = calStartTime.getTimeInMillis();
		Date dtNow = new Date();
		long lNowMilli = dtNow.getTime();
		
		// A start strictly before now is rejected, so reminders can only be set for programmes
		// that have not begun.
		if(lStartTimeMilli<lNowMilli){
			Toast.makeText(getApplicationContext(), "You can only set reminders for programmes that did not started yet.", Toast.LENGTH_LONG).show();
		}else{
			try{
				// Store the reminder with the start time in milliseconds, close the database, then
				// schedule alarms through the wakeful-service library with RemindListener. Any
				// exception in this sequence shows the error toast instead.
				DataLayer dl= new DataLayer(this);
				dl.dbOpen();
				//sChanCode, sChanName, sProgramName, lRemindTime
				dl.CreateReminder(mResults.get(iLastProgClicked).chanCode,
						mResults.get(iLastProgClicked).chanName,
						mResults.get(iLastProgClicked).progName,
						lStartTimeMilli);
				
				dl.dbClose();
				WakefulIntentService.scheduleAlarms(new RemindListener(), this, false);
				Toast.makeText(getApplicationContext(),"Reminder Created", Toast.LENGTH_SHORT).show();
			}catch(Exception e){
				Toast.makeText(getApplicationContext(),"An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private Date StringToDate(String sInDate){
		DateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
		// Stays null when parsing fails.
		Date date = null;
		try {
			date = df.parse(sInDate);
		} catch (ParseException e) {}
	
		return date;
	}
	
	// check if there is a 'Token' stored in SharedPreferences
	private boolean TokenExists(){

		String sDevToken;
		boolean hasToken=false;

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if(myPrefs.contains("TokenAC")){
			sDevToken = myPrefs.getString("TokenAC", "");
			// A key stored with an empty string counts as no token.
			if(sDevToken.length()>=1){
				hasToken=true;
			}
		}
		return hasToken;
	}

}
