/*
 * Reads and writes programme reminders in the SQLite table REMIND through a HelperSQL built from
 * the caller's context. Callers must call dbOpen before any query method and dbClose afterwards,
 * because every query uses the database handle that dbOpen sets. Start times are stored as epoch
 * milliseconds. GetNextReminder marks the row it returns as done, so repeated polling gives each
 * due reminder only once.
 */
package ie.valvovo.ftv1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataLayer {
	
	private HelperSQL helpSQL;
	/**
	 * Null until dbOpen runs; calling a query method before that throws NullPointerException.
	 */
	private SQLiteDatabase db;

    public DataLayer(Context context) {
        helpSQL = new HelperSQL(context);
    }
        
    public void dbOpen() throws SQLException {
        db = helpSQL.getWritableDatabase();
    }

    public void dbClose() {
        helpSQL.close();
    }
    
    public void CreateReminder(String sChanCode, String sChanName, String sProgName, long lStartTimeMilli) {
    	ContentValues cv = new ContentValues(4);
        cv.put("ChanCode",  sChanCode);
        cv.put("ChanName",  sChanName);
        cv.put("ProgName",  sProgName);
        cv.put("StartTime", lStartTimeMilli);
        // The second argument names a column to insert as NULL only when cv is empty, which never
        // happens here because four values are always put.
        db.insert("REMIND","StartTime",cv);
    }

    public void DeleteOldRows() {
    	// 86,400,000 ms is 24 hours; with now at 100,000,000 every row with StartTime below
    	// 13,600,000 is deleted.
    	long iDay = (86400000);
    	Date dtNow = new Date();
    	long iDayAgo = dtNow.getTime() - iDay;    	
    	// Delete all rows older than one day ago
    	String sSQL = "delete from REMIND where StartTime < " + Long.toString(iDayAgo);
    	db.execSQL(sSQL);
    }
    
    public boolean HasFutureReminders(){
    	boolean hasFuture = false;
    	// 900,000 ms; a programme that started ten minutes ago still counts as future, while one
    	// that started twenty minutes ago does not.
    	long iQuarterHour = (15*60*1000);
      	Date dtNow = new Date();
      	long iRecent = dtNow.getTime() - iQuarterHour;
      	// Count rows starting later than a quarter of an hour ago
      	String sSQL = "select count(*) as TheCount from REMIND where StartTime > " + Long.toString(iRecent);
      	Cursor crResult = db.rawQuery(sSQL, null);
        if (crResult!=null){
          // count(*) always returns exactly one row, so moveToFirst followed by getInt(0) is valid
          // even when the table is empty.
          crResult.moveToFirst();
          if (crResult.getInt(0)>0){
          	hasFuture = true;
          	crResult.close();
          } else {
          	crResult.close();
          }
        }    	
    	return hasFuture;
    }

    
    public RemindProg GetNextReminder(){
    	RemindProg myProg = null;
    	long iTenMins = (10*60*1000);
      	Date dtNow = new Date();
      	// The window is now minus to now plus 600,000 ms; with now at 1,000,000 it matches
      	// StartTime from 400,001 to 1,599,999. Rows marked done are excluded, and ordering by
      	// RemID returns the earliest inserted match.
      	long iLowerBound = dtNow.getTime() - iTenMins;
      	long iUpperBound = dtNow.getTime() + iTenMins;
      	String sSQL = "select RemID, ChanCode, ChanName, ProgName, StartTime from REMIND where DoneYN != 1 and " +
      		"StartTime > "   + Long.toString(iLowerBound) + 
      		" and StartTime < " + Long.toString(iUpperBound) + " order by RemID limit 1";
      	Cursor crResult = db.rawQuery(sSQL, null);
        if (crResult!=null){
        	if (crResult.getCount() > 0){
                crResult.moveToFirst();
            	// The start time is read as text and converted to a local HH:mm string for
            	// display.
            	myProg = new RemindProg(crResult.getString(1), crResult.getString(2), crResult.getString(3), MilliTimeToHHMM(crResult.getString(4)));
            	int iKey = crResult.getInt(0);
                // The key is taken and the cursor closed before the update, so the query's cursor
                // is not left open while writing.
                crResult.close();
                // Mark this program as 'done' so that we don't return it again
              	String sSQL2 = "update REMIND set DoneYN = 1 where RemID = " + Integer.toString(iKey);
              	db.execSQL(sSQL2);
        	} else {
        		crResult.close();
        	}
        }    	
    	return myProg;
    }

    private String MilliTimeToHHMM(String sMilliTime) {
    	// Throws NumberFormatException if the stored value is not numeric.
    	long lMilliTime = Long.parseLong(sMilliTime);
    	// Formats as a 24-hour clock in the device's default time zone, so a 7:05 pm start becomes
    	// "19:05".
    	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.UK);
    	String sOutput = formatter.format(new Date(lMilliTime));
    	return sOutput;
	}
	

}
