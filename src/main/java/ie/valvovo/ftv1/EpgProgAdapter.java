/*
 * Feeds the programmes list of a FragProgs: getView fills rows inflated from list_epg_progs, using
 * the fragment's own mProgs list. The adapter reads that same list object rather than a copy, so
 * changes to the fragment's list appear once the view refreshes.
 */
package ie.valvovo.ftv1;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EpgProgAdapter extends BaseAdapter {
	private ArrayList<EpgProg> mProgs;
    private final LayoutInflater mInflator;
	
    public EpgProgAdapter(FragProgs c) {
        mInflator = c.getActivity().getLayoutInflater();
        // Only the reference is stored, so later changes to the fragment's list change what
        // getCount and getView return.
        mProgs = c.mProgs;
    }

	@Override
	public int getCount() {
		return mProgs.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Rows expose no item object and all share id 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout lg = (LinearLayout) convertView;
        // Reuse the recycled row when available; nested views are found by position
        if (lg == null) {
			lg = (LinearLayout) mInflator.inflate(R.layout.list_epg_progs, null);
        }
        // Relies on the row layout order: child 1 is the name, and child 0 is an inner layout
        // holding the times and then the channel. A different order throws ClassCastException or
        // sets the wrong text.
        TextView tv2 = (TextView) lg.getChildAt(1);
        tv2.setText(mProgs.get(position).progName);
        LinearLayout lgInner = (LinearLayout) lg.getChildAt(0);
        TextView tv0 = (TextView) lgInner.getChildAt(0);
        tv0.setText(mProgs.get(position).times);
        TextView tv1 = (TextView) lgInner.getChildAt(1);
        tv1.setText(mProgs.get(position).chanName);
        return lg;
    }
	
	
}
