/*
 * Robolectric tests for the channel list, the favourites grid and the favourites editor, checked
 * against the answers of the TvService held in service. Each test opens a screen by its intent
 * action, waits for the download to give the grid an adapter, and then checks the cells, the
 * details lines and the intent started on a click. Signing in means a token under TokenAC plus
 * codes added to Configuration.chansInPackage, and the package decides which channels reach the
 * player's array. Favourites are a comma-separated code list under FaveChanList in the
 * preferences.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelGridsTest extends TestSupport {

	/**
	 * Stores a token issued by the service and puts NEWS, FILM and KIDS into the package; without
	 * the token a click only toasts, and a code outside these brings the upgrade dialog.
	 */
	private void signInAsViewer() {
		prefs().edit().putString("TokenAC", service.issueToken("viewer@example.com")).commit();
		Configuration.chansInPackage.addAll(Arrays.asList("NEWS", "FILM", "KIDS"));
	}

	/**
	 * Reads the TextView with the given id under v; the decor view is passed to reach the screen's
	 * details lines.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void channelListShowsEachChannelsNowAndNextAndPlaysAPackageChannel() throws Exception {
		signInAsViewer();
		// The player's array checked at the end leaves GONE out, because only codes present in the
		// downloaded list can be played.
		Configuration.chansInPackage.add("GONE"); // a package code the list no longer holds
		IboxChanList list = open(new Intent("ie.valvovo.ftv1.IboxChanList"));
		GridView grid = list.findViewById(R.id.gridView1);
		// The grid gets its adapter after the download, so the test waits for it before counting
		// cells.
		waitUntil(() -> grid.getAdapter() != null);

		// Six channels come back, NEWS first with an icon path ending in /icons/NEWS.png; with no
		// selection made yet, the details lines show that first channel's now info and details.
		assertEquals(6, grid.getAdapter().getCount());
		Video news = list.mChans.get(0);
		assertEquals("NEWS", news.code);
		assertTrue(news.icon.toString().endsWith("/icons/NEWS.png"));
		assertEquals(news.nowInfo, text(list.getWindow().getDecorView(), R.id.txtListProgName));
		assertEquals(news.nowDetails, text(list.getWindow().getDecorView(), R.id.txtListProgDesc));

		// The details follow the selection event rather than the call, so the change to cell 1 is
		// awaited.
		grid.setSelection(1);
		waitUntil(() -> list.mChans.get(1).nowInfo.equals(text(list.getWindow().getDecorView(), R.id.txtListProgName)));

		// Cell 3 is built directly: child 0 is the icon, loaded in the background, and child 1
		// holds the two text lines.
		LinearLayout cell = (LinearLayout) grid.getAdapter().getView(3, null, grid);
		waitUntil(() -> ((ImageView) cell.getChildAt(0)).getDrawable() != null);
		LinearLayout lines = (LinearLayout) cell.getChildAt(1);
		String nowInfo = list.mChans.get(3).nowInfo;
		// The cell splits nowInfo into characters 0 to 10 and everything after index 11, so the
		// character at index 11 shows on neither line.
		assertEquals(nowInfo.substring(0, 11), ((TextView) lines.getChildAt(0)).getText().toString());
		assertEquals(nowInfo.substring(12), ((TextView) lines.getChildAt(1)).getText().toString());

		// Cell 3 must be KIDS, the third package code in grid order after NEWS and FILM, hence
		// position 2 in the array.
		grid.performItemClick(null, 3, 0);
		Intent play = nextStarted();
		assertEquals("ie.valvovo.ftv1.IboxPlayerAct", play.getAction());
		assertArrayEquals(new String[] { "NEWS", "FILM", "KIDS" }, play.getStringArrayExtra("chans"));
		assertEquals(2, play.getIntExtra("position", -1));
	}

	@Test
	public void aChannelOutsideThePackageOffersTheUpgradeAndWithoutTokenNothingPlays() throws Exception {
		// No token is stored, so clicking the first cell shows the not-logged-in toast and starts
		// nothing.
		IboxChanList list = open(new Intent("ie.valvovo.ftv1.IboxChanList"));
		GridView grid = list.findViewById(R.id.gridView1);
		waitUntil(() -> grid.getAdapter() != null);

		grid.performItemClick(null, 0, 0);
		assertEquals("You cannot play this channel, because you are not logged in.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		// Once signed in, cell 2 is outside the package, so the upgrade dialog opens under the tag
		// upgrade instead of the player.
		signInAsViewer();
		grid.performItemClick(null, 2, 0);
		// Showing a dialog fragment commits a transaction that runs later; executing pending ones
		// first lets findFragmentByTag find it.
		list.getFragmentManager().executePendingTransactions();
		assertTrue(list.getFragmentManager().findFragmentByTag("upgrade") instanceof UpgradeOnPlayDialogFragment);
		assertNull(nextStarted());
	}

	@Test
	public void optionsMenuSearchesOrReturns() throws Exception {
		// MENU_SEARCH starts SearchEPG and MENU_EXIT finishes the activity.
		IboxChanList list = open(new Intent("ie.valvovo.ftv1.IboxChanList"));
		shadowOf(list).clickMenuItem(IboxChanList.MENU_SEARCH);
		assertEquals("ie.valvovo.ftv1.SearchEPG", nextStarted().getAction());
		shadowOf(list).clickMenuItem(IboxChanList.MENU_EXIT);
		assertTrue(list.isFinishing());
	}

	@Test
	public void favouritesShowOnlyTheStoredChannelsAndPlayAmongThePlayableOnes() throws Exception {
		signInAsViewer();
		// The stored order is KIDS, SPRT, NEWS, but the grid keeps the downloaded list's order, so
		// KIDS lands at index 2.
		prefs().edit().putString("FaveChanList", "KIDS,SPRT,NEWS").commit();
		Favourites faves = open(new Intent("ie.valvovo.ftv1.Favourites"));
		GridView grid = faves.findViewById(R.id.gridViewFaves);
		waitUntil(() -> grid.getAdapter() instanceof GridAdapter);

		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("KIDS", faves.mChans.get(2).code);
		// SPRT is a favourite outside the package, so the player gets only NEWS and KIDS, with
		// KIDS at position 1.
		grid.performItemClick(null, 2, 0);
		Intent play = nextStarted();
		assertArrayEquals(new String[] { "NEWS", "KIDS" }, play.getStringArrayExtra("chans"));
		assertEquals(1, play.getIntExtra("position", -1));

		// The Edit button opens FavesEdit and the menu's search entry opens SearchEPG.
		faves.findViewById(R.id.btnFavesEdit).performClick();
		assertEquals("ie.valvovo.ftv1.FavesEdit", nextStarted().getAction());
		shadowOf(faves).clickMenuItem(Favourites.MENU_SEARCH);
		assertEquals("ie.valvovo.ftv1.SearchEPG", nextStarted().getAction());
	}

	@Test
	public void withNoFavouritesTheGridAsksForThemUntilSomeAreChosenAgain() throws Exception {
		signInAsViewer();
		prefs().edit().putString("FaveChanList", "FILM,DOCU,MUSC").commit();
		// The controller is kept so the same screen can be paused and resumed after the stored
		// favourites change.
		ActivityController<Favourites> screen = Robolectric.buildActivity(Favourites.class).setup();
		GridView grid = screen.get().findViewById(R.id.gridViewFaves);
		waitUntil(() -> grid.getAdapter() instanceof GridAdapter);

		// With the list removed, the empty adapter is checked right after the resume with no wait,
		// so it must be set during the resume itself.
		prefs().edit().remove("FaveChanList").commit();
		screen.pause().resume();
		assertTrue(grid.getAdapter() instanceof EmptyGridAdapter);
		assertEquals(EmptyGridAdapter.MESSAGE, ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
		// The message cell plays nothing when clicked.
		grid.performItemClick(null, 0, 0);
		assertNull(nextStarted());

		// Storing favourites again brings back the channel grid on the next resume; SPRT precedes
		// KIDS in the list, so KIDS is cell 1 and its second line is nowInfo after index 11.
		prefs().edit().putString("FaveChanList", "SPRT,KIDS").commit();
		screen.pause().resume();
		waitUntil(() -> grid.getAdapter() instanceof GridAdapter);
		assertEquals(2, grid.getAdapter().getCount());
		LinearLayout lines = (LinearLayout) ((LinearLayout) grid.getAdapter().getView(1, null, grid)).getChildAt(1);
		assertEquals(screen.get().mChans.get(1).nowInfo.substring(12), ((TextView) lines.getChildAt(1)).getText().toString());
		assertEquals("KIDS", screen.get().mChans.get(1).code);
	}

	@Test
	public void editingTicksTheSavedFavouritesAndEachTickAddsOrRemovesACode() throws Exception {
		// The editor lists every channel by name and ticks the stored codes: with FILM stored, row
		// 1 is ticked and row 0, News 24, is not.
		prefs().edit().putString("FaveChanList", "FILM").commit();
		FavesEdit edit = open(new Intent("ie.valvovo.ftv1.FavesEdit"));
		ListView list = edit.getListView();
		waitUntil(() -> list.getAdapter() != null);

		assertEquals("News 24", list.getAdapter().getItem(0));
		assertTrue(list.isItemChecked(1));
		assertFalse(list.isItemChecked(0));

		// A tick appends its code and an untick removes it: FILM becomes FILM,NEWS, then NEWS, and
		// unticking the last removes the key instead of storing an empty list.
		shadowOf(list).performItemClick(0);
		assertEquals("FILM,NEWS", prefs().getString("FaveChanList", ""));
		shadowOf(list).performItemClick(1);
		assertEquals("NEWS", prefs().getString("FaveChanList", ""));
		shadowOf(list).performItemClick(0);
		assertFalse(prefs().contains("FaveChanList"));

		// an empty answer gives no rows
		answerAll("");
		// A new editor opened after that still gets an adapter, with zero rows.
		FavesEdit empty = open(new Intent("ie.valvovo.ftv1.FavesEdit"));
		waitUntil(() -> empty.getListView().getAdapter() != null);
		assertEquals(0, empty.getListView().getAdapter().getCount());
	}
}
