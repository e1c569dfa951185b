package ie.valvovo.ftv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Launch screen. With a stored token it asks the server to validate or renew it and routes to
 * MainMenu or UnregMenu; without one it goes straight to UnregMenu.
 */
public class SplashStart extends Activity {
	
	private JSONDownloader 	mJSONDownloader;
														
	String LOG_TAG = "SplashStart";
	String sOldToken;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    //show the splash screen
	    setContentView(R.layout.splash);
	    
		//validate device
	    if(GetToken()){ // false means this is the first launch
	    	mJSONDownloader = new JSONDownloader(); 
			// sOldToken is filled by GetToken in the condition above, so that call must run first.
			// The null second parameter means no cookie.
			mJSONDownloader.execute(new String[]{ "https://www.tvservice.example/rayon/GtvInitToken14.aspx?token="+sOldToken, null});
	    }else{ // no token stored, so send the user to the unregistered (sign in) menu
	    	Intent intent = new Intent("ie.valvovo.ftv1.UnregMenu");
		    startActivity(intent);
	    }
	    
	}
	
	// stores the channel list and token from the server response and opens the matching menu
	public void onDataComplete(String sResultCode, String sNewToken, String sChansList ) {
		
		// save the user's package channels to a config object
		if (sChansList != null){
			//set the raw chanlist in config object
			Configuration.chansInPackage.clear();
			// The channel list is replaced as a whole, not merged with the previous one.
			String arChans[] = sChansList.split(",");
			for (int i = 0; i < arChans.length; i++) {
			    Configuration.chansInPackage.add(arChans[i]); 
			}
			// Fewer than 25 channels clears bOnTopPackage. Nothing here sets it true, so with 25
			// or more it keeps whatever value it already had.
			if(arChans.length<25){
				Configuration.bOnTopPackage=false;
			}
		}
		
		// analyse outcome and launch appropriate menu screen
		if(sResultCode.equalsIgnoreCase("OK")){
			// sNewToken defaults to "", so this is null-safe, and an empty value keeps the stored
			// token.
			if(sNewToken.length()>0){ // renew Token in sharedprefs if necessary
				SaveToken(sNewToken);
			}
			Intent intent = new Intent("ie.valvovo.ftv1.MainMenu");
			startActivity(intent);
		}else if(sResultCode.equalsIgnoreCase("BAD")){
			Intent intent = new Intent("ie.valvovo.ftv1.UnregMenu");
			startActivity(intent);
		}else { 
			if(sNewToken.length()>0){ // renew Token in sharedprefs if necessary
				SaveToken(sNewToken);
			}
			// Any code other than OK or BAD (compared case-insensitively) shows the code in an
			// alert, and UnregMenu opens once the alert is closed.
			ShowAlert(sResultCode + ": " +  "Please contact Streamline Customer Service", "Contact Customer Service").setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// go to unregistered menu
					startActivity(new Intent("ie.valvovo.ftv1.UnregMenu"));
				}
			});
		}
		
	}
	
	//when download failed for some reason
	public void onDataError() {
		// The activity finishes after 5000 ms so the alert stays readable for a while first.
		ShowAlert("Something is preventing this app from connecting to the Streamline servers. Please check if your internet connection is working on this device.", "Internet Connection Problem");
		
		// delay few seconds before finishing
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
			 public void run() { 
				 SplashStart.this.finish();
			 } 
		 }, 5000);
	}
	
	// downloads the token check response in background to avoid UI blocking
		private class JSONDownloader extends AsyncTask<String, Void, String> {
			private String mUrl;

			@Override
			// this is executed when .execute() method is called
			protected String doInBackground(String... s) {
				String sHTTPres = null;
				//Create the http-client and set the user-agent
				AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
				mUrl=s[0]; //Gets the http-url to get from the parameters

				HttpGet getRequest = new HttpGet(mUrl);
				if(s.length>1){ // this means we have a parameter to send
					String myCookie=s[1]; // Get the cookie from the parameters
					if(myCookie!=null){
						getRequest.setHeader("cookie",myCookie); // add the cookie to the request
					}
				}
				try {
					HttpResponse getResponse = client.execute(getRequest);
					final int statusCode = getResponse.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						return sHTTPres;
					}
					HttpEntity getResponseEntity = getResponse.getEntity();
					if (getResponseEntity != null) {
						InputStream inputStream = null;
						try {
							//Read the content stream
							inputStream = getResponseEntity.getContent();

							BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));  
							StringBuilder total = new StringBuilder();  
							String line;  
							while ((line = r.readLine()) != null) {  
								total.append(line);  
							}

							inputStream.close();
							client.close();
							sHTTPres=total.toString();

						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
							getResponseEntity.consumeContent();
						}
					}
				} catch (IOException e) {
					getRequest.abort();
					return sHTTPres;
				} catch (IllegalStateException e) {
					getRequest.abort();
					return sHTTPres;
				} catch (Exception e) {
					getRequest.abort();
					return sHTTPres;
				} finally {
					if (client != null) {client.close();}
				}
				return sHTTPres;
			}

			@Override
			// when we got HTTP response this is when onDataComplete actually happens
			protected void onPostExecute(String sProgData) {
				String sResultCode = null; 
				String sNewToken = ""; 
				String sChansList = null; 
			
				// A null body means the download failed, and a body without '~' lacks the expected
				// fields.
				if(sProgData==null){
					onDataError();
				}else if(!sProgData.contains("~")){
					onDataError();
				}else{
					try{
						//GtvInitToken14.aspx returns resultcode~sNewToken~chanlist
						String[] arData = sProgData.split("~");
						sResultCode =arData[0];
						try {
							sNewToken = arData[1];					
						} catch (ArrayIndexOutOfBoundsException e) {}
						try {
							sChansList = arData[2];
						} catch (ArrayIndexOutOfBoundsException e) {}
					
					}catch(Exception e){
						onDataError(); return;
					}
					onDataComplete(sResultCode, sNewToken, sChansList); // ok data was successfully downloaded 
				}
			}

		}
		
		// save the 'Token' in SharedPreferences
		public void	SaveToken(String sToken){
			
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously before the menu is opened.
			myPrefs.edit().putString("TokenAC", sToken).commit(); // save Token in 'shared preferences'
		}
		
		// show an alert window , mainly for connection problems
		public AlertDialog ShowAlert(String sTextToShow, String sTitleToShow){
			
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(sTitleToShow);
			alertDialog.setMessage(sTextToShow);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
			return alertDialog;
		}
			
		// check if there is a 'Token' stored in SharedPreferences
		private boolean GetToken(){
			
			boolean hasToken=false;
			
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			if(myPrefs.contains("TokenAC")){
				this.sOldToken = myPrefs.getString("TokenAC", "");
				// An empty stored token is treated as absent and sends the user to sign in.
				if(sOldToken.length()>=1){
					hasToken=true;
				}
			}
			return hasToken;
		}
		
}
