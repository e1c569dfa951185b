/*
 * Robolectric tests for the EPG grid, which shows programme buttons in one row per channel and
 * moves in steps of three hours. Buttons take ids from 5000 upwards in record order, 2001 to 2003
 * are the details views, and 1001 to 1003 are the day label and the next and previous day buttons.
 * A row-end key or a day button loads a new slot while bSlotMovingToNext or bSlotMovingToPrev is
 * set, and the helpers wait for both flags to clear. Clicking a button opens a context menu to
 * play, replay or set a reminder, which is stored in the REMIND table with an alarm.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.TvService;

@RunWith(RobolectricTestRunner.class)
public class EpgGridTest extends TestSupport {

	/**
	 * The first button takes the focus once the grid is built, which marks the first load as done.
	 */
	private EpgGrid openGrid() throws Exception {
		EpgGrid grid = open(new Intent("ie.valvovo.ftv1.EpgGrid"));
		waitUntil(() -> grid.findViewById(5000) != null && grid.findViewById(5000).isFocused());
		return grid;
	}

	/** A D-pad key that the grid's scroll view passes on to the screen. */
	private static void press(EpgGrid grid, int keyCode) {
		grid.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Both flags are awaited because a key can start a move in either direction.
		waitUntil(() -> !grid.bSlotMovingToNext && !grid.bSlotMovingToPrev);
	}

	private static void day(EpgGrid grid, int buttonId) {
		grid.findViewById(buttonId).performClick();
		waitUntil(() -> !grid.bSlotMovingToNext && !grid.bSlotMovingToPrev);
	}

	private static String text(EpgGrid grid, int id) {
		return ((TextView) grid.findViewById(id)).getText().toString();
	}

	@Test
	public void gridShowsTheServicesProgrammesAndTheFocusedOnesDetails() throws Exception {
		EpgGrid grid = openGrid();

		// The grid's query for GtvGetEpgThree.aspx passes start in this UK date format, so the
		// same query gives the records it should show.
		String start = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.UK).format(grid.dtSlotStart);
		String[] records = service.answer("GtvGetEpgThree.aspx", Collections.singletonMap("start", start),
				System.currentTimeMillis()).split("~");
		// Button i shows field 4 of record i after one space, and no button exists past the last
		// record.
		for (int i = 0; i < records.length; i++) {
			assertEquals(" " + records[i].split("\\^")[4], ((Button) grid.findViewById(5000 + i)).getText().toString());
		}
		assertNull(grid.findViewById(5000 + records.length));
		// mChanCodes keeps the channels in row order.
		assertEquals(Arrays.asList("NEWS", "FILM", "SPRT", "KIDS", "DOCU", "MUSC"), grid.mChanCodes);

		// Focusing the second button fills the details: 2001 with field 4, 2002 with fields 2 and
		// 3 joined by a dash then six spaces and field 1, and 2003 with field 5.
		String[] second = records[1].split("\\^");
		grid.findViewById(5001).requestFocus();
		assertEquals(second[4], text(grid, 2001));
		assertEquals(second[2] + "-" + second[3] + "      " + second[1], text(grid, 2002));
		assertEquals(second[5], text(grid, 2003));
	}

	@Test
	public void dpadPastTheLastRowsEndsMovesThreeHoursAndBack() throws Exception {
		EpgGrid grid = openGrid();
		Date start = grid.dtSlotStart;

		// From the MUSC row's last button, RIGHT moves the slot on by 3 × 3600000 = 10800000 ms
		// and focuses that row's first button; LEFT then comes back and focuses its last.
		grid.findViewById(5000 + grid.htChanLastBtn.get("MUSC")).requestFocus();
		press(grid, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(start.getTime() + 3 * 3600000L, grid.dtSlotStart.getTime());
		assertTrue(grid.findViewById(5000 + grid.htChanFirstBtn.get("MUSC")).isFocused());

		press(grid, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(start, grid.dtSlotStart);
		assertTrue(grid.findViewById(5000 + grid.htChanLastBtn.get("MUSC")).isFocused());

		// LEFT from a row's first button moves the slot three hours back.
		grid.findViewById(5000 + grid.htChanFirstBtn.get("MUSC")).requestFocus();
		press(grid, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(start.getTime() - 3 * 3600000L, grid.dtSlotStart.getTime());

		// a move whose load fails leaves the next move free to go
		service.stop();
		// The load fails with the service stopped, yet from start minus three hours this press and
		// the next end at start plus three hours, so both moves count.
		press(grid, KeyEvent.KEYCODE_DPAD_RIGHT);
		service = TvService.start();
		// ftv1.server is set to the restarted service's url for the next load.
		System.setProperty("ftv1.server", service.url());
		press(grid, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(start.getTime() + 3 * 3600000L, grid.dtSlotStart.getTime());
		assertTrue(grid.findViewById(5000 + grid.htChanFirstBtn.get("MUSC")).isFocused());
	}

	@Test
	public void backOnTodaysGridAfterItsSlotTheRowsKeepThePackage() throws Exception {
		// With bOnTopPackage off and three package channels, the rows rebuilt after the resume
		// hold only those channels.
		Configuration.bOnTopPackage = false;
		Configuration.chansInPackage.addAll(Arrays.asList("NEWS", "FILM", "KIDS"));
		ActivityController<EpgGrid> screen = Robolectric.buildActivity(EpgGrid.class).setup();
		EpgGrid grid = screen.get();
		waitUntil(() -> grid.findViewById(5000) != null && grid.findViewById(5000).isFocused());
		// A slot start half an hour back makes the resume move the grid forward, past that time.
		Date passed = new Date(grid.dtSlotStart.getTime() - 30 * 60000L);

		grid.dtSlotStart = passed;
		screen.pause().resume();
		waitUntil(() -> !grid.bSlotMovingToNext);
		assertTrue(grid.dtSlotStart.after(passed));
		assertEquals(new HashSet<String>(Configuration.chansInPackage), grid.htChanFirstBtn.keySet());
	}

	@Test
	public void dayButtonsStopFiveDaysAheadAndSevenBack() throws Exception {
		EpgGrid grid = openGrid();
		// One day back; then, with the last key press stamped 61 seconds ago, a DOWN press returns
		// the label to Today.
		day(grid, 1003);
		grid.lKeyPressTimeStamp = System.currentTimeMillis() - 61000;
		press(grid, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("Today", text(grid, 1001));

		// a second press while the first day loads is ignored
		grid.findViewById(1002).performClick();
		// The unwaited click and this one move only one day, to Tomorrow, and the rows' container
		// holds six rows.
		day(grid, 1002);
		assertEquals("Tomorrow", text(grid, 1001));
		assertEquals(6, ((ViewGroup) grid.findViewById(5000).getParent().getParent()).getChildCount());
		// Four more presses reach five days ahead, and one more step is refused with a toast.
		for (int i = 2; i <= 5; i++) {
			day(grid, 1002);
		}
		day(grid, 1002);
		assertEquals("Unable to move forward. Further days are not available.", ShadowToast.getTextOfLatestToast());

		// Twelve presses, i from 4 down to -7, go from five days ahead to seven back, labelled
		// with Last; one more is refused.
		for (int i = 4; i >= -7; i--) {
			day(grid, 1003);
		}
		assertTrue(text(grid, 1001).startsWith("Last "));
		day(grid, 1003);
		assertEquals("Unable to move backward. Previous days are not available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProgrammeToComePlaysLiveAndTakesAReminder() throws Exception {
		// With a token stored, tomorrow's first button is still to come, so the menu offers Play
		// This Channel.
		prefs().edit().putString("TokenAC", "tok").commit();
		EpgGrid grid = openGrid();
		day(grid, 1002);

		grid.findViewById(5000).performClick();
		assertEquals(Arrays.asList("Play This Channel", "Set Reminder", "Cancel"), contextMenu());
		choose("Play This Channel");
		// The player gets one code per row, with position pointing at NEWS.
		Intent play = nextStarted();
		assertEquals("ie.valvovo.ftv1.IboxPlayerAct", play.getAction());
		assertEquals("NEWS", play.getStringArrayExtra("chans")[play.getIntExtra("position", -1)]);
		assertEquals(grid.htChanFirstBtn.size(), play.getStringArrayExtra("chans").length);

		grid.findViewById(5000).performClick();
		// The reminder row keeps NEWS, the trimmed button text and a future start time, and an
		// ELAPSED_REALTIME_WAKEUP alarm is scheduled.
		choose("Set Reminder");
		assertEquals("Reminder Created", ShadowToast.getTextOfLatestToast());
		HelperSQL helper = new HelperSQL(app);
		Cursor row = helper.getReadableDatabase().rawQuery("select ChanCode, ProgName, StartTime from REMIND", null);
		assertTrue(row.moveToFirst());
		assertEquals("NEWS", row.getString(0));
		assertEquals(((Button) grid.findViewById(5000)).getText().toString().trim(), row.getString(1));
		assertTrue(row.getLong(2) > System.currentTimeMillis());
		row.close();
		helper.close();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, shadowOf(alarms).getNextScheduledAlarm().getType());
	}

	@Test
	public void aStartedProgrammeReplaysAndRefusesAReminder() throws Exception {
		prefs().edit().putString("TokenAC", "tok").commit();
		EpgGrid grid = openGrid();
		// Yesterday's first button has already started, so the menu offers a replay instead.
		day(grid, 1003);

		grid.findViewById(5000).performClick();
		assertEquals(Arrays.asList("Replay This Programme", "Set Reminder", "Cancel"), contextMenu());
		choose("Replay This Programme");
		Intent replay = nextStarted();
		assertEquals("ie.valvovo.ftv1.IboxPlaybackAct", replay.getAction());
		assertEquals("NEWS", replay.getStringExtra("chancode"));
		assertEquals("Yesterday", replay.getStringExtra("dayname"));
		assertEquals(((Button) grid.findViewById(5000)).getText().toString().trim(), replay.getStringExtra("progname"));
		// timestamp is yesterday as ddMMyyyy followed by the first five characters of displaytime
		// without the colon; a begin of 06:00 adds 0600.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		String begin = replay.getStringExtra("displaytime").substring(0, 5);
		assertEquals(new SimpleDateFormat("ddMMyyyy").format(yesterday.getTime()) + begin.replace(":", ""),
				replay.getStringExtra("timestamp"));

		// A reminder for a started programme is refused with a toast.
		grid.findViewById(5000).performClick();
		choose("Set Reminder");
		assertEquals("Sorry, you can only set reminders for programmes that have not yet started.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachProgrammeIsDatedByItsOwnDayAcrossMidnight() throws Exception {
		// A time zone in which it is now 21:40, so today's 21:30 slot runs into tomorrow.
		TimeZone zone = TimeZone.getDefault();
		// floorMod gives how far 21:40 lies ahead of the UTC time of day, and offsets past half a
		// day become negative; at 03:00 UTC, 78000000 - 10800000 = 67200000 ms, over 43200000, so
		// the offset is 67200000 - 86400000 = -19200000 ms, five hours twenty back, giving 21:40.
		long day = 24 * 3600000L;
		long offset = Math.floorMod((21 * 60 + 40) * 60000L - System.currentTimeMillis(), day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "21:40"));
		try {
			prefs().edit().putString("TokenAC", "tok").commit();
			EpgGrid grid = openGrid();
			// Button 5002's reminder is stored at tomorrow's local midnight, so it is dated by its
			// own day and not the grid's.
			assertEquals(" Overnight News", ((Button) grid.findViewById(5002)).getText().toString());
			grid.findViewById(5002).performClick();
			assertEquals(Arrays.asList("Play This Channel", "Set Reminder", "Cancel"), contextMenu());
			choose("Set Reminder");
			assertEquals("Reminder Created", ShadowToast.getTextOfLatestToast());
			Calendar now = Calendar.getInstance();
			// Day of month + 1 relies on the lenient calendar rolling into the next month.
			Calendar midnight = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + 1);
			HelperSQL helper = new HelperSQL(app);
			Cursor row = helper.getReadableDatabase().rawQuery("select StartTime from REMIND", null);
			assertTrue(row.moveToFirst());
			assertEquals(midnight.getTimeInMillis(), row.getLong(0));
			row.close();
			helper.close();

			// On the previous day's grid, button 5001 has started, so its reminder is refused.
			day(grid, 1003);
			assertEquals(" Late Edition", ((Button) grid.findViewById(5001)).getText().toString());
			grid.findViewById(5001).performClick();
			choose("Set Reminder");
			assertEquals("Sorry, you can only set reminders for programmes that have not yet started.", ShadowToast.getTextOfLatestToast());
		} finally {
			// The default zone is shared by the whole JVM, so it is restored even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void withoutTokenNothingPlaysAndTheOptionsMenuWorks() throws Exception {
		EpgGrid grid = openGrid();

		// Without a token the first menu entry only toasts; the test then relies on that programme
		// staying chosen for MENU_MAINPLAY.
		grid.findViewById(5001).performClick();
		choose(contextMenu().get(0));
		assertEquals("Unable to play channel, because you are not logged in.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		prefs().edit().putString("TokenAC", "tok").commit();
		// Main play starts the player or the replay screen, whose actions both begin with
		// ie.valvovo.ftv1.IboxPlay.
		shadowOf(grid).clickMenuItem(EpgGrid.MENU_MAINPLAY);
		assertTrue(nextStarted().getAction().startsWith("ie.valvovo.ftv1.IboxPlay"));
		day(grid, 1002); // a new grid asks for a programme again
		// After the day change no programme is chosen, so main play toasts and starts nothing;
		// search opens SearchEPG and exit finishes the screen.
		shadowOf(grid).clickMenuItem(EpgGrid.MENU_MAINPLAY);
		assertEquals("Please select a programme first!", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		shadowOf(grid).clickMenuItem(EpgGrid.MENU_SEARCH);
		assertEquals("ie.valvovo.ftv1.SearchEPG", nextStarted().getAction());
		shadowOf(grid).clickMenuItem(EpgGrid.MENU_EXIT);
		assertTrue(grid.isFinishing());
	}
}

