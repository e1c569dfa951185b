/*
 * Holds one reminder's channel code and name, program name and start-time text, all set once by
 * the constructor.
 */
package ie.valvovo.ftv1;

public class RemindProg {
	public String ChanCode;
	public String ChanName;
	public String ProgName;
	public String ProgTime;
	public RemindProg(String sChanCode, String sChanName, String sProgName, String sProgTime)
	{
		ChanCode = sChanCode;
		ChanName = sChanName;
		ProgName = sProgName;
		ProgTime = sProgTime;
	}
}
