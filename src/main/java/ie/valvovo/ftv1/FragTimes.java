/*
 * Shows a single-choice list that holds either 96 hourly time slots starting at the current hour,
 * or channel names downloaded from a server. arTimeSlots and arTimeSlotParams are parallel arrays:
 * genTimes or the download task replaces both, and a new adapter is then built over the labels.
 * After each rebuild the code simulates a click on row 0, so the host activity, which must
 * implement OnSlotSelectedListner, always receives a first parameter. ModeToChan starts the
 * background download, and its onPostExecute swaps the arrays and calls onDataComplete on the UI
 * thread.
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.app.ListFragment;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FragTimes 
	extends ListFragment
{
	/**
	 * Row labels shown in the list, index-aligned with arTimeSlotParams.
	 */
	public String[] arTimeSlots;
	/**
	 * Value handed to the listener for each row: a "dd-MMM-yyyy HH:mm" string for time slots, or a
	 * channel code after a download.
	 */
	public String[] arTimeSlotParams;
	/**
	 * Position of the last clicked row, set only in onListItemClick.
	 */
	public int ActiveItemIndex;
	private JSONDownloader mJSONDownloader;
	
	public final static String TAG = "IboxFragTimes";
	
	ArrayAdapter myAdapter;
	
	OnSlotSelectedListner mListner;
	public interface OnSlotSelectedListner
	{
	    public void onSlotSelected(String sSlotParam);
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
	    super.onAttach(activity);
	    try 
	    {
	    	// The host activity must implement the callback; otherwise attaching fails with a
	    	// ClassCastException that names the required interface.
	    	mListner = (OnSlotSelectedListner) activity;
	    }
	    catch (ClassCastException e) 
	    {
	        throw new ClassCastException(activity.toString() + " must implement onSlotSelectedListner");
	    }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// genTimes must run before the adapter is built, because the adapter wraps the arTimeSlots
		// array that genTimes allocates.
		genTimes();
		
	    myAdapter = new ArrayAdapter<String>(getActivity(), 
	    			R.layout.list_epg_times,
	    			R.id.text1,
	    			arTimeSlots);
		
		setListAdapter(myAdapter);
		
		ListView l = getListView();
		// Single choice mode keeps exactly one row marked as the current slot.
		l.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		l.setPadding(2, 5, 0, 5);
		l.setVerticalScrollBarEnabled(false);
		
		//Select the first position so the listener receives an initial slot
		getListView().performItemClick(null, 0, 0);
	}
	
	public void ModeToChan()
	{
		mJSONDownloader = new JSONDownloader();
		// A null second argument means no cookie header is sent. If the download fails, the list
		// keeps whatever it showed before.
		mJSONDownloader.execute("http://www.epg-service.example/rayon/GtvGetChanCodes.aspx", null);
	}
	
	public void ModeToTimes()
	{
		//Regen the times in case the App was left open overnight, and make
		//them the listview data
		genTimes();
		
	    // A new adapter is needed because genTimes allocates new arrays, which the previous
	    // adapter never sees.
	    myAdapter = new ArrayAdapter<String>(getActivity(), 
	    			R.layout.list_epg_times,
	    			R.id.text1,
	    			arTimeSlots);
		
		setListAdapter(myAdapter);
		
		//Select the first position so the listener receives an initial slot
		getListView().performItemClick(null, 0, 0);
		
	}
	
	/**
	 * Re-sends the first row's parameter without regenerating or reloading the data.
	 */
	public void ReinitList()
	{
		//Select the first position so the listener receives an initial slot
		getListView().performItemClick(null, 0, 0);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
	    //Selection has been made, tell the interested parties
		ActiveItemIndex = position;
		// The position indexes the parameter array directly, so both arrays must stay aligned with
		// the adapter's contents.
		mListner.onSlotSelected(arTimeSlotParams[position]);
	}

	
    /**
     * Rebuilds the list from the downloaded channel names and sends the first channel code to the
     * listener.
     */
    private void onDataComplete()
    {
	    myAdapter = new ArrayAdapter<String>(
	    		getActivity(), 
    			R.layout.list_epg_times,
    			R.id.text1,
    			arTimeSlots);
		setListAdapter(myAdapter);
		
		//Select the first position so the listener receives an initial slot
		getListView().performItemClick(null, 0, 0);
    }
	
	
    // Downloads the channel list from the server and parses it
    private class JSONDownloader extends AsyncTask<String, Void, String> 
    {
    	private String mUrl;
    	
        @Override
        protected String doInBackground(String... params) 
        {
        	String sResponse = null;
        	
        	// Each task run creates its own client with this user-agent string and closes it in
        	// the outer finally.
        	AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
        	
            mUrl = params[0];
            HttpGet getRequest = new HttpGet(mUrl);
            
            //Optional cookie header
	        if (params.length > 1)
	        {
	        	String sCookie = params[1];
	        	if (sCookie != null)
	        	{
	        		getRequest.setHeader("cookie", sCookie);
	        	}
	        }
	        
	        try 
            {
                HttpResponse getResponse = client.execute(getRequest);
                final int statusCode = getResponse.getStatusLine().getStatusCode();

                // A status other than 200 returns null, and onPostExecute then leaves the list
                // unchanged.
                if (statusCode != HttpStatus.SC_OK) 
                { 
                    return sResponse;
                }

                HttpEntity getResponseEntity = getResponse.getEntity();
                
                if (getResponseEntity == null)
                {
                	return sResponse;
                }
                	
                InputStream httpResponseStream = null;
                try 
                {
                    httpResponseStream = getResponseEntity.getContent();

                    if (httpResponseStream != null) 
                    {
                    	BufferedReader r = new BufferedReader(new InputStreamReader(httpResponseStream));
                    	StringBuilder total = new StringBuilder();
                    	String line;
                    	
                    	 // readLine strips line breaks, so a multi-line response is joined with no
                    	 // separator between lines.
                    	 while ((line = r.readLine()) != null) 
                    	 {
                    		 total.append(line);
                    	 }
                    	 
                    	 httpResponseStream.close();
                    	 client.close();
                    	 sResponse = total.toString();
                    }
                    else
                    {
                    	return null;
                    }
                }
                finally 
                {
                    if (httpResponseStream != null)
                    {
                    	httpResponseStream.close();
                    }
                    
                    // consumeContent releases the entity's connection even when reading stopped
                    // early.
                    getResponseEntity.consumeContent();
                }
            } 
            catch (IOException e) 
            {
                getRequest.abort();
                return null;
            } 
            catch (IllegalStateException e) 
            {
                getRequest.abort();
                return null;
            } 
            catch (Exception e) 
            {
                // Any other failure also aborts the request and returns null, which is handled
                // like a non-200 reply.
                getRequest.abort();
                return null;
            }
            finally
            {
            	if (client != null)
            	{
            		client.close();
            	}
            }
            
            return sResponse;
        }

        @Override
        protected void onPostExecute(final String sProgData) 
        {
        	//Response is a ~ delimited list of name^code entries
        	if (sProgData != null)
        	{
        		try
        		{
        			// Example: "One^A1~Two^B2" gives the names ["One","Two"] and the codes
        			// ["A1","B2"]. An entry with no '^' throws when it reads arFields[1].
        			String[] arChans = sProgData.split("~");
        			String[] arChanNames = new String[arChans.length];
        			String[] arChanCodes = new String[arChans.length];
        			
        			for (int i = 0; i < arChans.length; i++)
        			{
        				String[] arFields = arChans[i].split("\\^");
        				arChanNames[i] = arFields[0];
        				arChanCodes[i] = arFields[1];
        			}
        			
        			// The arrays are assigned only after the whole loop succeeds, so a malformed
        			// entry never leaves mismatched or half-filled arrays.
        			arTimeSlots = arChanNames;
        			arTimeSlotParams = arChanCodes;
        		}
        		catch (Exception e)
        		{
        			// a malformed list is dropped like a failed download
        			return;
        		}
        		
       			// onPostExecute runs on the UI thread, so the adapter can be replaced here.
       			onDataComplete();
        	}
        }
    }
	

    private void genTimes()
    {
    	// 96 hourly slots cover four days from the current hour.
    	int iNumSlots = 96;
    	
    	arTimeSlots = new String[iNumSlots];
    	arTimeSlotParams = new String[iNumSlots];
    	
    	//Generate the current day and time
    	Date dtNow = new Date();
		Calendar clNow = GregorianCalendar.getInstance();
		clNow.setTime(dtNow);
		
		
		//Go to start of hour
		clNow.add(Calendar.MINUTE, clNow.get(Calendar.MINUTE) * -1);
		// Subtracting the current minute and second values moves the time back to the hour, for
		// example 14:37:22 becomes 14:00:00. Milliseconds are left as they are, but no format here
		// shows them.
		clNow.add(Calendar.SECOND, clNow.get(Calendar.SECOND) * -1);
		
		Date dtStartHour = clNow.getTime();
		Calendar clStartHour = GregorianCalendar.getInstance();
		clStartHour.setTime(dtStartHour);
		
		// Locale.UK gives English day and month names whatever the device's locale is.
		SimpleDateFormat sdfDayName = new SimpleDateFormat("EEEE", Locale.UK);
		// The start hour's day name is the reference for the "Today" label.
		String sToday = sdfDayName.format(dtStartHour);
		
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.UK);
		
		SimpleDateFormat sdfParamTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.UK);
		
		for (int i = 0; i < iNumSlots; i++)
		{
			Date dtThisSlot = clStartHour.getTime();
			
			//Display label, eg "Thursday 12:00" where the day is a day name or just "Today"
			String sDay = "";
			// Example: starting Thursday at 22:00, slot 0 is "Today 22:00", slot 1 is "Today
			// 23:00", and slot 2 is "Friday 00:00". Four days is too short for the same weekday
			// name to come round again.
			if (sToday.equals(sdfDayName.format(dtThisSlot)))
			{
				sDay = "Today";
			}
			else
			{
				sDay = sdfDayName.format(dtThisSlot);
			}
			
			String sHour = sdfTime.format(dtThisSlot);
			arTimeSlots[i] = sDay + " " + sHour; 
			
			//Parameter passed to the listener when this slot is selected
			arTimeSlotParams[i] = sdfParamTime.format(dtThisSlot);
			
			//Add for the next one
			clStartHour.add(Calendar.HOUR, 1);
		}
		
		
    	
    }
	

}
