/*
 * Feeds a grid with one cell for each entry in the activity's mChans list. It loads each icon
 * through Universal Image Loader and splits each now and next string into a time part and a
 * programme part for four text views.
 */
package ie.valvovo.ftv1;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridAdapter 
	extends BaseAdapter 
{
    private final LayoutInflater mInflator;
    private ArrayList<Video> mVideos;
    
    private final ImageDownloader mDownload = new ImageDownloader();

	public GridAdapter(DataActivity c)
	{
		mInflator = c.getLayoutInflater();
		// This keeps a reference to the activity's own list rather than a copy, so
		// notifyDataSetChanged shows later changes to mChans.
		mVideos = c.mChans;
	}

    @Override
    public int getCount() 
    {
        return mVideos.size();
    }

    @Override
    public Object getItem(int position) 
    {
        return null;
    }

    @Override
    public long getItemId(int position) 
    {
        return 0;
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	
        // Only inflate a new View if necessary
    	LinearLayout lg = (LinearLayout) convertView;
        if (lg == null) 
        {
            // Each cell is inflated from R.layout.cell only when no view can be recycled. Recycled
            // cells have every child reset below.
            lg = (LinearLayout) mInflator.inflate(R.layout.cell, null);
        }
       
        
        // Layout assumed here: child 0 of the cell is the ImageView, and child 1 is a LinearLayout
        // holding four TextViews in the order now time, now programme, next time, next programme.
        LinearLayout lgInner = (LinearLayout) lg.getChildAt(1); 
        
        // Add the thumbnail
        ImageView imageView =  (ImageView) lg.getChildAt(0);
        ImageLoader.getInstance().displayImage(mVideos.get(position).icon.toString(), imageView);
        
        String sNowTimeProg = mVideos.get(position).nowInfo;
        String sNextTimeProg = mVideos.get(position).nextInfo;
        String sNowTime, sNowProg, sNextTime, sNextProg;
        
        //Split the sNow and sNext to extract its parts
        if (sNowTimeProg.length() > 12)
        {
        	sNowTime = sNowTimeProg.substring(0, 11);
        	sNowProg = sNowTimeProg.substring(12);
        }
        else
        {
        	sNowTime = "";
        	sNowProg = sNowTimeProg;
        }
        
        if (sNextTimeProg.length() > 12)
        {
        	sNextTime = sNextTimeProg.substring(0, 11);
        	sNextProg = sNextTimeProg.substring(12);
        	
        }
        else
        {
        	sNextTime = "";
        	sNextProg = sNextTimeProg;
        }
        
        //Add the text data
        ((TextView)lgInner.getChildAt(0)).setText(sNowTime);
        ((TextView)lgInner.getChildAt(1)).setText(sNowProg);
        ((TextView)lgInner.getChildAt(2)).setText(sNextTime);
        ((TextView)lgInner.getChildAt(3)).setText(sNextProg);

        return lg;
    }

}
