/*
 * Shows the menu for a user who is not logged in. onCreate inflates the layout, binds eight
 * buttons and routes every click to this activity's onClick. onClick then does one of three
 * things: starts another screen by an intent action name, shows a signup dialog, or opens a web
 * view with a page address. The favourites button first asks GetFaveChans whether saved favourites
 * exist, to choose which screen to open.
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class UnregMenu extends Activity implements View.OnClickListener {

	Button btnChanList, btnChanGuide, btnFavourites, btnHelp;
	Button btnFreeSample, btnLogin, btnSignup, btnLostPwd;

	/**
	 * Set by GetFaveChans to the saved favourites string whenever the key is present.
	 */
	String sFaveChans;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unreg_menu);

		btnChanList = (Button) findViewById(R.id.btnChanListUR);
		btnChanGuide = (Button) findViewById(R.id.btnChanGuideUR);
		btnFavourites = (Button) findViewById(R.id.btnFavouritesUR);
		btnHelp = (Button) findViewById(R.id.btnHelpUR);
		btnFreeSample = (Button) findViewById(R.id.btnFreeSampleUR);
		btnLogin = (Button) findViewById(R.id.btnLoginUR);
		btnSignup = (Button) findViewById(R.id.btnSignUpUR);
		btnLostPwd = (Button) findViewById(R.id.btnLostPasswordUR);

		btnChanList.setOnClickListener(this);
		btnChanGuide.setOnClickListener(this);
		btnFavourites.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnFreeSample.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnSignup.setOnClickListener(this);
		btnLostPwd.setOnClickListener(this);

		// Gives the free-sample button first focus, so key navigation starts there.
		btnFreeSample.requestFocus();
	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnChanListUR:
			// Each screen is started by an implicit action name, so startActivity throws
			// ActivityNotFoundException if no activity declares that action.
			Intent intent = new Intent("ie.valvovo.ftv1.IboxChanList");
			startActivity(intent);
			break;

		case R.id.btnChanGuideUR:
			Intent intentEpg = new Intent("ie.valvovo.ftv1.EpgGrid");
			// The toast is shown before startActivity, so the message appears while the guide
			// screen is opening.
			Toast.makeText(getApplicationContext(), "LOADING ...",
					Toast.LENGTH_LONG).show();
			startActivity(intentEpg);
			break;

		case R.id.btnFavouritesUR:
			// Saved favourites open the list; a missing or empty saved value opens the editor
			// instead.
			if (GetFaveChans()) {
				Intent intentFav = new Intent("ie.valvovo.ftv1.Favourites");
				startActivity(intentFav);
			} else {
				Intent intentFavEdit = new Intent("ie.valvovo.ftv1.FavesEdit");
				startActivity(intentFavEdit);
			}
			break;

		case R.id.btnFreeSampleUR:
			Intent intentFS = new Intent("ie.valvovo.ftv1.FreeSample");
			startActivity(intentFS);
			break;

		case R.id.btnLoginUR:
			Intent intentLogin = new Intent("ie.valvovo.ftv1.Login");
			startActivity(intentLogin);
			break;

		case R.id.btnSignUpUR:
			// Signup is shown as a dialog over this screen, tagged "signup" in the fragment
			// manager.
			SignupDialogFragment udf = new SignupDialogFragment();
			udf.show(getFragmentManager(), "signup");
			break;

		case R.id.btnLostPasswordUR:
			Intent intentWebView2 = new Intent("ie.valvovo.ftv1.MyWebView");
			// Both web-view cases pass the page address in the "myURL" extra.
			Bundle b2 = new Bundle();
			b2.putString("myURL",
					"https://www.tvportal.example/mock/GtvLostPassword.aspx");
			intentWebView2.putExtras(b2);
			startActivity(intentWebView2);
			break;

		case R.id.btnHelpUR:
			Intent intentWebView3 = new Intent("ie.valvovo.ftv1.MyWebView");
			Bundle b3 = new Bundle();
			b3.putString("myURL", "http://www.tvportal.example/mock/GtvHelpUnregV03.htm");
			intentWebView3.putExtras(b3);
			startActivity(intentWebView3);
			break;

		}
	}

	/**
	 * Returns true only when default preferences hold "FaveChanList" with at least one character;
	 * a stored "" or a missing key both give false.
	 */
	private boolean GetFaveChans() {

		boolean hasFaves = false;

		// check for favourite channels
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (myPrefs.contains("FaveChanList")) {
			sFaveChans = myPrefs.getString("FaveChanList", "");

			if (sFaveChans.length() >= 1) {
				hasFaves = true;
			}
		}
		return hasFaves;
	}
}
