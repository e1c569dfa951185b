/*
 * Holds one guide entry in the feed's field order (code, channel, times, name, details) and can
 * copy it into a Bundle keyed by the field names, so it can be passed to another activity.
 */
package ie.valvovo.ftv1;

import android.os.Bundle;

public class EpgProg {
	public String code;
	public String chanName;
	public String times;
	public String progName;
	public String progDetails;
	
	public EpgProg(String code, String chanName, String times, String progName, String progDetails) {
	    this.code = code;
	    this.chanName = chanName;
	    this.times = times;
	    this.progName = progName;
	    this.progDetails = progDetails;
	}
	
	public Bundle getAsBundle() {
		Bundle b = new Bundle();
		b.putString("code", code);
		b.putString("chanName", chanName);
		b.putString("times", times);
		b.putString("progName", progName);
		b.putString("progDetails", progDetails);
		return b;
	}
	
}
