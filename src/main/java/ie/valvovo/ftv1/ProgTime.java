package ie.valvovo.ftv1;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This holds one programme. Times are "HH:mm" strings and dates are in the "dd-MMM-yyyy" form that
 * StringToDate parses.
 */
public class ProgTime {

	// declare class level variables
	public String progName;
	public String progDesc;
	public String beginTime;
	public String endTime;
	public String chanCode;
	public String chanName;
	public String dayName;
	public String dateBegin;
	public String dateEnd;	

	public int minsPadding;
	public boolean firstProg;			// this is to show thije prog is the first on the list for a channel in the program grid
	
	//************************
	//* ProgTime constructor *
	//************************
	public ProgTime(String dateBegin, String dateEnd, String beginTime, String endTime, String chanCode, String chanName, String progName, String progDesc, int minsPadding, boolean firstProg)
    {
    	// hard copy variables into constructor memory
    	this.beginTime = beginTime;
    	this.endTime = endTime;
    	this.chanCode = chanCode;
    	this.chanName = chanName;
    	this.progName = progName;
    	this.progDesc = progDesc;
    	this.minsPadding = minsPadding;
    	this.firstProg = firstProg;
    	this.dayName = "";
    	this.dateBegin = dateBegin;
    	this.dateEnd = dateEnd;
    }
	
	//************************
	//* ProgTime CONSTRUCTOR SEARCH *
	//************************
	public ProgTime(String beginTime, String endTime, String chanCode, String chanName, String progName, String progDesc, String dayName, String dateBegin)
    {
    	// hard copy variables into constructor memory
    	this.beginTime = beginTime;
    	this.endTime = endTime;
    	this.chanCode = chanCode;
    	this.chanName = chanName;
    	this.progName = progName;
    	this.progDesc = progDesc;
    	this.minsPadding = 0;				// not needed for search activity
    	this.firstProg = false;				// not needed for search activity
    	this.dayName = dayName;				// day name used in search activity
       	this.dateBegin = dateBegin;
       	// dateEnd is empty for search entries, so only GetBarLengthMins() without a slot date
       	// gives a length for them.
       	this.dateEnd = "";
    }
	
	//******************
	//* FUNCTIONS: GetDisplayTime()
	//******************
	public String GetDisplayTime()
	{
		return beginTime + "-" + endTime;
	}

	//******************
	//* FUNCTIONS: GetBarLengthMins()
	//******************
	public int GetBarLengthMins()
	{
	    // note that followin are used in function: beginTime, endTime, firstProg, minsPadding
	    
		int iOutput = 0;
		
		// FIRST DETERMINE THE LENGTH
		// --------------------------
		if (firstProg)
		{
			// The length runs from midnight to the end time; for example, an end of "01:30" with
			// no padding gives 90.
			iOutput = MinsFromMidnight(this.endTime) + this.minsPadding;	// note, there is no specific begin time to "firstProg" so ignore it
		}
		else
		{
			int iBeginMins = MinsFromMidnight(this.beginTime);
			int iEndMins = MinsFromMidnight(this.endTime);
			
 			if (iEndMins < iBeginMins)
			{
				// Only the part before midnight is counted; for example, 23:00-01:00 gives 1440 -
				// 1380 = 60.
				iOutput = 1440 - iBeginMins + this.minsPadding;		// handles progs that straddle midnight
			}
			else
			{
				iOutput = iEndMins - iBeginMins + this.minsPadding;	// all other situations
			}
			
		}
		
 		// RETURN RESULT
 		// --------------
 		return iOutput;
 		
	}
	
	//******************
	//* FUNCTIONS: GetBarLengthMins(Date dtSlotStart)
	//******************
	public int GetBarLengthMins(Date dtSlotStart)
	{
	    // lngth of a bar for programs in channel tile list within 3 hour slot view
	    
	    Date dtProgStart;
	    Date dtProgEnd;
	    int iProgLenMins;
		Date dtSlotEnd;
		
		// get start and end dates of the program
    	dtProgStart = StringToDate(dateBegin + " " + beginTime);
    	dtProgEnd = StringToDate(dateEnd + " " + endTime);
		// This is clipped to a 3-hour window starting at dtSlotStart. For example, 20:30-22:00 in
		// a 21:00 slot gives 90 - 30 = 60 minutes.
		iProgLenMins = minutesDiff(dtProgStart, dtProgEnd);

		// chop time if program starts before slot start date, note that dtSlotStart is already fully calculated
		dtSlotEnd = AddHoursToDate(dtSlotStart, 3);
			
		// chop minutes if program straddles start of slot
		if (dtProgStart.before(dtSlotStart))
		{
			int iPreChopMins = minutesDiff(dtProgStart, dtSlotStart);
			iProgLenMins -= iPreChopMins;
		}
					
		// chop minutes if program straddles end of slot
		if (dtProgEnd.after(dtSlotEnd))
		{
			// For example, 23:30-01:00 in a 21:00-00:00 slot gives 90 - 60 = 30 minutes.
			int iPostChopMins = minutesDiff(dtSlotEnd, dtProgEnd);
			iProgLenMins -= iPostChopMins;
		}
		
		// return result
		return iProgLenMins + minsPadding;
	}
		
	
	
	//******************
	//* FUNCTIONS: A set of methods used in ProgGuide
	//******************
	private Date AddHoursToDate(Date dtStart, int iHoursToAdd)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(dtStart);
		// Calendar.add rolls into the next day, so a 22:00 slot ends at 01:00 the following day.
		cal.add(Calendar.HOUR_OF_DAY, iHoursToAdd);
		return cal.getTime();
	}
	
	
	//******************
	//* FUNCTIONS: minutesDiff(Date earlierDate, Date laterDate)
	//******************
	private int minutesDiff(Date earlierDate, Date laterDate)
		{
			if( earlierDate == null || laterDate == null ) return 0;
			// Each time is cut to whole minutes before subtracting. Either null gives 0, and
			// reversed order gives a negative result.
			return (int)((laterDate.getTime()/60000)-(earlierDate.getTime()/60000));
	}
	
	
	//******************
	//* FUNCTIONS: String sInDate
	//******************
    private Date StringToDate(String sInDate)
    {
		// Locale.ENGLISH keeps three-letter month names parsing the same whatever the device
		// locale is.
		DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
		Date date = null;
		try {
			date = df.parse(sInDate);
        } catch (ParseException e) {}
		// The result is null when the text does not match the pattern.
		return date;
    }
    
	//******************
	//* FUNCTIONS: convert a time string to the number of mins since midnight
	//******************
	private int MinsFromMidnight(String sTime)
	{
		int iTotal = 0;
		
		// MAIN PROGRAM
		// ------------
		String[] arTimeParts;
		
		// split the time into hours and minutes using colon
		arTimeParts = sTime.split(":");
		
		// This needs an "H:mm" or "HH:mm" string; for example, "21:45" gives 1305. Input with no
		// colon or with non-digits throws.
		int iHours = Integer.parseInt(arTimeParts[0]);
		int iMins = Integer.parseInt(arTimeParts[1]);
		
		iTotal = (iHours * 60) + iMins;
	
		
		return iTotal;
		
	}
	
}
