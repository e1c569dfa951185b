/*
 * Scrolls horizontally, passing each scroll change to an optional listener, and on every layout
 * jumps to the current time of day times a per-minute factor. Only the (Context, float)
 * constructor sets that factor; the XML constructors leave it at 0, so those views always scroll
 * to x=0.
 */
package ie.valvovo.ftv1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ObservableHScrollView extends HorizontalScrollView
{
	private HScrollViewListener hScrollViewListener = null;

	private float miMinuteMultiplier;
	
	public ObservableHScrollView(Context context, float iMinuteMultiplier) {
		super(context);
		
		miMinuteMultiplier = iMinuteMultiplier;
	}
	
	public ObservableHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableHScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	
	public void setScrollViewListener(HScrollViewListener hScrollViewListener) {
		this.hScrollViewListener = hScrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (hScrollViewListener != null) {
			hScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
	
	
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// get time
		Date date = new Date();
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		int iHours = calendar.get(Calendar.HOUR_OF_DAY);
		int iMins = calendar.get(Calendar.MINUTE);
		// Example: at 14:30 this is 870; after the ten-minute step below it is 860, and a factor
		// of 2 scrolls to x=1720.
		int iMinsSinceMidnight = (iHours * 60) + iMins;
		
		// chop 10 mins off time to make it show a tad earlier
		int iScrollBackMins = 10;
		// Within the first ten minutes after midnight the time is left as is, so it never goes
		// negative.
		if (iMinsSinceMidnight > iScrollBackMins)
		{
			iMinsSinceMidnight -= iScrollBackMins;
		}
		
		// do scroll using time as a reference
		scrollTo((int) (iMinsSinceMidnight * miMinuteMultiplier), 0);
	}

}
