package ie.valvovo.ftv1;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * loads data into listview boxes
 */
public class SearchAdapter extends BaseAdapter
{
	//******************
	//* VARIABLES
	//******************
	private final LayoutInflater mInflator;
	private ArrayList<ProgTime> mResults;

	
	//******************
	//* CONSTRUCTOR
	//******************
	public SearchAdapter(SearchEPG parent)
	{
		mInflator = parent.getLayoutInflater();
		// This keeps the parent's list reference, not a copy, so changes made to
		// SearchEPG.mResults appear here.
		mResults = parent.mResults;
	}
	
	//******************
	//* FUNCTIONS
	//******************
	@Override
	public int getCount()
	{
		return mResults.size();
	}

	@Override
	public Object getItem(int position) {
		// DO NOT USE THIS
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		/* getChildAt index refers to this structure in search_row.xml
		 * <TextView .../>			= getChildAt(0)
		 * <TextView .../>			= getChildAt(1)
		 * <TextView .../>			= getChildAt(2)
		 */
		
		// populate contents
		LinearLayout llRow = (LinearLayout) convertView;
		// Recycled rows are reused, and a new row is inflated only when none is passed in.
		if (llRow == null)
		{
			llRow = (LinearLayout) mInflator.inflate(R.layout.search_row, null);
		}
		
		// put program details into strings
		String sTimeCol = mResults.get(position).dayName + "  " + mResults.get(position).GetDisplayTime();

		// map to columns and assign
		((TextView) llRow.getChildAt(0)).setText(sTimeCol);
		((TextView) llRow.getChildAt(1)).setText(mResults.get(position).chanName);
		((TextView) llRow.getChildAt(2)).setText(mResults.get(position).progName);		

		return llRow;
	}
	
}
