/*
 * Checks the playback screens and the web page screen. It covers the URI each VideoView is given,
 * the text the replay screen shows, the page MyWebView loads, and the dialogs that lead to the
 * sign-up and upgrade pages. Video is read through Robolectric's ShadowVideoView, so no stream is
 * fetched, and the URIs are Configuration roots plus intent extras. Dialog flows are flushed with
 * executePendingTransactions; pageFromDialog then presses the latest AlertDialog's positive button
 * and opens the started intent as a MyWebView.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayersAndPagesTest extends TestSupport {

	private static ShadowVideoView video(Activity screen) {
		// Each player screen has its VideoView under the id videoView, so this helper serves all
		// three.
		return shadowOf((VideoView) screen.findViewById(R.id.videoView));
	}

	@Test
	public void livePlayerPlaysTheChosenChannelAndStepsThroughTheOthers() throws Exception {
		Intent intent = new Intent("ie.valvovo.ftv1.IboxPlayerAct");
		intent.putExtra("chans", new String[] { "NEWS", "FILM", "KIDS" });
		// position indexes into chans, so 1 selects FILM.
		intent.putExtra("position", 1);
		IboxPlayerAct player = open(intent);
		assertEquals(Configuration.chanUrlRoot + "FILM", video(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());

		// From FILM at index 1, up gives KIDS at 2; up again wraps to NEWS at 0, and down wraps
		// back to KIDS, so the index moves around the array both ways.
		player.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
		assertEquals(Configuration.chanUrlRoot + "KIDS", video(player).getVideoURIString());
		player.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
		assertEquals(Configuration.chanUrlRoot + "NEWS", video(player).getVideoURIString());
		player.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
		assertEquals(Configuration.chanUrlRoot + "KIDS", video(player).getVideoURIString());
	}

	@Test
	public void replayPlaysFromTheStartAndShowsWhatItPlays() throws Exception {
		Intent intent = new Intent("ie.valvovo.ftv1.IboxPlaybackAct");
		intent.putExtra("chancode", "FILM");
		intent.putExtra("timestamp", "150120262100");
		intent.putExtra("displaytime", "21:00-00:30");
		intent.putExtra("progname", "Midnight Thriller");
		intent.putExtra("progdesc", "A detective follows a trail of clues.");
		intent.putExtra("channame", "Film House");
		intent.putExtra("dayname", "Yesterday");
		IboxPlaybackAct player = open(intent);

		// The replay URI is playbackUrlRoot, then chancode, a slash and the timestamp extra
		// unchanged.
		assertEquals(Configuration.playbackUrlRoot + "FILM/150120262100", video(player).getVideoURIString());
		assertEquals("Midnight Thriller", ((TextView) player.findViewById(R.id.txtPlaybackName)).getText().toString());
		// The when line is dayname, two spaces, displaytime, six spaces, then channame.
		assertEquals("Yesterday  21:00-00:30      Film House", ((TextView) player.findViewById(R.id.txtPlaybackWhen)).getText().toString());
		assertEquals("A detective follows a trail of clues.", ((TextView) player.findViewById(R.id.txtPlaybackDesc)).getText().toString());
	}

	@Test
	public void freeSamplePlaysFromTheUnregisteredMenu() throws Exception {
		UnregMenu menu = open(new Intent("ie.valvovo.ftv1.UnregMenu"));
		menu.findViewById(R.id.btnFreeSampleUR).performClick();
		// Opens the intent the button started rather than building FreeSample directly, so the
		// manifest route is covered too.
		FreeSample sample = open(nextStarted());
		assertEquals(Configuration.freeSampleUrl, video(sample).getVideoURIString());
	}

	@Test
	public void webViewShowsTheGivenPage() throws Exception {
		MainMenu menu = open(new Intent("ie.valvovo.ftv1.MainMenu"));
		menu.findViewById(R.id.btnHelp).performClick();
		MyWebView page = open(nextStarted());
		// The loaded URL is compared in full, including its host.
		assertEquals("http://www.tvhelp.example/mock/GtvHelpMainV03.htm", shadowOf(page.mWebView).getLastLoadedUrl());
	}

	/** Presses the dialog's button and returns the page it opens. */
	private String pageFromDialog() throws Exception {
		// Assumes the dialog under test is the latest one shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// waitForStart keeps idling the main looper until the click's started intent is queued.
		MyWebView page = open(waitForStart());
		return shadowOf(page.mWebView).getLastLoadedUrl();
	}

	@Test
	public void signUpAndUpgradeDialogsOpenTheirPages() throws Exception {
		UnregMenu unreg = open(new Intent("ie.valvovo.ftv1.UnregMenu"));
		unreg.findViewById(R.id.btnSignUpUR).performClick();
		// Executing pending fragment transactions makes the dialog show now, so
		// getLatestAlertDialog finds it.
		unreg.getFragmentManager().executePendingTransactions();
		assertEquals(Configuration.signupUrl, pageFromDialog());

		// The upgrade button is only visible when bOnTopPackage is false.
		Configuration.bOnTopPackage = false;
		MainMenu main = open(new Intent("ie.valvovo.ftv1.MainMenu"));
		main.findViewById(R.id.btnUpgrade).performClick();
		main.getFragmentManager().executePendingTransactions();
		assertEquals(Configuration.upgradeUrl, pageFromDialog());

		// chansInPackage stays empty from setup, so the first grid item is outside the package and
		// its click shows the upgrade prompt.
		prefs().edit().putString("TokenAC", "tok").commit();
		IboxChanList list = open(new Intent("ie.valvovo.ftv1.IboxChanList"));
		GridView grid = list.findViewById(R.id.gridView1);
		// The grid's adapter is set only after the channel list arrives from the service, so the
		// click must wait for it.
		waitUntil(() -> grid.getAdapter() != null);
		grid.performItemClick(null, 0, 0);
		list.getFragmentManager().executePendingTransactions();
		assertEquals("This channel is not in your package. Upgrade your package to watch it.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Configuration.upgradeUrl, pageFromDialog());
	}
}
