/*
 * Builds and drives a scrollable TV programme guide: a header with day label, clock and details of
 * the focused programme, a time ruler, a column of channel icons and one row of programme bars per
 * channel. Loading runs in a fixed chain: onCreate lays out the static parts and requests the icon
 * list, EpgIconDownloader's result builds the icon column and the row container and then requests
 * programmes, and EpgDayDownloader's result fills mProgs and rebuilds the bars. Every bar's tag
 * and view id come from its index in mProgs, so focus, clicks, context menus, playback and
 * reminders all look up the programme through that shared index. Slot and day moves change
 * dtSlotStart, clear the rows and fetch again, with the moving flags blocking repeat moves until
 * the new grid has laid out.
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Serves as focus, click and scroll listener for its own views, so onClick and onFocusChange tell
 * the views apart by tag rather than by listener.
 */
public class EpgGrid extends Activity implements	View.OnFocusChangeListener, View.OnClickListener, HScrollViewListener {

	String TAG="EpgGrid";
	

	/**
	 * Ruler label size, passed to setTextSize and so read in scaled pixels.
	 */
	private int miRulerFontSize = 14;

	private int miProgBarFontSize = 16;
	/**
	 * Scroll view holding the ruler; onScrollChanged keeps it at the same horizontal offset as
	 * msvHoriz.
	 */
	private ObservableHScrollView msvHorizRule = null;

	/**
	 * Scroll view holding the programme rows; created only once the icon list has arrived.
	 */
	private ObservableHScrollView msvHoriz = null;
	
    /**
     * Set once the first programme bar has been focused after the first layout, so later layouts
     * don't take focus back to it.
     */
    boolean mbFirstFocus = false;
    /**
     * Stays true until the first programme load completes; onResume skips its slot refresh while
     * it is set.
     */
    boolean mbDoingFirstLoad = true;

    /**
     * Index into mProgs of the programme picked by click or context menu, or -1 when none; play
     * and reminder actions read the programme through it.
     */
    int iLastProgClicked = -1;
    /**
     * Index into mProgs of the focused bar, checked against the row edge lists when left or right
     * is pressed.
     */
    int iLastProgFocused = 0;
    /**
     * Channel code of the focused bar, used after a slot move to refocus the same channel's row.
     */
    String sLastChanFocused = null;

    
/**
 * Channel code to mProgs index of that channel's first bar in the current grid.
 */
Hashtable<String,Integer> htChanFirstBtn = new Hashtable<String,Integer>();
/**
 * Channel code to mProgs index of that channel's last bar in the current grid.
 */
Hashtable<String,Integer> htChanLastBtn = new Hashtable<String,Integer>();

/**
 * Set while a forward slot or day move is loading; cleared by the layout listener once refocused,
 * or by a failed load.
 */
Boolean bSlotMovingToNext = false;
Boolean bSlotMovingToPrev = false;
	
/**
 * Start of the three hours shown; always on a half hour when taken from GetSlotStart.
 */
Date dtSlotStart;

	/**
	 * Day offset from today of the grid; the day moves keep it between -7 and 5.
	 */
	private int mCurrentDay = 0;
	
	/**
	 * Time in milliseconds of the last key press or bar click, 0 until the first one.
	 */
	long lKeyPressTimeStamp = 0;

	/**
	 * Parsed programmes in server order; a bar's tag and its id minus 5000 are its index here.
	 */
	private ArrayList<ProgTime> mProgs = new ArrayList<ProgTime>();

/**
 * Icon entries from the icon list, in server order, one ImageView each in the icon column.
 */
private ArrayList<String> mIcons = new ArrayList<String>();
	/**
	 * Array copy of mChanCodes made after each load, handed to the player activity.
	 */
	String [] arChanCodes;
/**
 * Channel codes in the order their rows appear, one entry each time the code changes between
 * consecutive records.
 */
ArrayList<String> mChanCodes = new ArrayList<String>();
/**
 * mProgs indexes of each row's last bar; pressing right on one of them moves to the next slot.
 */
private ArrayList<Integer> mRightMargin = new ArrayList<Integer>();
/**
 * mProgs indexes of each row's first bar; pressing left on one of them moves to the previous slot.
 */
private ArrayList<Integer> mLeftMargin = new ArrayList<Integer>();
	
	/**
	 * Whole screen tree; set as content view only once programmes have loaded.
	 */
	private LinearLayout mLLroot;

	/**
	 * Row of ruler cells inside msvHorizRule, emptied and refilled by MakeRuler on slot moves.
	 */
	private LinearLayout mLLoneRuler;

	/**
	 * Horizontal pair of the icon column and the programme scroll view, inside the vertical scroll
	 * view so both scroll up and down together.
	 */
	private LinearLayout mLLchanDiv;
	private LinearLayout mLLchanIcons;
	/**
	 * Vertical list of per-channel rows; emptied on every move and filled by MakeLayoutProgBars.
	 */
	private LinearLayout mLLchanRows;
	private int miRulerHeight;
	private int miLineHeight;

	/**
	 * Pixels per minute of airtime, used for both ruler cells and bar widths so they line up.
	 */
	private float miMinuteMultiplier = 0f;

	private Toast toast;
	
	
	//Option menu item identifiers:
    public static final int MENU_SEARCH = Menu.FIRST + 1;
    /**
     * Menu.FIRST is 1, so MENU_SEARCH to MENU_MAINPLAY are ids 2 to 6; the options and context
     * menus dispatch on these, and both use MENU_REMIND.
     */
    public static final int MENU_EXIT = Menu.FIRST + 2;
    public static final int MENU_PLAY = Menu.FIRST + 3;
    public static final int MENU_REMIND = Menu.FIRST + 4;
    public static final int MENU_MAINPLAY = Menu.FIRST + 5;

	private final ImageDownloader mDownload = new ImageDownloader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept fractional so bar widths don't collect rounding: at density 1.5 this is 7.05 px per
		// minute, so a half-hour cell is (int) 211.5 = 211 px.
		miMinuteMultiplier = DipToPxF(4.7f);
		miLineHeight = DipToPx(45f);
		miRulerHeight = DipToPx(33f);

		// build the EPG from top left to bottom right, starting on the current time slot
	        dtSlotStart = GetSlotStart();

		// Only the header, ruler and icon column container are built here; the programme scroll
		// view needs the icon column to exist first and is added once icons arrive.
		MakeLayoutPreChanIcons();

		// /////////////////////
		// START DATA RETRIEVAL
		// /////////////////////

		String sChanFilter = "";
    	StringBuilder sbChans = new StringBuilder();
        // Without the top package the icon request is limited to the package's channels; "?"
        // starts the query here because no other parameter comes before it.
        if (!Configuration.bOnTopPackage) {
        for (int i = 0; i < Configuration.chansInPackage.size() ; i++) {
        	if (i > 0){
        		sbChans.append(",");	
        	}
        	sbChans.append(Configuration.chansInPackage.get(i));
        }
        sChanFilter = "?chans=" + sbChans.toString();
        }
        
    	EpgIconDownloader objIconData = new EpgIconDownloader();
		// The null second argument means no cookie header is sent.
		objIconData.execute("http://www.tvguide.example/rayon/GtvGetIconList.aspx" + sChanFilter, null);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// On returning to today's grid after the first load, the guide jumps ahead if the current
		// half hour has passed the slot on show; a grid on another day is left alone.
		if (!mbDoingFirstLoad) {
			if (mCurrentDay == 0){
				Date dtLatestSlot = GetSlotStart();
		        if (dtLatestSlot.after(dtSlotStart)){
		        	MoveToNextTimeSlot(dtLatestSlot);
		        } 
			}	
		}
	}

	/**
	 * Jumps to the given slot, always treated as today: ruler rebuilt at once, rows cleared and
	 * refilled when the download returns, and the forward flag set so the layout listener
	 * refocuses the same channel's first bar.
	 */
	private void MoveToNextTimeSlot(Date dtLatestSlot) {
		dtSlotStart = dtLatestSlot;
		
		bSlotMovingToNext = true;
		
        	mLLoneRuler.removeAllViews();
        	MakeRuler();
        	mLLchanRows.removeAllViews();
        	
        	// The latest slot is always today's, so the offset goes back to 0 and the label follows.
        	mCurrentDay = 0;
        	String sNewDay = GetDayName();
        	TextView txtDayName = (TextView) this.findViewById(1001);
        	txtDayName.setText(sNewDay);
        	
        	ClearHeader();
        	
			Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_SHORT).show();
        	
        	EpgDayDownloader objDayData = new EpgDayDownloader();
    		objDayData.execute("http://www.tvguide.example/rayon/GtvGetEpgThree.aspx?start=" + DateToString(dtSlotStart).replace(" ", "%20")
    				+ (Configuration.bOnTopPackage ? "" : "&chans=" + TextUtils.join(",", Configuration.chansInPackage)), null);
		
	}

	/**
	 * Fetches the icon list text off the main thread and hands it to OnIconDataComplete, which
	 * continues the load chain.
	 */
	private class EpgIconDownloader extends AsyncTask<String, Void, String> {

		private String mUrl;
		
		@Override
		protected String doInBackground(String... params) {

			String result = null;
			
		    AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
		    mUrl = params[0];
		    
		    HttpGet getRequest = new HttpGet(mUrl);

		    // The optional second parameter is a cookie value; callers pass null, so no header is
		    // added.
		    if (params.length > 1) {
		    String cookie = params[1];
		    if (cookie != null){
		        getRequest.setHeader("cookie", cookie);
		    }
		    }

		    try {
		        HttpResponse response = client.execute(getRequest);
		        
		        final int statusCode = response.getStatusLine().getStatusCode();
		        // Any status other than 200 yields null, which onPostExecute treats as no data.
		        if (statusCode != HttpStatus.SC_OK) {
		            return result;
		        }
		        
		        final HttpEntity entity = response.getEntity();
		        if (entity != null) {
		            InputStream inputStream = null;
		            try {
		                inputStream = entity.getContent(); 
		                final BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		                StringBuilder total = new StringBuilder();
		                String line;
		                // readLine drops line endings, so the body is joined into one string with
		                // no line breaks between lines.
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
		                // Runs after the stream closes whether reading worked or not, so the
		                // entity is always released.
		                entity.consumeContent();
		            }
		        }
		        
		    } catch (IOException e) {
		        // Every failure aborts the request and returns null; the client is still closed by
		        // the finally block.
		        getRequest.abort();
		        return result;
		    } catch (IllegalStateException e) {
		        getRequest.abort();
		        return result;
		    } catch (Exception e) {
		        getRequest.abort();
		        return result;
		    	
		    } finally {
		        if (client != null) {
		            client.close();
		        }
		    }
			
			return result;

		}

		@Override
		protected void onPostExecute(String sProgData) {

			// Only a body containing at least one tilde is used, so a list with a single entry and
			// no separator builds no grid and stops the load chain here.
			if (sProgData != null && sProgData.contains("~")) {
				try {
					// split at tilde
					String[] arChans = sProgData.split("~");

					for (int i = 0; i < arChans.length; i++) {
						mIcons.add(arChans[i]);
					}
					
					// Icons must be in place before the programme request, since
					// OnIconDataComplete also creates the scroll view the bars go into.
					OnIconDataComplete();

				} catch (Exception ex) {
					
				}
			}

		}

	}


	/**
	 * Runs on the main thread after each programme download; the channel array is refreshed before
	 * the bars so the player gets codes matching the rows on show.
	 */
	private void onDataComplete() {
		
		arChanCodes = new String[mChanCodes.size()];
		mChanCodes.toArray(arChanCodes);
		
		MakeLayoutProgBars();
		
		mbDoingFirstLoad = false;
		
		// The root only becomes visible here, which is what first triggers the global layout
		// listener that focuses bar 5000.
		setContentView(mLLroot);

	}

	/**
	 * Second step of the load chain: builds the icon column, then the programme scroll view beside
	 * it, then requests the programmes for dtSlotStart.
	 */
	private void OnIconDataComplete() {

		
		MakeLayoutChanIcons();
		
		MakeLayoutPostChanIcons();
		
		// ///////////////////
		// /// GET THIS DAYS SCHEDULE
		// ///////////////////
	
		String sChanFilter = "";
    	StringBuilder sbChans = new StringBuilder();
        if (!Configuration.bOnTopPackage) {
        for (int i = 0; i < Configuration.chansInPackage.size() ; i++) {
        	if (i > 0){
        		sbChans.append(",");	
        	}
        	sbChans.append(Configuration.chansInPackage.get(i));
        }
        // Uses "&" because the start parameter comes first in the programme URL.
        sChanFilter = "&chans=" + sbChans.toString();
        }
    	
		EpgDayDownloader objDayData = new EpgDayDownloader();
		objDayData.execute("http://www.tvguide.example/rayon/GtvGetEpgThree.aspx?start=" + DateToString(dtSlotStart).replace(" ", "%20") + sChanFilter, null);

	}

	/**
	 * Fetches one three-hour block of programmes; its result replaces mProgs and rebuilds the bars
	 * through onDataComplete.
	 */
	private class EpgDayDownloader extends AsyncTask<String, Void, String> {

		private String mUrl;
		
		@Override
		protected String doInBackground(String... params) {

			
			String result = null;
			
		    AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
		    mUrl = params[0];
		    
		    HttpGet getRequest = new HttpGet(mUrl);

		    if (params.length > 1) {
		    String cookie = params[1];
		    if (cookie != null){
		        getRequest.setHeader("cookie", cookie);
		    }
		    }

		    
		    try {
		        HttpResponse response = client.execute(getRequest);
		        
		        final int statusCode = response.getStatusLine().getStatusCode();
		        if (statusCode != HttpStatus.SC_OK) {
		            return result;
		        }
		        
		        final HttpEntity entity = response.getEntity();
		        if (entity != null) {
		            InputStream inputStream = null;
		            try {
		                inputStream = entity.getContent(); 
		                final BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		                StringBuilder total = new StringBuilder();
		                String line;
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
		        return result;
		    } catch (IllegalStateException e) {
		        getRequest.abort();
		        return result;
		    } catch (Exception e) {
		        getRequest.abort();
		        return result;
		    	
		    } finally {
		        if (client != null) {
		            client.close();
		        }
		    }
			
			
			return result;

		}

		@Override
		protected void onPostExecute(String sProgData) {

			// A failed load frees the next slot move; the grid stays empty until then.
			if (sProgData == null){
				// Clearing both flags lets the next key press try again.
				bSlotMovingToNext = false;
				bSlotMovingToPrev = false;
				return;
			}

			// A body without any caret is not parsed, so mProgs and mChanCodes keep their last
			// contents and onDataComplete rebuilds bars from them.
			if (sProgData.contains("^")){
			
			try {
				
				if (mProgs.size() > 0) {
					mProgs.clear();
				}
				// Cleared before parsing so a parse failure partway leaves only the records read
				// so far, with codes to match.
				mChanCodes.clear();
				// an index into the old list would pick another programme, or none
				iLastProgClicked = -1;
				
				// split at tilde
				String[] arChans = sProgData.split("~");

				String sCurrentChan = "";

				for (int i = 0; i < arChans.length; i++) {

					// The caret is escaped because split takes a regular expression in which a
					// bare ^ is an anchor; the tilde above needs no escape.
					String[] arFields = arChans[i].split("\\^");
					boolean bIsFirst = false;
					// Codes are compared by exact string, so a change of channel code marks the
					// first programme of a row and adds one entry to mChanCodes, which each load
					// refills.
					if (!sCurrentChan.equals(arFields[0])){
						bIsFirst = true;
						sCurrentChan = arFields[0];
						mChanCodes.add(arFields[0]);
					}
					
					// A record with fewer than nine fields or a non-numeric seventh field throws
					// here, ending the loop with the earlier records kept.
					ProgTime pt = new ProgTime(arFields[7], arFields[8],
							arFields[2], arFields[3], arFields[0], arFields[1],
							arFields[4], arFields[5], Integer
									.parseInt(arFields[6]), bIsFirst);
					
					mProgs.add(pt);

				}

			} catch (Exception ex) {
				// Failures are logged, not shown, and the grid is still rebuilt from what parsed.
				Log.e("EPGgrid",
						"Error parsing programme list: " + ex.getMessage());
			}
			}
			
			// Called after any non-null result, parsed or not, so the grid is redrawn and
			// first-load state is cleared.
			onDataComplete();

		}

	}

	/**
	 * Builds the parts that don't depend on downloaded data: header, ruler row and the vertical
	 * scroll view with its empty icon column; also installs the listener that restores focus after
	 * each layout.
	 */
	private void MakeLayoutPreChanIcons(){

		mLLroot = new LinearLayout(this);
		mLLroot.setOrientation(LinearLayout.VERTICAL);
		// The listener runs on every layout of the tree, so every branch is guarded by a flag to
		// act only once per event.
		mLLroot.getViewTreeObserver().addOnGlobalLayoutListener(
		         new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						
						// Bar 5000 is mProgs index 0, the first programme of the first row.
						if (!mbFirstFocus){
		                Button btnProg = (Button) findViewById(5000);
		                btnProg.requestFocus();
		                btnProg.setSelected(true);
		                mbFirstFocus = true;
						}
						
						// bSlotMovingToNext and bSlotMovingToPrev also block repeat slot and day
						// moves. They are cleared here, once a bar for that channel has been found
						// and focused, so the next move waits until the new grid has laid out (or
						// when the load fails).
						if (bSlotMovingToNext){
							try {
						    // The Hashtable throws on a null key and unboxing fails when the
						    // channel is absent from the new grid; either way the exception is
						    // swallowed and the flag stays set.
						    int iFirstBtnID = htChanFirstBtn.get(sLastChanFocused);
						    Button btnProg = (Button) findViewById(5000 + iFirstBtnID);
						    btnProg.requestFocus();
			                btnProg.setSelected(true);
			                bSlotMovingToNext = false;
							} catch (Exception ex){
								
							}
			                
						} else if (bSlotMovingToPrev){
							try {
								int iLastBtnID = htChanLastBtn.get(sLastChanFocused);
								Button btnProg = (Button) findViewById(5000 + iLastBtnID);
							    btnProg.requestFocus();
				                btnProg.setSelected(true);
				                bSlotMovingToPrev = false;
							} catch (Exception ex){
								
							}

						}
						
					}});
		
		LinearLayout.LayoutParams LProot = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mLLroot.setLayoutParams(LProot);

		LinearLayout LLheader = new LinearLayout(this);
		LLheader.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams LPheader = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LLheader.setLayoutParams(LPheader);
		mLLroot.addView(LLheader);
		
		LinearLayout LLheadLeft = new LinearLayout(this);
		LLheadLeft.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams LPheadLeft = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LLheadLeft.setLayoutParams(LPheadLeft);
		LLheader.addView(LLheadLeft);

		TextView txtToday = new TextView(this);
		// Ids 1001 to 1003 and 2001 to 2003 are looked up later with findViewById; programme bars
		// start at 5000, above these.
		txtToday.setId(1001);
		txtToday.setText("Today");
		txtToday.setSingleLine(true);
		txtToday.setTextSize(19f);
		txtToday.setPadding(0, 20, 0, DipToPx(32f));
		txtToday.setTextColor(Color.parseColor("#e8d282"));
		txtToday.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams LPtxtToday = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		txtToday.setLayoutParams(LPtxtToday);
		LLheadLeft.addView(txtToday);
		
        Button btnPrevDay=new Button(this);
        btnPrevDay.setFocusable(false);
        btnPrevDay.setTextColor(Color.parseColor("#e8a882"));
        btnPrevDay.setText("<< Prev Day");
        btnPrevDay.setOnClickListener(this);
        // The tag is what onClick tests; its string form "1003" is matched there.
        btnPrevDay.setTag(1003);
        btnPrevDay.setId(1003);
        LinearLayout.LayoutParams LPbutton = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LLheadLeft.addView(btnPrevDay, LPbutton);
		
		
		RelativeLayout RLheader = new RelativeLayout(this);
        RelativeLayout.LayoutParams LPrelHeader = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, DipToPx(155f));               
		LLheader.addView(RLheader, LPrelHeader);
		
		LinearLayout LLdetails = new LinearLayout(this);
		LLdetails.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams LPdetails = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LLdetails.setLayoutParams(LPdetails);
		RLheader.addView(LLdetails);

		TextView txtProgName = new TextView(this);
		txtProgName.setId(2001);
		txtProgName.setText("Programme Guide");
		txtProgName.setPadding(10, 20, 10, 5);
		txtProgName.setTextColor(Color.parseColor("#b0673b"));
		txtProgName.setTextSize(19f);
		LinearLayout.LayoutParams LPtxtProgName = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		txtProgName.setLayoutParams(LPtxtProgName);
		LLdetails.addView(txtProgName);
		
		TextView txtChanTime = new TextView(this);
		txtChanTime.setId(2002);
		txtChanTime.setText("");
		txtChanTime.setPadding(10, 4, 10, 5);
		txtChanTime.setTextColor(Color.parseColor("#e8d282"));
		txtChanTime.setTextSize(15f);
		txtChanTime.setLayoutParams(LPtxtProgName);
		LLdetails.addView(txtChanTime);
		
		TextView txtProgDesc = new TextView(this);
		txtProgDesc.setId(2003);
		txtProgDesc.setPadding(10, 5, 10, 1);
		txtProgDesc.setTextColor(Color.parseColor("#cfcfcf"));
		txtProgDesc.setTextSize(15f);
		txtProgDesc.setMinLines(4);
		txtProgDesc.setMaxLines(4);
		txtProgDesc.setLines(4);
		txtProgDesc.setText(" ");
		LinearLayout.LayoutParams LPtxtEPG = new LinearLayout.LayoutParams(
                DipToPx(650f), ViewGroup.LayoutParams.WRAP_CONTENT);
		txtProgDesc.setLayoutParams(LPtxtEPG);
		LLdetails.addView(txtProgDesc);
		
		LinearLayout LLheadRight = new LinearLayout(this);
		LLheadRight.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams LPheadRight = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LPheadRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		LLheadRight.setLayoutParams(LPheadRight);
		RLheader.addView(LLheadRight);

		DigitalClock myClock = new DigitalClock( this );
		myClock.setSingleLine(true);
		myClock.setTextSize(19f);
		myClock.setPadding(0, 20, 0, DipToPx(32f));
		myClock.setTextColor(Color.parseColor("#e8d282"));
		myClock.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams LPclock = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		myClock.setLayoutParams(LPclock);
		LLheadRight.addView(myClock);
		
        Button btnNextDay=new Button(this);
        btnNextDay.setFocusable(false);
        btnNextDay.setTextColor(Color.parseColor("#e8a882"));
        btnNextDay.setOnClickListener(this);
        btnNextDay.setText("Next Day >>");
        btnNextDay.setTag(1002);
        btnNextDay.setId(1002);
        LinearLayout.LayoutParams LPbutton2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LLheadRight.addView(btnNextDay, LPbutton2);
		
		
		LinearLayout LLRulerOuter = new LinearLayout(this);
		LLRulerOuter.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams LPRulerOuter = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LLRulerOuter.setLayoutParams(LPRulerOuter);
		mLLroot.addView(LLRulerOuter);

		int iIconWidth = 86;
		int iIconHeight = 66;
		// Icons are 86 by 66 scaled to the row height: with miLineHeight 45 px, scale is 0.682 and
		// width round(58.6) = 59 px.
		float scale = (float) miLineHeight / (float) iIconHeight;
		int iScaleWidth = Math.round(iIconWidth * scale);

		ImageView imgSpacer = new ImageView(this);
		imgSpacer.setScaleType(ImageView.ScaleType.FIT_XY);
		imgSpacer.setImageDrawable(getResources().getDrawable(R.drawable.empty));
		// The spacer has the icon column's width so the ruler starts exactly above the first
		// minute of the bars.
		LLRulerOuter.addView(imgSpacer, iScaleWidth, miRulerHeight);

		// The ruler scroll view gets its own listener so scrolling it also scrolls the rows
		// through onScrollChanged.
		msvHorizRule = new ObservableHScrollView(this, miMinuteMultiplier);
		msvHorizRule.setScrollViewListener(this);

		msvHorizRule.setHorizontalScrollBarEnabled(false);
		LinearLayout.LayoutParams LPsvHorizRuler = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		msvHorizRule.setLayoutParams(LPsvHorizRuler);

		LLRulerOuter.addView(msvHorizRule);

		mLLoneRuler = new LinearLayout(this);
		mLLoneRuler.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams LPoneRuler = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mLLoneRuler.setLayoutParams(LPoneRuler);
		// mLLoneRuler must be attached before MakeRuler, which only adds cells to it.
		msvHorizRule.addView(mLLoneRuler);

		MakeRuler();

		// One vertical scroll view holds both icons and rows, so they can't drift apart
		// vertically.
		ScrollView svVert = new ScrollView(this);

		LinearLayout.LayoutParams LPsvVert = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		svVert.setLayoutParams(LPsvVert);
		mLLroot.addView(svVert);

		mLLchanDiv = new LinearLayout(this);
		mLLchanDiv.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams LPchanDiv = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mLLchanDiv.setLayoutParams(LPchanDiv);
		svVert.addView(mLLchanDiv);

		mLLchanIcons = new LinearLayout(this);
		mLLchanIcons.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams LPchanIcons = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mLLchanIcons.setLayoutParams(LPchanIcons);
		mLLchanDiv.addView(mLLchanIcons);
		
	}

	/**
	 * Fills the ruler with six half-hour cells covering three hours from dtSlotStart, each 30
	 * minutes wide at miMinuteMultiplier; e.g. a 20:30 start gives labels 20:30, 21:00, 21:30,
	 * 22:00, 22:30, 23:00.
	 */
	private void MakeRuler() {

		// /////////////////////
		// MAKE RULER
		// /////////////////////


		String[] sFullHours = new String[3];
		String[] sHalfHours = new String[3];

		// The loop steps a local copy forward 30 minutes at a time, alternating between the two
		// label arrays, so dtSlotStart itself is not changed.
		Date dtRulerTicks = dtSlotStart;

		for (int i = 0; i < 3; i++) {
			sFullHours[i] = DateToTimeString(dtRulerTicks);
			dtRulerTicks = AddMinsToDate(dtRulerTicks, 30);
			sHalfHours[i] = DateToTimeString(dtRulerTicks);
			dtRulerTicks = AddMinsToDate(dtRulerTicks, 30);
		}

		for (int k = 0; k < 3; k++) {

			// Same width formula as the bars, so a half-hour cell matches 30 minutes of programme.
			int iProgBarLgth = (int) (30f * miMinuteMultiplier);

			Button btnSlot = new Button(this);
			btnSlot.setSingleLine(true);
			btnSlot.setWidth(iProgBarLgth);
			btnSlot.setMaxWidth(iProgBarLgth); // max width
			btnSlot.setMinimumWidth(5); // min width
			btnSlot.setHeight(miRulerHeight); // set height
			btnSlot.setMinimumHeight(miRulerHeight); // min height
			btnSlot.setLines(1);
			btnSlot.setMaxHeight(miRulerHeight); // max height
			btnSlot.setPadding(0, 0, 0, 0); // left , top, right, bottom
			// Not focusable, so d-pad focus only ever lands on programme bars.
			btnSlot.setFocusable(false);
			btnSlot.setTextSize(miRulerFontSize); // font size
			btnSlot.setText(" " + sFullHours[k]); // button text
			btnSlot.setGravity(Gravity.CENTER_VERTICAL); // text alignment
			btnSlot.setTextColor(Color.parseColor("#e8d282")); // text color
			btnSlot.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.ruler_hour)); // button background

			mLLoneRuler.addView(btnSlot);

			Button btnSlot2 = new Button(this);
			btnSlot2.setSingleLine(true);
			btnSlot2.setWidth(iProgBarLgth);
			btnSlot2.setMaxWidth(iProgBarLgth); // max width
			btnSlot2.setMinimumWidth(5); // min width
			btnSlot2.setHeight(miRulerHeight); // set height
			btnSlot2.setMinimumHeight(miRulerHeight); // min height
			btnSlot2.setLines(1);
			btnSlot2.setMaxHeight(miRulerHeight); // max height
			btnSlot2.setPadding(0, 0, 0, 0); // left , top, right, bottom
			btnSlot2.setFocusable(false);
			btnSlot2.setTextSize(miRulerFontSize); // font size
			btnSlot2.setText(" " + sHalfHours[k]); // button text
			btnSlot2.setGravity(Gravity.CENTER_VERTICAL); // text alignment
			btnSlot2.setTextColor(Color.parseColor("#e8d282")); // text color
			btnSlot2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.ruler_halfhour)); // button background

			mLLoneRuler.addView(btnSlot2);

		}

	}

		/**
		 * Adds one scaled ImageView per icon entry, in list order, each as tall as a programme row
		 * so icon and row line up.
		 */
		private void MakeLayoutChanIcons(){
			
			int iIconWidth = 86;
			int iIconHeight = 66;
			float scale = (float) miLineHeight / (float) iIconHeight;
			int iScaleWidth = Math.round(iIconWidth * scale);

			for (int i = 0; i < mIcons.size(); i++) {
				try {
				ImageView imgChan = new ImageView(this);
				imgChan.setScaleType(ImageView.ScaleType.FIT_XY);
				// The download fills the view later; a failure for one icon is logged and the loop
				// goes on with the rest.
				mDownload.download(mIcons.get(i), imgChan);
				mLLchanIcons.addView(imgChan, iScaleWidth, miLineHeight);
			} catch (Exception ex) {
				Log.w(TAG, "Error adding chan icons: " + ex.toString());
			}

		}
		}
	
/**
 * Creates the horizontal scroll view and the empty rows container beside the icon column; must run
 * once, before any call to MakeLayoutProgBars.
 */
private void MakeLayoutPostChanIcons(){
	
		// horizontal scrollview
		msvHoriz = new ObservableHScrollView(this, miMinuteMultiplier);
		msvHoriz.setScrollViewListener(this);
		LinearLayout.LayoutParams LPsvHoriz = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		msvHoriz.setLayoutParams(LPsvHoriz);
		mLLchanDiv.addView(msvHoriz);

		mLLchanRows = new LinearLayout(this);
		mLLchanRows.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams LPchanRows = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mLLchanRows.setLayoutParams(LPchanRows);
		msvHoriz.addView(mLLchanRows);
		
}
	
	
	/**
	 * Turns mProgs into bar rows, starting a row whenever the channel code changes, and records
	 * each row's first and last index; e.g. codes A,A,B,B,B give left margins [0,2], right margins
	 * [1,4], first A→0, B→2 and last A→1, B→4.
	 */
	private void MakeLayoutProgBars() {

		// ///////////////
		// LAYOUT PROGBARS
		// ///////////////
		
		String sChanCode = "";
		int i;
		
		
		LinearLayout LLoneChan = null;
		
		// All four edge records are rebuilt from scratch so they match only the current mProgs.
		if (mRightMargin.size() > 0) {
			mRightMargin.clear();
		}
		if (mLeftMargin.size() > 0) {
			mLeftMargin.clear();
		}
		
		if (htChanFirstBtn.size() > 0) {
			htChanFirstBtn.clear();
		}
		if (htChanLastBtn.size() > 0) {
			htChanLastBtn.clear();
		}

		for (i = 0; i < mProgs.size(); i++) {

			// Only consecutive records are grouped: a code that comes back after another channel
			// starts a new row and overwrites that code's entries in both tables.
			if (!sChanCode.equals(mProgs.get(i).chanCode)) {
				// start a new row for the next channel
				LLoneChan = new LinearLayout(this);
				LLoneChan.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams LPoneChan = new LinearLayout.LayoutParams(
		                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				LLoneChan.setLayoutParams(LPoneChan);
				mLLchanRows.addView(LLoneChan);

				// The previous row's last index is recorded when the next row begins (the last
				// row's after the loop). The empty starting code skips this for the first row.
				if (sChanCode.length() > 0) {
					// finish old chan
					mRightMargin.add(i - 1);
					htChanLastBtn.put(mProgs.get(i-1).chanCode, i-1);
				}
				
				mLeftMargin.add(i);
				htChanFirstBtn.put(mProgs.get(i).chanCode, i);
				
				sChanCode = mProgs.get(i).chanCode;

			}

			// Bar width is the programme's minutes within this slot times pixels per minute,
			// floored to an int.
			int iProgBarLgth = (int) (mProgs.get(i).GetBarLengthMins(dtSlotStart) * miMinuteMultiplier);

			Button btnProg = new Button(this);
			btnProg.setSingleLine(true);
			btnProg.setWidth(iProgBarLgth);
			btnProg.setMaxWidth(iProgBarLgth); // max width
			btnProg.setMinimumWidth(5); // min width
			btnProg.setEllipsize(TextUtils.TruncateAt.END);
			btnProg.setHeight(miLineHeight); // set height
			btnProg.setMinimumHeight(miLineHeight); // min height
			btnProg.setLines(1);
			btnProg.setMaxHeight(miLineHeight); // max height
			btnProg.setPadding(0, 0, 0, 0); // left , top, right, bottom
			btnProg.setFocusable(true);
			btnProg.setFocusableInTouchMode(true);
			btnProg.setTextSize(miProgBarFontSize); // font size
			btnProg.setText(" " + mProgs.get(i).progName); // button text
			btnProg.setGravity(Gravity.CENTER_VERTICAL); // text alignment
			btnProg.setTag(i);
			// Tag and id both carry the mProgs index; the 5000 offset keeps bar ids clear of the
			// header ids.
			btnProg.setId(i+5000);
			btnProg.setTextColor(Color.parseColor("#cfcfcf")); // text color
			btnProg.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.sel_epg_bar));
			btnProg.setOnFocusChangeListener(this);
			btnProg.setOnClickListener(this);

			// Register the button for the context menu
			registerForContextMenu(btnProg);

			// add to row
			LLoneChan.addView(btnProg);
		}
		
		// finish the last chan
		if (i > 0) {
			// Skipped when mProgs is empty, since i is then 0 and there is no last bar.
			mRightMargin.add(i - 1);
			htChanLastBtn.put(mProgs.get(i-1).chanCode, i-1);
		}
		
		

	}

	/**
	 * Moves the grid three hours later and reloads; a second forward move is ignored while one is
	 * pending, and a pending backward move does not block it.
	 */
	private void SlotForward() {

		if (!bSlotMovingToNext){
		// check if programme is too far in the future
		if (mCurrentDay > 4) {

			// Beyond five days ahead, a slot starting at 21:00 or later can't move on, since the
			// next block would fall after the last day offered.
			Calendar clSlotStart = GregorianCalendar.getInstance();
			clSlotStart.setTime(dtSlotStart);
			if (clSlotStart.get(Calendar.HOUR_OF_DAY) >= 21) {
				Toast.makeText(
						getApplicationContext(),
						"Unable to move forward. Further days are not available.",
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		// Set before the reload so the layout listener refocuses the first bar of the same
		// channel's new row.
		bSlotMovingToNext = true;
		
		Date dtPrevSlotStart = dtSlotStart;
		
		// 180 minutes matches the three hours the ruler shows.
		dtSlotStart = AddMinsToDate(dtSlotStart, 180);

		mLLoneRuler.removeAllViews();
		MakeRuler();

		mLLchanRows.removeAllViews();
		
    	String sPrevDayName = GetDayName(dtPrevSlotStart);
    	String sThisDayName = GetDayName(dtSlotStart);
    	// Crossing midnight is found by comparing weekday names; e.g. 22:30 Friday to 01:30
    	// Saturday raises mCurrentDay from 0 to 1 and the label becomes "Tomorrow".
    	if (!sPrevDayName.equalsIgnoreCase(sThisDayName)){
    		mCurrentDay++;
    		// Change today/yesterday/tomorrow day name here!!
    		TextView txtDayName = (TextView) this.findViewById(1001);
    		txtDayName.setText(GetDayName());
    	}

		// update header info
		ClearHeader();
		
		Toast.makeText(getApplicationContext(),
                "LOADING ...", Toast.LENGTH_SHORT).show();
		
		String sChanFilter = "";
    	StringBuilder sbChans = new StringBuilder();
        if (!Configuration.bOnTopPackage) {
        for (int i = 0; i < Configuration.chansInPackage.size() ; i++) {
        	if (i > 0){
        		sbChans.append(",");	
        	}
        	sbChans.append(Configuration.chansInPackage.get(i));
        }
        sChanFilter = "&chans=" + sbChans.toString();
        }
    	
		EpgDayDownloader objDayData = new EpgDayDownloader();
		objDayData.execute("http://www.tvguide.example/rayon/GtvGetEpgThree.aspx?start=" + DateToString(dtSlotStart).replace(" ", "%20") + sChanFilter, null);
	}
	}

	/**
	 * Moves the grid three hours earlier and reloads, never starting before midnight seven days
	 * ago.
	 */
	private void SlotBack() {

		if (!bSlotMovingToPrev){
		if (mCurrentDay < -6) {

			Calendar clSlotStart = GregorianCalendar.getInstance();
			clSlotStart.setTime(dtSlotStart);
			// Beyond a week back, only a slot already at exactly midnight is refused.
			if (clSlotStart.get(Calendar.HOUR_OF_DAY) < 1  && clSlotStart.get(Calendar.MINUTE) < 1) {
				Toast.makeText(
						getApplicationContext(),
						"Unable to move backward. Previous days are not available.",
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		// find out if we are going back more than a week - this limits access to midnight a week ago
		Date dtNow = new Date();
		// Today's midnight minus seven days is the earliest start allowed.
		Calendar clNow = GregorianCalendar.getInstance();
		clNow.setTime(dtNow);
		clNow.set(Calendar.MINUTE, 0);
		clNow.set(Calendar.HOUR_OF_DAY, 0);
		clNow.set(Calendar.SECOND, 0);
		clNow.set(Calendar.MILLISECOND, 0);
		clNow.add(Calendar.DAY_OF_MONTH, -7);	
		
		Date dtMidnight = clNow.getTime();

		Date dtPrevSlotStart = dtSlotStart;
		
		dtSlotStart = AddMinsToDate(dtSlotStart, -180);
		
		// The clamp can make the step shorter than three hours; e.g. from 01:30 on that earliest
		// day the slot becomes 00:00, not 22:30 the day before.
		if (dtSlotStart.before(dtMidnight)){
			dtSlotStart = dtMidnight;
		}
		
    	String sPrevDayName = GetDayName(dtPrevSlotStart);
    	String sThisDayName = GetDayName(dtSlotStart);
    	if (!sPrevDayName.equalsIgnoreCase(sThisDayName)){
    		mCurrentDay--;
    		// Change today/yesterday/tomorrow day name here!!
    		TextView txtDayName = (TextView) this.findViewById(1001);
    		txtDayName.setText(GetDayName());
    	}
		
		// Set so the layout listener refocuses the last bar of the same channel's row, next to
		// where focus was before the move.
		bSlotMovingToPrev = true;

		mLLoneRuler.removeAllViews();
		MakeRuler();

		mLLchanRows.removeAllViews();
		ClearHeader();
		
		Toast.makeText(getApplicationContext(),
                "LOADING ...", Toast.LENGTH_SHORT).show();
		
		String sChanFilter = "";
    	StringBuilder sbChans = new StringBuilder();
        if (!Configuration.bOnTopPackage) {
        for (int i = 0; i < Configuration.chansInPackage.size() ; i++) {
        	if (i > 0){
        		sbChans.append(",");	
        	}
        	sbChans.append(Configuration.chansInPackage.get(i));
        }
        sChanFilter = "&chans=" + sbChans.toString();
        }
    	
		EpgDayDownloader objDayData = new EpgDayDownloader();
		objDayData.execute("http://www.tvguide.example/rayon/GtvGetEpgThree.aspx?start=" + DateToString(dtSlotStart).replace(" ", "%20") + sChanFilter, null);
	}
	}
 
	/**
	 * Moves the same clock slot one day later; the day label changes but the ruler is left as it
	 * is.
	 */
	private void GotoNextDay(){
		
		// A press while a load is pending is ignored.
		if (bSlotMovingToNext || bSlotMovingToPrev) {
			return;
		}
		// With offsets up to 4 allowed, the furthest reachable is 5 days ahead.
		if (mCurrentDay > 4) {
			Toast.makeText(
					getApplicationContext(),
					"Unable to move forward. Further days are not available.",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		
		mCurrentDay++;
		
		bSlotMovingToNext = true;
		
		// 1440 minutes is one day.
		dtSlotStart = AddMinsToDate(dtSlotStart, 1440);

		mLLchanRows.removeAllViews();

		// Change today/yesterday/tomorrow day name here!!
		TextView txtDayName = (TextView) this.findViewById(1001);
		txtDayName.setText(GetDayName());
		
		// update header info
		ClearHeader();
		
		Toast.makeText(getApplicationContext(),
                "LOADING ...", Toast.LENGTH_LONG).show();

		
		String sChanFilter = "";
    	StringBuilder sbChans = new StringBuilder();
        if (!Configuration.bOnTopPackage) {
        for (int i = 0; i < Configuration.chansInPackage.size() ; i++) {
        	if (i > 0){
        		sbChans.append(",");	
        	}
        	sbChans.append(Configuration.chansInPackage.get(i));
        }
        sChanFilter = "&chans=" + sbChans.toString();
        }
    	
		EpgDayDownloader objDayData = new EpgDayDownloader();
		objDayData.execute("http://www.tvguide.example/rayon/GtvGetEpgThree.aspx?start=" + DateToString(dtSlotStart).replace(" ", "%20") + sChanFilter, null);

		
	}
	
	
	/**
	 * Moves the same clock slot one day earlier; with offsets down to -6 allowed, the furthest
	 * reachable is 7 days back.
	 */
	private void GotoPrevDay(){
		
		if (bSlotMovingToNext || bSlotMovingToPrev) {
			return;
		}
		if (mCurrentDay < -6) {

			Toast.makeText(
					getApplicationContext(),
					"Unable to move backward. Previous days are not available.",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		mCurrentDay--;
		
		bSlotMovingToPrev = true;
		
		// Unlike SlotBack, this step is not clamped to the midnight a week ago.
		dtSlotStart = AddMinsToDate(dtSlotStart, -1440);

		mLLchanRows.removeAllViews();

		// Change today/yesterday/tomorrow day name here!!
		TextView txtDayName = (TextView) this.findViewById(1001);
		txtDayName.setText(GetDayName());
		
		// update header info
		ClearHeader();
		
		Toast.makeText(getApplicationContext(),
                "LOADING ...", Toast.LENGTH_LONG).show();
		
		String sChanFilter = "";
    	StringBuilder sbChans = new StringBuilder();
        if (!Configuration.bOnTopPackage) {
        for (int i = 0; i < Configuration.chansInPackage.size() ; i++) {
        	if (i > 0){
        		sbChans.append(",");	
        	}
        	sbChans.append(Configuration.chansInPackage.get(i));
        }
        sChanFilter = "&chans=" + sbChans.toString();
        }
    	
		EpgDayDownloader objDayData = new EpgDayDownloader();
		objDayData.execute("http://www.tvguide.example/rayon/GtvGetEpgThree.aspx?start=" + DateToString(dtSlotStart).replace(" ", "%20") + sChanFilter, null);

	}

    /**
     * Handles the remote's keys: an idle check first, then left and right at row edges for slot
     * moves and the channel and media keys for day moves.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
    	
    	// after more than a minute without a key press, the first key only refreshes the current time slot
    	long lNowTimeStamp = new Date().getTime();
    	
    	// The first key ever only records the time and is then handled normally.
    	if (lKeyPressTimeStamp == 0){
    		lKeyPressTimeStamp = lNowTimeStamp;
    	} else {
        	// More than 60000 ms since the last key: the key is consumed and only refreshes the
        	// slot, even if the current half hour has not passed dtSlotStart and nothing moves.
        	if (lNowTimeStamp - lKeyPressTimeStamp > 60000){
        		Date dtLatestSlot = GetSlotStart();
                if (dtLatestSlot.after(dtSlotStart)){
                	MoveToNextTimeSlot(dtLatestSlot);
                } 
                lKeyPressTimeStamp = lNowTimeStamp;
                return true;
        	}
        	lKeyPressTimeStamp = lNowTimeStamp;
    	}

    	
        switch (keyCode) {
        case KeyEvent.KEYCODE_PAGE_DOWN:
        	// consumed without action
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	// Only the last bar of a row turns right into a slot move; elsewhere the default
        	// handling moves focus along the row.
        	if (mRightMargin.contains(iLastProgFocused)){
        		SlotForward();
            	return true;
        	}
            return super.onKeyDown(keyCode, ev);
            
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	// check if this prog is a start prog - and if it is then go back
        	// else allow default plus scroll row 'sideways'
        	if (mLeftMargin.contains(iLastProgFocused)){
        		// Only the first bar of a row turns left into a slot move.
        		SlotBack();
            	return true;
        	}
            return super.onKeyDown(keyCode, ev);
            
        // Both day moves consume the key even when they refuse to move.
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        // Channel up and down are handled the same as the media next and previous keys.
        case KeyEvent.KEYCODE_CHANNEL_UP:
            GotoNextDay();
            return true;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_CHANNEL_DOWN:
        	GotoPrevDay();
        	return true;
        }
    	
		return super.onKeyDown(keyCode, ev);
        
    }

	/**
	 * Resets the three header views to their empty state while a new block loads.
	 */
	private void ClearHeader() {
		TextView txtProgTitle = (TextView) this.findViewById(2001);
		txtProgTitle.setText("Programme Guide");

		TextView txtChanTime = (TextView) this.findViewById(2002);
		txtChanTime.setText("");

		TextView txtProgDesc = (TextView) this.findViewById(2003);
		txtProgDesc.setText("");

	}

	/**
	 * English weekday name of the given date, used to tell whether a slot move crossed midnight.
	 */
	private String GetDayName(Date testDate) {
		String dayOfWeek = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(testDate);
		return dayOfWeek;
	}
	
	/**
	 * Relative label for mCurrentDay, naming dtSlotStart's weekday beyond one day; e.g. an offset
	 * of 2 on a Thursday gives "Next Thursday" and -3 on a Monday "Last Monday".
	 */
	private String GetDayName() {
		
		String dayName;
		
		if (mCurrentDay == 0) {
			dayName = "Today";
		} else if (mCurrentDay == 1) {
			dayName = "Tomorrow";
		} else if (mCurrentDay == -1) {
			dayName = "Yesterday";
		} else {

		Calendar clSlotStart = GregorianCalendar.getInstance();

		clSlotStart.setTime(dtSlotStart);

	    String dayOfWeek = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(clSlotStart.getTime());
	    if (mCurrentDay < 0) {
	    	dayName = "Last " + dayOfWeek;
	    } else {
	    	dayName = "Next " + dayOfWeek;
	    }
		}
		return dayName;
	}


	/**
	 * Converts density-independent units to pixels rounded to the nearest int; e.g. 45 at density
	 * 1.5 is 67.5, which becomes 68.
	 */
	private int DipToPx(float iDip) {
		Resources r = this.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				iDip, r.getDisplayMetrics());
		int iReturn = Math.round(px);
		return iReturn;
	}

	/**
	 * Same conversion without rounding, for values multiplied later.
	 */
	private float DipToPxF(float iDip) {
		Resources r = this.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				iDip, r.getDisplayMetrics());
		return px;
	}

	/**
	 * Fills the header from the programme under focus and records its index and channel for key
	 * handling and refocusing.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		if (hasFocus) {
			Button thisBtn = (Button) v;
			// The tag holds the mProgs index, so this handler must only be attached to programme
			// bars.
			int iTag = Integer.parseInt(thisBtn.getTag().toString());
			iLastProgFocused = iTag;
			
			sLastChanFocused = mProgs.get(iTag).chanCode;
			
			TextView txtProgTitle = (TextView) this.findViewById(2001);
			txtProgTitle.setText(mProgs.get(iTag).progName);

			TextView txtProgTime = (TextView) this.findViewById(2002);
			txtProgTime.setText(mProgs.get(iTag).GetDisplayTime() + "      "
					+ mProgs.get(iTag).chanName);

			TextView txtProgDesc = (TextView) this.findViewById(2003);
			txtProgDesc.setText(mProgs.get(iTag).progDesc);
		} else {

			// Clears the selected state set on bars the layout listener focuses.
			v.setSelected(false);

		}

	}

	/**
	 * The day buttons are matched by their tags; any other view is a programme bar.
	 */
	@Override
	public void onClick(View v) {
		
		String sBtnTag = v.getTag().toString();
		if (sBtnTag.equals("1002")) {
			GotoNextDay();
		} else if (sBtnTag.equals("1003")) {
			GotoPrevDay();
		} else {
			// after more than a minute of inactivity the click only refreshes the current time slot
					long lNowTimeStamp = new Date().getTime();
					Boolean bDoProgButtonAction;
					// Same idle rule as onKeyDown: a click after more than a minute without input
					// only refreshes the slot and opens no menu.
					if (lKeyPressTimeStamp == 0){
						lKeyPressTimeStamp = lNowTimeStamp;
						bDoProgButtonAction = true;
					} else {
						if (lNowTimeStamp - lKeyPressTimeStamp > 60000){
			        		Date dtLatestSlot = GetSlotStart();
			                if (dtLatestSlot.after(dtSlotStart)){
			                	MoveToNextTimeSlot(dtLatestSlot);
			                } 
			                lKeyPressTimeStamp = lNowTimeStamp;
			                bDoProgButtonAction = false;
						} else {
					    	lKeyPressTimeStamp = lNowTimeStamp;
					    	bDoProgButtonAction = true;
						}
					}
					
					if (bDoProgButtonAction){
					// Set before openContextMenu, although onCreateContextMenu sets it again from
					// the same tag.
					iLastProgClicked = Integer.parseInt(sBtnTag); // user has shown interest in this prog 
                    openContextMenu(v);
					}
				
        }
	}

	


	/**
	 * Copies the horizontal position of either scroll view to the other, so ruler and bars stay
	 * aligned whichever is scrolled.
	 */
	@Override
	public void onScrollChanged(ObservableHScrollView scrollView, int x, int y,
			int oldx, int oldy) {

		if (scrollView == msvHoriz) {
			msvHorizRule.scrollTo(x, y);

		} else if (scrollView == msvHorizRule) {
			msvHoriz.scrollTo(x, y);
		}

	}
	
	
	 /**
		 * Populates the options menu.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {

			menu.add(0, MENU_MAINPLAY, 0, "Play This Channel");
			menu.add(0, MENU_REMIND, 0, "Set Reminder");
			menu.add(0, MENU_SEARCH, 0, "Programme Search");

			menu.add(0, MENU_EXIT, 0, "Return To Menu");

			return super.onCreateOptionsMenu(menu);

		}

		/**
		 * Handles item selections from the options menu.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			// Play and reminder need a picked programme; at -1 they only show a toast.
			switch (item.getItemId()) {
			case MENU_EXIT:
				finish();
				return true;
			case MENU_SEARCH:
				Intent intent = new Intent(
						"ie.valvovo.ftv1.SearchEPG");
				startActivity(intent);
				return true;
			case MENU_REMIND:
				// -1 until a programme is clicked; index 0 is the first programme.
				if (iLastProgClicked >= 0 ){
					SaveReminder();
					} else {
						Toast.makeText(
								getApplicationContext(),
								"Please select a programme first!",
								Toast.LENGTH_LONG).show();
					}
					return true;
			case MENU_MAINPLAY:
				if (iLastProgClicked >= 0 ){
					PlayVideo();
					} else {
						Toast.makeText(
								getApplicationContext(),
								"Please select a programme first!",
								Toast.LENGTH_LONG).show();
					}
				return true; 
			}
			return super.onOptionsItemSelected(item);

		}


		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			
			// Must run before CheckIfLiveTvReqd, which reads the programme through
			// iLastProgClicked.
			String sBtnTag = v.getTag().toString();
            iLastProgClicked = Integer.parseInt(sBtnTag); // user has shown interest in this prog 
			
			// programmes that have already started are offered as replays
			if (CheckIfLiveTvReqd()) {	
			
			menu.add(0, MENU_PLAY, 0, "Play This Channel");
			} else {
				menu.add(0, MENU_PLAY, 0, "Replay This Programme");
			}
			menu.add(0, MENU_REMIND, 0, "Set Reminder");
		    
			// This item gets the default id, matches no case in onContextItemSelected and goes to
			// the superclass.
			menu.add("Cancel");
			super.onCreateContextMenu(menu, v, menuInfo);
		}



		/**
		 * Acts on the programme the menu was opened for, as recorded in iLastProgClicked.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) {

			switch (item.getItemId()) {
			case MENU_PLAY:
				PlayVideo();
				return true;
				
			case MENU_REMIND:
				SaveReminder();
				return true;
				
			}
			return super.onContextItemSelected(item);
		}
		
		
		/**
		 * Plays live or as a replay, depending on whether the programme started more than five
		 * minutes ago; without a stored token only a toast is shown.
		 */
		private void PlayVideo(){
			
			if (TokenExists()){
			
			// Case-insensitive lookup; -1 when the code is not in the current channel list.
			int iThisChanPos = GetArrayPos(arChanCodes, mProgs.get(iLastProgClicked).chanCode);
			
			StringBuilder sbProgStartTimeStamp = new StringBuilder();
			
			boolean bLiveTV = CheckIfLiveTvReqd(sbProgStartTimeStamp);
			
			if (bLiveTV) {	
				
			Intent intent = new Intent(
					"ie.valvovo.ftv1.IboxPlayerAct");
			Bundle b = new Bundle();
			// The whole channel list goes with the position, so the player receives every channel
			// of the grid in row order.
			if (iThisChanPos >= 0) {
				b.putInt("position", iThisChanPos);
				b.putStringArray("chans", arChanCodes);
				} else {
					// A channel not in the list is sent alone as a one-channel list.
					b.putInt("position", 0);
					b.putStringArray("chans", new String[]{mProgs.get(iLastProgClicked).chanCode});
				}
				
				intent.putExtras(b);
				startActivity(intent);
			} else {
				
				
				// replay mode!!
				Intent intent = new Intent(
						"ie.valvovo.ftv1.IboxPlaybackAct");
				Bundle b = new Bundle();
					// The replay branch indexes arChanCodes directly with the lookup result.
					b.putString("chancode", arChanCodes[iThisChanPos]);
					// Start time as day, month, year, hour and minute digits with no separators,
					// filled by CheckIfLiveTvReqd.
					b.putString("timestamp", sbProgStartTimeStamp.toString());
					// full display time
					b.putString("displaytime", mProgs.get(iLastProgClicked).GetDisplayTime());
					b.putString("progname", mProgs.get(iLastProgClicked).progName);
					b.putString("progdesc", mProgs.get(iLastProgClicked).progDesc);
					b.putString("channame", mProgs.get(iLastProgClicked).chanName);
					// pass full dayname (today, yesterday, tomorrow)
					b.putString("dayname", GetDayName());
					
					intent.putExtras(b);
					startActivity(intent);
				
			}
			
			} else {
				Toast.makeText(getApplicationContext(),
		                "Unable to play channel, because you are not logged in.", Toast.LENGTH_LONG).show();
			}

		}
		
		
		/**
		 * True when the picked programme started no more than five minutes ago or starts later, so
		 * it can be joined live.
		 */
		private boolean CheckIfLiveTvReqd(){
			
			boolean bLiveTV = true;
			
			// The programme date is its own dateBegin, with beginTime read as HH:mm
			// (hours from characters 0-1, minutes from 3-4).
			Calendar tempCal = Calendar.getInstance();
			// the programme's own date, which can differ from the day on show after midnight
			tempCal.setTime(GetProgDate());
		    
		    // get starttime
			int iHours = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(0, 2));
			int iMins = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(3, 5));
		     
		     
		    Calendar progCal = Calendar.getInstance();

		    progCal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH), iHours, iMins, 0);

		    Date dtProg = progCal.getTime();
		    
		    Date dtNow = Calendar.getInstance().getTime();
			
		    // 300000 ms is five minutes; e.g. a 20:45 start is live at 20:49 (20:44 is not later)
		    // and a replay at 20:52 (20:47 is).
		    long lNowMinusFive = dtNow.getTime() - 300000;
		    
		    // programmes that started more than five minutes ago are replays
		    if (lNowMinusFive > dtProg.getTime()) {
		    	bLiveTV = false;
		    }
		    
		    return bLiveTV;
		    
		}
		
		/**
		 * Same test as above, also appending the programme start in ddMMyyyyHHmm form for the
		 * replay request.
		 */
		private boolean CheckIfLiveTvReqd(StringBuilder sbProgStartTimeStamp){
			
			boolean bLiveTV = true;
			
			Calendar tempCal = Calendar.getInstance();
			// the programme's own date, which can differ from the day on show after midnight
			tempCal.setTime(GetProgDate());
		    
		    // get starttime
			int iHours = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(0, 2));
			int iMins = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(3, 5));
		     
		     
		    Calendar progCal = Calendar.getInstance();

		    progCal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH), iHours, iMins, 0);

		    Date dtProg = progCal.getTime();
		    
		    Date dtNow = Calendar.getInstance().getTime();
			
		    // Uses the default locale; the pattern has only digits, so month names play no part.
		    SimpleDateFormat formatURL = new SimpleDateFormat("ddMMyyyyHHmm");
			String sProgStartForURL = formatURL.format(dtProg);
			sbProgStartTimeStamp.append(sProgStartForURL);

		    long lNowMinusFive = dtNow.getTime() - 300000;
		    
		    // programmes that started more than five minutes ago are replays
		    if (lNowMinusFive > dtProg.getTime()) {
		    	bLiveTV = false;
		    }
		    
		    return bLiveTV;
		    
		}
		
		/**
		 * Stores a reminder for the picked programme if it has not started, then asks the alarm
		 * scheduler to run.
		 */
		private void SaveReminder(){
			
			// beginTime split on the colon; e.g. "20:45" gives hour 20 and minute 45.
			String[] arTimeBits = mProgs.get(iLastProgClicked).beginTime.split(":");

			Calendar calStartTime = new GregorianCalendar();
            calStartTime.setTime(GetProgDate());
            calStartTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arTimeBits[0]));
            calStartTime.set(Calendar.MINUTE, Integer.parseInt(arTimeBits[1]));
            calStartTime.set(Calendar.SECOND, 0);
            calStartTime.set(Calendar.MILLISECOND, 0);
            
            // A start equal to now is accepted; only starts strictly before now are refused.
            long lStartTimeMilli = calStartTime.getTimeInMillis();
    	    Date dtNow = new Date();
    	    long lNowMilli = dtNow.getTime();
            
    	    // is time before now?
    	    if (lStartTimeMilli < lNowMilli) {
    	    	Toast.makeText(
						getApplicationContext(),
						"Sorry, you can only set reminders for programmes that have not yet started.",
						Toast.LENGTH_LONG).show();
            } else {
            
		try {
			// Any exception from the database steps or scheduling shows the error toast.
			DataLayer dl = new DataLayer(this);
			dl.dbOpen();
			dl.CreateReminder(
					mProgs.get(iLastProgClicked).chanCode,
					mProgs.get(iLastProgClicked).chanName,
					mProgs.get(iLastProgClicked).progName,
					lStartTimeMilli);
			dl.dbClose();

            // Schedules through the wakeful-intent-service library with the reminder listener,
            // without forcing a reschedule.
            WakefulIntentService.scheduleAlarms(new RemindListener(), this, false);
            
			Toast.makeText(getApplicationContext(),
	                "Reminder Created", Toast.LENGTH_SHORT).show();
			
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(),
	                "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
		}
            }
		}
		
		// The clicked programme's dateBegin, "dd-MMM-yyyy" with an English month as the service sends it.
		private Date GetProgDate(){
			// The ParsePosition form returns null instead of throwing when dateBegin does not
			// match.
			return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(mProgs.get(iLastProgClicked).dateBegin, new ParsePosition(0));
		}
		
		/**
		 * Returns the index of the first case-insensitive match, or -1 when there is none or the
		 * scan throws.
		 */
		private int GetArrayPos(String [] arArray,String sString){
            int iReturn = -1; // -1 means item not found
        	try{
            for (int itx = 0; itx < arArray.length; itx++) {
                // A null element throws here and the catch returns -1.
                if (arArray[itx].equalsIgnoreCase(sString)) {
                	iReturn =  itx;
                	break;
                }
            }
        	} catch (Exception ex){
        		
        	}
        	return iReturn;	
		}
		
		  /**
		   * True only when "TokenAC" is stored and at least one character long.
		   */
		  private boolean TokenExists() {

		      boolean bTokenExists = false;

		      // Get Token from sharedpreferences
		      SharedPreferences myPrefs = PreferenceManager
		      .getDefaultSharedPreferences(getApplicationContext());

		      if (myPrefs.contains("TokenAC")) {
		      String sDevToken = myPrefs.getString("TokenAC", "");
		      if (sDevToken.length() >= 1) {
		      bTokenExists = true;
		      }
		      }

		      return bTokenExists;

		      }

		  private void fireLongToast() { 
        
		        Thread t = new Thread() { 
		            @Override 
		            public void run() { 
		                int count = 0; 
		                try { 
		                    while (count < 3) { 
		                        toast.show(); 
		                        sleep(1850); 
		                        count++; 
		                    } 
		                } catch (Exception e) { 
		                } 
		            } 
		        }; 
		        t.start(); 
		    }
		  
		  

		/**
		 * Current time rounded down to its half hour with seconds and milliseconds zeroed; e.g.
		 * 14:47:12 gives 14:30:00 and 14:05 gives 14:00.
		 */
		private Date GetSlotStart(){
	    	Date dtNow = new Date();
			
			Calendar clNow = GregorianCalendar.getInstance();
			
	    	clNow.setTime(dtNow);
	    	
	    	// round down to the current half hour
	    	if (clNow.get(Calendar.MINUTE) >= 30){
	    		clNow.set(Calendar.MINUTE,30);
	    	} else {
	    		clNow.set(Calendar.MINUTE,0);
	    	}
	    	
	    	clNow.set(Calendar.MILLISECOND,0);
	    	clNow.set(Calendar.SECOND,0);
	    	
	    	return clNow.getTime();
	    }
	    
	    /**
	     * Start parameter for the programme service, with an English month abbreviation; callers
	     * replace its one space with %20, e.g. a time of 21:30 is sent as "%2021:30".
	     */
	    private String DateToString(Date dtInput) {
			SimpleDateFormat sdfParamTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.UK);
			return sdfParamTime.format(dtInput);

		}
	    
	    /**
	     * 24-hour time for the ruler labels.
	     */
	    private String DateToTimeString(Date dtInput) {
			SimpleDateFormat sdfParamTime = new SimpleDateFormat("HH:mm", Locale.UK);
			return sdfParamTime.format(dtInput);

		}
	    
	    /**
	     * Adds minutes through Calendar, so negative values go back in time and day and month
	     * borders roll over correctly.
	     */
	    private Date AddMinsToDate(Date dtStart, int iMinsToAdd){
			    	
				   Calendar cal = Calendar.getInstance();
				   cal.setTime(dtStart);
				   cal.add(Calendar.MINUTE, iMinsToAdd);
				   
				   return cal.getTime();
	    }
}
