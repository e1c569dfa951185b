/*
 * Robolectric tests for the EPG screen that lists programmes by time slot, by channel or for the
 * favourites. FragTimes holds the left list of slots or channels, FragProgs the programmes of the
 * chosen one, and the screen's mProgs holds the parsed records behind them. The clock, heart and
 * antenna buttons switch the left list between those modes, and the activated button shows which
 * one is on. Expected programmes are computed from the service's own answer to the same page and
 * query, so the checks hold for whatever data it serves.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgByTimeTest extends TestSupport {

	/**
	 * Set by openScreen, which each test calls first.
	 */
	private EpgByTime screen;
	private FragTimes times;
	private FragProgs progs;

	/**
	 * setup() takes the activity through create, start and resume, so both layout fragments exist
	 * when they are looked up.
	 */
	private void openScreen() {
		screen = Robolectric.buildActivity(EpgByTime.class).setup().get();
		times = (FragTimes) screen.getFragmentManager().findFragmentById(R.id.fragTimes);
		progs = (FragProgs) screen.getFragmentManager().findFragmentById(R.id.fragProgs);
	}

	/** Waits for the programme list to hold what the service answers for the page and query. */
	private void waitForProgs(String page, Map<String, String> query) throws Exception {
		// Each record is split on ~ and ^ as DataActivity does; fields 0, 2 and 3 are compared
		// with code, times and programme name, in order.
		List<String> expected = new ArrayList<String>();
		for (String record : service.answer(page, query, System.currentTimeMillis()).split("~")) {
			String[] f = record.split("\\^");
			expected.add(f[0] + " " + f[2] + " " + f[3]);
		}
		// The adapter count is checked as well, so the wait covers the list on screen and not only
		// the data.
		waitUntil(() -> {
			List<String> shown = new ArrayList<String>();
			for (EpgProg p : screen.mProgs) {
				shown.add(p.code + " " + p.times + " " + p.progName);
			}
			return shown.equals(expected) && progs.getListAdapter() != null
					&& progs.getListAdapter().getCount() == expected.size();
		});
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnThisHoursSlotWithItsProgrammesAndTheFirstOnesDetails() throws Exception {
		openScreen();

		// The screen opens in slot mode: the clock is active, there are 96 slots, and the first is
		// today's, starting on the hour, with its programmes loaded for arTimeSlotParams[0].
		assertTrue(screen.btnClock.isActivated());
		assertEquals(96, times.getListAdapter().getCount());
		assertTrue(times.arTimeSlots[0].startsWith("Today "));
		assertTrue(times.arTimeSlots[0].endsWith(":00"));
		waitForProgs("GtvGetEpgSlot.aspx", Collections.singletonMap("slot", times.arTimeSlotParams[0]));

		// With nothing chosen yet, the details show the first programme; selecting row 3 changes
		// them to that programme, which is awaited.
		EpgProg first = screen.mProgs.get(0);
		assertEquals(first.chanName, text(R.id.textSelProgChan));
		assertEquals(first.times, text(R.id.textSelProgTime));
		assertEquals(first.progName, text(R.id.textSelProgName));
		assertEquals(first.progDetails, text(R.id.textSelProgDesc));
		progs.getListView().setSelection(3);
		waitUntil(() -> screen.mProgs.get(3).progName.equals(text(R.id.textSelProgName)));

		// Clicking slot 5 reloads the programmes with that slot's parameter.
		times.getListView().performItemClick(null, 5, 0);
		waitForProgs("GtvGetEpgSlot.aspx", Collections.singletonMap("slot", times.arTimeSlotParams[5]));
	}

	@Test
	public void heartShowsTheFavouritesOrOpensTheEditorWhenThereAreNone() throws Exception {
		// With no FaveChanList stored, the heart opens FavesEdit instead and the clock stays the
		// active mode.
		openScreen();
		screen.btnHeart.performClick();
		assertEquals("ie.valvovo.ftv1.FavesEdit", nextStarted().getAction());
		assertTrue(screen.btnClock.isActivated());
		assertFalse(screen.btnHeart.isActivated());

		// Once favourites exist, the heart becomes active and the query adds chans with the stored
		// list to the current slot, so every programme is FILM or DOCU.
		prefs().edit().putString("FaveChanList", "FILM,DOCU").commit();
		screen.btnHeart.performClick();
		assertTrue(screen.btnHeart.isActivated());
		Map<String, String> query = new HashMap<String, String>();
		query.put("slot", times.arTimeSlotParams[0]);
		query.put("chans", "FILM,DOCU");
		waitForProgs("GtvGetEpgSlot.aspx", query);
		for (EpgProg p : screen.mProgs) {
			assertTrue(p.code.equals("FILM") || p.code.equals("DOCU"));
		}
	}

	@Test
	public void antennaListsTheChannelsAndShowsOnesProgrammesUntilTheClockBringsTheSlotsBack() throws Exception {
		openScreen();
		// The antenna turns the left list into the six channel names; the first, News 24, loads
		// from the channel page with chan NEWS.
		screen.btnAntenna.performClick();
		waitUntil(() -> times.arTimeSlots.length == 6);
		assertEquals("News 24", times.getListAdapter().getItem(0));
		waitForProgs("GtvGetEpgChanV02.aspx", Collections.singletonMap("chan", "NEWS"));

		// Row 3 is KIDS; the clock then puts back the 96 slots and slot 0's programmes.
		times.getListView().performItemClick(null, 3, 0);
		waitForProgs("GtvGetEpgChanV02.aspx", Collections.singletonMap("chan", "KIDS"));

		screen.btnClock.performClick();
		assertEquals(96, times.getListAdapter().getCount());
		waitForProgs("GtvGetEpgSlot.aspx", Collections.singletonMap("slot", times.arTimeSlotParams[0]));
	}

	@Test
	public void aProgrammeClickPlaysItsChannelAmongAllChannels() throws Exception {
		// A token is stored so the click below can start the player.
		prefs().edit().putString("TokenAC", "tok").commit();
		openScreen();
		waitForProgs("GtvGetEpgSlot.aspx", Collections.singletonMap("slot", times.arTimeSlotParams[0]));
		// The click waits until FragProgs has its channel codes; the array it sends holds all six
		// channels, not only a package.
		waitUntil(() -> progs.arChanCodes != null);

		progs.getListView().performItemClick(null, 2, 0);
		Intent play = nextStarted();
		assertEquals("ie.valvovo.ftv1.IboxPlayerAct", play.getAction());
		assertArrayEquals(new String[] { "NEWS", "FILM", "SPRT", "KIDS", "DOCU", "MUSC" }, play.getStringArrayExtra("chans"));
		// The position indexes that array to the clicked programme's own channel code.
		assertEquals(screen.mProgs.get(2).code, play.getStringArrayExtra("chans")[play.getIntExtra("position", -1)]);
	}

	@Test
	public void dpadMovesTheFocusBetweenButtonsSlotsAndProgrammes() throws Exception {
		openScreen();
		waitForProgs("GtvGetEpgSlot.aspx", Collections.singletonMap("slot", times.arTimeSlotParams[0]));
		// onKeyDown is called on the activity directly: RIGHT from the clock focuses the slot
		// list, RIGHT again the programmes, and LEFT goes back to the slots.
		screen.btnClock.requestFocus();

		screen.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(times.getListView().isFocused());
		screen.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(progs.getListView().isFocused());
		screen.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(times.getListView().isFocused());
	}
}
