/*
 * Drives the menu screens by clicking their buttons and checking the intent each click starts: its
 * action, and for web pages the myURL extra. Screens open through TestSupport.open, which resolves
 * the action through the manifest. The state they read (the FaveChanList and TokenAC preferences
 * and Configuration.bOnTopPackage) is set before the screen or click that reads it. Started
 * intents queue on the shadow application, and click takes the next one, so each click and its
 * assertion must stay paired in order.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenusTest extends TestSupport {

	/**
	 * performClick runs the listener at once, so the intent it starts, or null if none, is already
	 * queued when nextStarted reads it.
	 */
	private Intent click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return nextStarted();
	}

	@Test
	public void unregisteredMenuOpensWhatEachButtonNames() throws Exception {
		UnregMenu menu = open(new Intent("ie.valvovo.ftv1.UnregMenu"));

		assertEquals("ie.valvovo.ftv1.IboxChanList", click(menu, R.id.btnChanListUR).getAction());
		assertEquals("ie.valvovo.ftv1.EpgGrid", click(menu, R.id.btnChanGuideUR).getAction());
		assertEquals("ie.valvovo.ftv1.FreeSample", click(menu, R.id.btnFreeSampleUR).getAction());
		assertEquals("ie.valvovo.ftv1.Login", click(menu, R.id.btnLoginUR).getAction());
		Intent help = click(menu, R.id.btnHelpUR);
		assertEquals("ie.valvovo.ftv1.MyWebView", help.getAction());
		// Only the page name at the end of the URL is checked, not the server part in front of it.
		assertTrue(help.getStringExtra("myURL").endsWith("/GtvHelpUnregV03.htm"));
		assertTrue(click(menu, R.id.btnLostPasswordUR).getStringExtra("myURL").endsWith("/GtvLostPassword.aspx"));
	}

	@Test
	public void favouritesButtonOpensTheEditorUntilFavouritesAreStored() throws Exception {
		UnregMenu unreg = open(new Intent("ie.valvovo.ftv1.UnregMenu"));
		MainMenu main = open(new Intent("ie.valvovo.ftv1.MainMenu"));
		// With no FaveChanList stored, both menus open the editor.
		assertEquals("ie.valvovo.ftv1.FavesEdit", click(unreg, R.id.btnFavouritesUR).getAction());
		assertEquals("ie.valvovo.ftv1.FavesEdit", click(main, R.id.btnFavourites).getAction());

		prefs().edit().putString("FaveChanList", "NEWS").commit();
		// The same screens, still open, now start Favourites, so the preference is read at click
		// time rather than when the screen is created.
		assertEquals("ie.valvovo.ftv1.Favourites", click(unreg, R.id.btnFavouritesUR).getAction());
		assertEquals("ie.valvovo.ftv1.Favourites", click(main, R.id.btnFavourites).getAction());
	}

	@Test
	public void mainMenuOpensWhatEachButtonNames() throws Exception {
		// Set before open, because TestSupport defaults it to true, and this test expects the
		// upgrade button visible when the screen is built.
		Configuration.bOnTopPackage = false;
		MainMenu menu = open(new Intent("ie.valvovo.ftv1.MainMenu"));

		assertEquals("ie.valvovo.ftv1.IboxChanList", click(menu, R.id.btnChanList).getAction());
		assertEquals("ie.valvovo.ftv1.EpgGrid", click(menu, R.id.btnChanGuide).getAction());
		assertEquals("ie.valvovo.ftv1.AcctMenu", click(menu, R.id.btnMyAccount).getAction());
		assertTrue(click(menu, R.id.btnHelp).getStringExtra("myURL").endsWith("/GtvHelpMainV03.htm"));

		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnUpgrade).getVisibility());
	}

	@Test
	public void upgradeIsHiddenOnTheTopPackage() throws Exception {
		MainMenu menu = open(new Intent("ie.valvovo.ftv1.MainMenu"));
		// Relies on TestSupport's default of true for bOnTopPackage.
		assertEquals(View.GONE, menu.findViewById(R.id.btnUpgrade).getVisibility());
	}

	@Test
	public void accountPagesCarryTheTokenAndSignOutRemovesIt() throws Exception {
		prefs().edit().putString("TokenAC", "tok123").commit();
		AcctMenu acct = open(new Intent("ie.valvovo.ftv1.AcctMenu"));

		// Each account URL is its Configuration root with the raw token appended, for example the
		// status root followed by tok123.
		assertEquals(Configuration.acctStatusUrlRoot + "tok123", click(acct, R.id.btnAcctStatus).getStringExtra("myURL"));
		assertEquals(Configuration.acctHistUrlRoot + "tok123", click(acct, R.id.btnAcctHist).getStringExtra("myURL"));

		assertEquals("ie.valvovo.ftv1.UnregMenu", click(acct, R.id.btnAcctSignOut).getAction());
		// Sign-out removes the key entirely, rather than storing an empty value.
		assertFalse(prefs().contains("TokenAC"));
		assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
		assertTrue(acct.isFinishing());
	}
}
