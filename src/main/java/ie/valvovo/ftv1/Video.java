/*
 * Holds one channel's code, icon and now-and-next text, and copies them into a Bundle of strings
 * for handing between screens.
 */
package ie.valvovo.ftv1;

import android.os.Bundle;

import java.net.URI;

public class Video {

	public String code;
	public URI icon;
	public String nowInfo;
	public String nowDetails;
	public String nextInfo;

	public Video(String code, URI icon, String nowInfo, String nowDetails,
			String nextInfo) {
		this.code = code;
		this.icon = icon;
		this.nowInfo = nowInfo;
		this.nowDetails = nowDetails;
		this.nextInfo = nextInfo;
	}

	public Bundle getAsBundle() {
		Bundle b = new Bundle();
		b.putString("code", code);
		// A null icon makes toString throw NullPointerException; nowDetails is stored under the
		// key "newDetails".
		b.putString("icon", icon.toString());
		b.putString("nowInfo", nowInfo);
		b.putString("newDetails", nowDetails);
		b.putString("nextInfo", nextInfo);
		return b;
	}

}
