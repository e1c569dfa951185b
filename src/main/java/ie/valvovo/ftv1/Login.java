/*
 * Collects an email and password, checks them locally, and then sends them as query parameters in
 * a GET request on a background task. The reply is split on "~" into a result code, a token and a
 * comma-separated list of channel codes. On "OK" the codes replace Configuration.chansInPackage,
 * the token is saved under "TokenAC" in the default shared preferences, and the main menu opens.
 * Any other outcome shows an alert whose OK button closes this activity. linProgressBar is
 * assigned in onClick and hidden by both result handlers, so those handlers rely on onClick having
 * run first.
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class Login 
	extends Activity 
	implements View.OnClickListener 
{
	String LOG_TAG = "Login";
	
	LinearLayout linProgressBar;

	EditText editEmail;
	EditText editPwd;
	
	Button btnOK;
	Button btnCancel;

	String sEmail;
	String sPwd;
	
	private JSONDownloader mJSONDownloader;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		
		btnOK = (Button)findViewById(R.id.btnOK);
		btnCancel = (Button)findViewById(R.id.btnCancel);

		// Both buttons send their clicks to this activity's onClick, which tells them apart by
		// view id.
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.btnCancel:
			{
				finish();
				break;
			}
			
			case R.id.btnOK:
			{
				//Get the email and password from the UI
				editEmail = (EditText) findViewById(R.id.editEmail);
				editPwd = (EditText) findViewById(R.id.editPwd);
				
				sEmail = editEmail.getText().toString();
				sPwd = editPwd.getText().toString();
			
				//Validate the data is ok, error if not
				if (sEmail.length() < 5)
				{
					editEmail.setError(getString(R.string.email_reqd));
					break;
				}
				
				if (sPwd.length() < 1)
				{
					editPwd.setError(getString(R.string.pwd_reqd));
					break;
				}
				
				if (!isValidEmail(sEmail))
				{
					editEmail.setError(getString(R.string.email_invalid));
					break;
				}
				
				// The spinner stays visible until onDataComplete or onDataError hides it.
				linProgressBar = (LinearLayout) findViewById(R.id.linProgressSpinner);
				linProgressBar.setVisibility(View.VISIBLE);
				
				//Call the web service to login and get the new token
				mJSONDownloader = new JSONDownloader();
				// Both values are URL-encoded so that characters such as '&', '=' or spaces stay
				// inside their own query parameter.
				mJSONDownloader.execute("https://www.epg-service.example/rayon/GtvLoginTry14.aspx?email=" + URLEncoder.encode(sEmail) + "&pwd=" + URLEncoder.encode(sPwd),
						null);
				
				break;
			}
	
	    }

    }
	
	//Validates the email address format
	private static final boolean isValidEmail(CharSequence testEmail) 
	{
		// Returns false when the matcher throws a NullPointerException, for example on null input.
		boolean ok = false;
		
		try
		{
			ok = Patterns.EMAIL_ADDRESS.matcher(testEmail).matches();
		}
		catch (NullPointerException ex)
		{
			
		}
		
		return ok;
	}
	
    // Downloads the login response from the server and parses it
    private class JSONDownloader extends AsyncTask<String, Void, String> 
    {
    	private String mUrl;
    	
        @Override
        protected String doInBackground(String... params) 
        {
        	String sResponse = null;
        	
        	// The download logic is the same as in FragTimes, but here a null result is reported
        	// to the user through onDataError.
        	AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
        	
            mUrl = params[0];
            HttpGet getRequest = new HttpGet(mUrl);
            
            //Optional cookie header
	        if (params.length > 1)
	        {
	        	String sCookie = params[1];
	        	if (sCookie != null)
	        	{
	        		getRequest.setHeader("cookie", sCookie);
	        	}
	        }
	        
	        try 
            {
                HttpResponse getResponse = client.execute(getRequest);
                final int statusCode = getResponse.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK) 
                { 
                    return sResponse;
                }

                HttpEntity getResponseEntity = getResponse.getEntity();
                
                if (getResponseEntity == null)
                {
                	return sResponse;
                }
                	
                InputStream httpResponseStream = null;
                try 
                {
                    httpResponseStream = getResponseEntity.getContent();

                    if (httpResponseStream != null) 
                    {
                    	BufferedReader r = new BufferedReader(new InputStreamReader(httpResponseStream));
                    	StringBuilder total = new StringBuilder();
                    	String line;
                    	
                    	 while ((line = r.readLine()) != null) 
                    	 {
                    		 // Lines are joined without separators, so a multi-line reply becomes
                    		 // one string before it is split on "~".
                    		 total.append(line);
                    	 }
                    	 
                    	 httpResponseStream.close();
                    	 client.close();
                    	 sResponse = total.toString();
                    }
                    else
                    {
                    	return null;
                    }
                }
                finally 
                {
                    if (httpResponseStream != null)
                    {
                    	httpResponseStream.close();
                    }
                    
                    getResponseEntity.consumeContent();
                }
            } 
            catch (IOException e) 
            {
                getRequest.abort();
                return null;
            } 
            catch (IllegalStateException e) 
            {
                getRequest.abort();
                return null;
            } 
            catch (Exception e) 
            {
                getRequest.abort();
                return null;
            }
            finally
            {
            	if (client != null)
            	{
            		client.close();
            	}
            }
            
            return sResponse;
        }

        @Override
        protected void onPostExecute(final String sProgData) 
        {
        	// A null result, meaning a failed request or a non-200 status, and a reply with no "~"
        	// are both shown as a connection problem.
        	if (sProgData == null)
        	{
        		onDataError();
        	}
        	else if (!sProgData.contains("~"))
        	{
        		onDataError();
        	}
        	else
        	{
        		//The response contains 2 or 3 parts
        		//success~token~package_code_list or
        		//fail~message
        		
        		String sResultCode, sNewToken, sChansList;
        		
        		sChansList = null;
        		sNewToken = "";
        		
        		try
        		{
        			// Example: "OK~abc~A1,B2" gives the code "OK", the token "abc" and the list
        			// "A1,B2". Because split drops trailing empty strings, "OK~abc~" yields only
        			// two parts, so sChansList stays null.
        			String[] arData = sProgData.split("~");
        			sResultCode = arData[0];
        			
        			try
        			{
        				// Index 1 is read whatever the result code is, so for a failure reply it
        				// holds the message part. That value is used only when the code is "OK".
        				sNewToken = arData[1];
        			}
        			catch (ArrayIndexOutOfBoundsException ex)
        			{
        				//Nothing to rx in 1 part, ok anyway
        			}
        			
        			//Get the channel array if there was a good result
        			if (sResultCode.equalsIgnoreCase("OK"))
        			{
        				try
        				{
        					sChansList = arData[2];
        				}
            			catch (ArrayIndexOutOfBoundsException ex)
            			{
            				//No channel list part, ok anyway
            			}        				
        			}
        		}
        		catch (Exception e)
	        	{
	        		// Returning here also ensures sResultCode has been assigned before
	        		// onDataComplete is called.
	        		onDataError();
	        		return;
	        	}
        		
        		//Process the returned data
        		onDataComplete(sResultCode, sNewToken, sChansList);
        	}
        }
    }
    
    /**
     * Handles a parsed reply on the UI thread: it updates the package channel codes, then either
     * saves the token and opens the main menu or shows an alert.
     */
    public void onDataComplete(String sResultCode, String sNewToken, String sChansList)
    {
  		linProgressBar.setVisibility(View.GONE);
  		
  		if (sResultCode.equalsIgnoreCase("OK"))
  		{
  			//Check for a list of channels that this user is allowed to see
  			//stored as comma delimited list
  			if (sChansList != null)
  			{
  				// Clearing first makes the new list replace the stored channel codes instead of
  				// adding to them.
  				Configuration.chansInPackage.clear();
  				
  				String[] arChans = sChansList.split(",");
  				for (int i = 0; i < arChans.length; i++)
  				{
  					Configuration.chansInPackage.add(arChans[i]);
  				}
  				
  				//Not on top package if the list contains fewer than 25 entries
  				if (arChans.length < 25)
  				{
  					Configuration.bOnTopPackage = false;
  				}
  			}
  			
  			//Save the token in the permanent memory
  			if (sNewToken.length() > 0)
  			{
  				//Save the token to shared prefs for later re-use
  				SaveToken(sNewToken);
            		  			
  				//Show the main page where online tv or other options can be selected
  				Intent intent = new Intent("ie.valvovo.ftv1.MainMenu");
  				startActivity(intent);
  			}
  			else
  			{
  	  			ShowAlert("Your login was successful, but a technical problem occurred.",
  	  						"Login Problem");				
  			}				
  		}
  		else
        {
        	// "OK" is compared ignoring case, but "BAD" must match exactly. Any other code is
        	// shown to the user as the start of the message.
        	if (sResultCode.equals("BAD"))
        	{
        		ShowAlert("Your login attempt has failed. Check if you have the correct email address and password.", "Login Problem");
        	}
        	else
        	{
        		ShowAlert(sResultCode + ": Unable to Login", "Login Failure");
        	}
        }
    }
    
    
    public void onDataError()
    {
		// This runs on the UI thread after onClick has set linProgressBar.
		linProgressBar.setVisibility(View.GONE);
		
		ShowAlert("Something is preventing this app from connecting to the Telvana servers. Please check if your internet connection is working on this device.",
					"Internet Connection Problem");
    }
    
    public void SaveToken(String sToken)
    {
		//Save the token to shared prefs for later re-use
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// IboxChanList's TokenExists reads this same "TokenAC" key to decide whether channels may
		// be played. commit writes it synchronously.
		myPrefs.edit().putString("TokenAC", sToken).commit();
    }
    
    public void ShowAlert(String sTextToShow, String sTitleToShow)
	{
		//Display an alert box with an OK button on it, which closes this activity
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(sTitleToShow);
		alertDialog.setMessage(sTextToShow);

		// The OK button dismisses the dialog and finishes the activity, so every alert shown here
		// also leaves the login screen.
		alertDialog.setButton("OK", 
							new DialogInterface.OnClickListener() 
							{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
							dialog.dismiss();
							finish();
							}
							});

		alertDialog.show();
	}

}
