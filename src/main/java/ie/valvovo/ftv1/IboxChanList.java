package ie.valvovo.ftv1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class IboxChanList
	extends DataActivity
{
    public static final String TAG = "IboxChanList";
    
	GridAdapter myAdapter;
	public String[] mCategories = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.style1);
    }
	
	@Override
	protected void onResume()
	{
		//Set URL - override of base
		sDataURL = "http://www.epg-service.example/rayon/GtvGetChanListV02.aspx";
		
		super.onResume();
	}

 
    @Override
 	public void onDataComplete() 
    {  
    	// Initiate GridView, Adapter and more
        GridView gridview = (GridView) findViewById(R.id.gridView1);
        if (myAdapter == null)
        {
            myAdapter = new GridAdapter(this);
            gridview.setAdapter(myAdapter);
            gridview.setVerticalScrollBarEnabled(false);
            
            //Show the first programme name and description in the area above grid
            TextView txtProgName = (TextView) findViewById(R.id.txtListProgName);
            txtProgName.setText(mChans.get(0).nowInfo);
            TextView txtProgDesc = (TextView) findViewById(R.id.txtListProgDesc);
            txtProgDesc.setText(mChans.get(0).nowDetails);
        }
        else
        {
        	myAdapter.notifyDataSetChanged();
        }
        
        // Add OnClickListener
        
       gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	   {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				//Check if user is logged in, by looking at shared prefs..if no stored
				//token, then show a message to say not logged in...if it has then play
				//the video playback activity
				if (TokenExists())
				{
					String sSelectedChanCode = mChans.get(position).code;
					
					if (Configuration.chansInPackage.contains(sSelectedChanCode))
					{
						//Have to take the ones of interest, so start at 0 and increase a secondary index only
						//when there is a chan code in the package channels
						//Find out what its effective position is and if it is the channel the user picked
						
						//Collect only the channels that are in the allowed package, at most all the listed ones
						String[] arChanCodes = new String[mChans.size()];
						int iChanPositionInPackage = 0;
						int iPositionTracker = 0;
						for (int i = 0; i < mChans.size(); i++)
						{
							Video thisVid = mChans.get(i);
							String sCurrentCode = thisVid.code;
							
							if (Configuration.chansInPackage.contains(sCurrentCode))
							{
								arChanCodes[iPositionTracker] = thisVid.code;
								
								//finds the position of the selection of interest
								//so this is what gets played first
								if (sSelectedChanCode.equalsIgnoreCase(sCurrentCode))
								{
									iChanPositionInPackage = iPositionTracker; 
								}
								
								//pointer into subset of array which only contains codes in the package
								iPositionTracker++;
							}
						}
							
						//PASSING POSITION IN PACKAGE, NOT IN FULL LIST
						Intent intent = new Intent("ie.valvovo.ftv1.IboxPlayerAct");
						Bundle b = new Bundle(); 
						b.putInt("position", iChanPositionInPackage);
						b.putStringArray("chans", Arrays.copyOf(arChanCodes, iPositionTracker));
						intent.putExtras(b);  
						startActivity(intent);
					}
					else
					{
						//Show alert that the requested channel is not available on this package
						//and they need to upgrade their package to get it
						UpgradeOnPlayDialogFragment udf = new UpgradeOnPlayDialogFragment();
						udf.show(getFragmentManager(), "upgrade");
						
					}
					
				}
				else
				{
					//user cannot play because not logged in
					Toast.makeText(getApplicationContext(), "You cannot play this channel, because you are not logged in.", Toast.LENGTH_LONG).show();
				}
			}
	    });
			
    	//When theres an item change, need to display the prog details over the gridview
       gridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	   {
		     @Override
		     public void onItemSelected(AdapterView<?> parent, View view, 
		    		                        			int position, long id)
		     {
	            TextView txtProgName = (TextView) findViewById(R.id.txtListProgName);
	            txtProgName.setText(mChans.get(position).nowInfo);
	            TextView txtProgDesc = (TextView) findViewById(R.id.txtListProgDesc);
	            txtProgDesc.setText(mChans.get(position).nowDetails);
		     }
 
		     @Override
		     public void onNothingSelected(AdapterView<?> arg0) 
		     {
 
		     }
	   });
    }
    
	 
 	public void selectCategory(String category) 
 	{
 	}
 	
 	private boolean TokenExists()
 	{
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (myPrefs.contains("TokenAC"))
		{
			String sDevToken = myPrefs.getString("TokenAC", "");
			if (sDevToken.length() >= 1)
			{
				//Exists and not empty..true
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
 	}
 	
    // Menu display and selection
    public static final int MENU_SEARCH = 2;
    public static final int MENU_EXIT = 3;
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Programme Search");
        menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, "Return To Menu");
        return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        case MENU_SEARCH:
       		//Start the search on programmes activity
     		Intent intent = new Intent("ie.valvovo.ftv1.SearchEPG");
    		startActivity(intent);
            return true;

        case MENU_EXIT:
        	//Finish this activity and return
        	finish();
	 	    return true;
        }
        
        return super.onOptionsItemSelected(item);
    }


}
