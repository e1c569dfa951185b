/*
 * Exercises the programme search screen, its context menu and reminder creation, the alarm-driven
 * reminder flow and DataLayer's reminder queries. Search results come from the TV service in a
 * background task, so the search helper types text and waits for either an adapter or the "Nothing
 * Found!" toast. The context menu is read and clicked through TestSupport's helpers, which work on
 * the latest AlertDialog's list. One test follows the chain from the WakefulIntentService alarm
 * through RemindService to ReminderShow and its timed dialog; the last checks DataLayer's time
 * windows against the REMIND table.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchAndRemindersTest extends TestSupport {

	private SearchEPG search(String text) throws Exception {
		SearchEPG screen = open(new Intent("ie.valvovo.ftv1.SearchEPG"));
		((EditText) screen.findViewById(R.id.editSearch)).setText(text);
		// Either outcome ends the wait, and callers then check which one happened.
		waitUntil(() -> screen.mAdapt != null || "Nothing Found!".equals(ShadowToast.getTextOfLatestToast()));
		return screen;
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// Today plus offset days, with English month abbreviations, in the same dd-MMM-yyyy shape
		// as dateBegin.
		return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(c.getTime());
	}

	@Test
	public void threeLettersFindTheProgrammesAndAStartedOneReplays() throws Exception {
		prefs().edit().putString("TokenAC", "tok").commit();
		// The mixed-case text finds the three Evening News showings, one on each day from
		// yesterday to tomorrow.
		SearchEPG screen = search("evening NEWS");
		ListView list = screen.findViewById(R.id.listSearch);

		assertEquals(3, list.getAdapter().getCount());
		// Results come in date order, so index 0 has started and index 2 is still to come.
		assertEquals(Arrays.asList(day(-1), day(0), day(1)), Arrays.asList(screen.mResults.get(0).dateBegin,
				screen.mResults.get(1).dateBegin, screen.mResults.get(2).dateBegin));
		LinearLayout row = (LinearLayout) list.getAdapter().getView(0, null, list);
		// The row's first line is dayName, two spaces, then the time range.
		assertEquals(screen.mResults.get(0).dayName + "  18:00-19:00", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("News 24", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals("Evening News", ((TextView) row.getChildAt(2)).getText().toString());

		Locale locale = Locale.getDefault();
		// The replay is chosen under a locale whose month names are not English, so it fails if
		// the timestamp depends on the default locale; finally restores the locale for other
		// tests.
		Locale.setDefault(Locale.JAPAN); // month names that are not English
		try {
			shadowOf(list).performItemClick(0);
			waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
			// With a token and a showing that has started, Replay is offered before Set Reminder.
			assertEquals(Arrays.asList("Replay This Programme", "Set Reminder", "Cancel"), contextMenu());
			choose("Replay This Programme");
		} finally {
			Locale.setDefault(locale);
		}
		Intent replay = nextStarted();
		assertEquals("ie.valvovo.ftv1.IboxPlaybackAct", replay.getAction());
		assertEquals("NEWS", replay.getStringExtra("chancode"));
		// The expected timestamp is the two-digit day, the numeric month and four-digit year, then
		// the start time, so an 18:00 start ends in 1800, the same twelve-digit shape as the
		// replay player test's extra.
		assertEquals(day(-1).substring(0, 2) + new SimpleDateFormat("MMyyyy").format(
				new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(day(-1))) + "1800", replay.getStringExtra("timestamp"));
		assertEquals("18:00-19:00", replay.getStringExtra("displaytime"));
		assertEquals("Evening News", replay.getStringExtra("progname"));

		shadowOf(list).performItemClick(0);
		choose("Set Reminder");
		// Yesterday's showing has started, so the reminder is refused with a toast.
		assertEquals("You can only set reminders for programmes that did not started yet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProgrammeToComeTakesAReminderButNoReplay() throws Exception {
		prefs().edit().putString("TokenAC", "tok").commit();
		SearchEPG screen = search("Evening News");
		ListView list = screen.findViewById(R.id.listSearch);

		// Position 2 is tomorrow's showing, which has not started.
		shadowOf(list).performItemClick(2);
		// A showing still to come offers no replay, even with a token.
		assertEquals(Arrays.asList("Set Reminder", "Cancel"), contextMenu());
		choose("Set Reminder");
		assertEquals("Reminder Created", ShadowToast.getTextOfLatestToast());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// 2 * 60000 is 120000 ms, so the reminder alarm repeats every two minutes.
		assertEquals(2 * 60000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void noMatchSaysNothingFoundAndShortTextClearsTheList() throws Exception {
		SearchEPG screen = search("Evening News");
		((TextView) screen.findViewById(R.id.txtSearchProgName)).setText("old");

		((EditText) screen.findViewById(R.id.editSearch)).setText("zzqx");
		waitUntil(() -> "Nothing Found!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, screen.mResults.size());
		// A search with no match also empties the heading above the list.
		assertEquals("", ((TextView) screen.findViewById(R.id.txtSearchProgName)).getText().toString());

		((EditText) screen.findViewById(R.id.editSearch)).setText("Evening News");
		waitUntil(() -> screen.mResults.size() == 3);
		// After results arrive, the heading shows the matched programme name.
		assertEquals("Evening News", ((TextView) screen.findViewById(R.id.txtSearchProgName)).getText().toString());
		((EditText) screen.findViewById(R.id.editSearch)).setText("Ev");
		// Text under three characters clears the results at once, with no background lookup to
		// wait for.
		assertEquals(0, screen.mResults.size());
		assertEquals(0, ((ListView) screen.findViewById(R.id.listSearch)).getAdapter().getCount());

		// a lookup still running when the text is cut short shows nothing
		((EditText) screen.findViewById(R.id.editSearch)).setText("Evening News");
		((EditText) screen.findViewById(R.id.editSearch)).setText("Ev");
		// Waits on the task's status rather than on the results, since the results must stay empty
		// after the task finishes.
		waitUntil(() -> screen.mSearchTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, screen.mResults.size());
	}

	@Test
	public void withoutTokenThereIsNoReplay() throws Exception {
		SearchEPG screen = search("Evening News");
		ListView list = screen.findViewById(R.id.listSearch);
		shadowOf(list).performItemClick(0);
		// Without a token, even yesterday's started showing offers only Set Reminder.
		assertEquals(Arrays.asList("Set Reminder", "Cancel"), contextMenu());
	}

	@Test
	public void theAlarmShowsTheDueReminderAndTheDialogClosesTheScreen() throws Exception {
		DataLayer dl = new DataLayer(app);
		dl.dbOpen();
		// The reminder starts five minutes from now, inside the window that GetNextReminder
		// returns.
		long start = System.currentTimeMillis() + 5 * 60000L;
		dl.CreateReminder("FILM", "Film House", "The Long Voyage", start);
		dl.dbClose();
		WakefulIntentService.scheduleAlarms(new RemindListener(), app, false);

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the scheduled PendingIntent by hand; idling delivers it, and its handler starts
		// RemindService.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(RemindService.class.getName(), work.getComponent().getClassName());

		// The service is created and started by hand with the queued intent; it then starts
		// ReminderShow with the prog, chan and time extras.
		Robolectric.buildService(RemindService.class, work).create().startCommand(0, 1);
		Intent show = waitForStart();
		assertEquals("The Long Voyage", show.getStringExtra("prog"));
		assertEquals("Film House", show.getStringExtra("chan"));
		// The time extra is the start time as HH:mm in the default time zone.
		assertEquals(new SimpleDateFormat("HH:mm").format(start), show.getStringExtra("time"));

		ReminderShow screen = open(show);
		// The dialog is looked up by its tag to check later that it has been removed.
		DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("iBoxReminder");
		assertEquals("The Long Voyage on Film House starts at " + show.getStringExtra("time"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After 90 seconds the dialog is gone and the screen is finishing, so the timed close
		// falls within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertFalse(dialog.isAdded());
		assertTrue(screen.isFinishing());

		// turned, the screen keeps one dialog with the reminder; left, it still closes
		ActivityController<ReminderShow> again = Robolectric.buildActivity(ReminderShow.class, show).setup().recreate();
		// LinkedHashSet drops dialogs recorded more than once and keeps their order; after
		// removing hidden ones, exactly one must remain, so recreating does not stack a second
		// dialog.
		List<Dialog> shown = new ArrayList<Dialog>(new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs()));
		shown.removeIf(d -> !d.isShowing());
		assertEquals(1, shown.size());
		assertEquals("The Long Voyage on Film House starts at " + show.getStringExtra("time"),
				shadowOf((AlertDialog) shown.get(0)).getMessage().toString());
		// Pause, save state, then stop is the order the platform uses when a screen goes to the
		// background, so the timed close runs after state has been saved.
		again.pause().saveInstanceState(new Bundle()).stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void dataLayerReturnsEachDueReminderOnceAndKeepsItsTimeWindows() {
		long now = System.currentTimeMillis();
		DataLayer dl = new DataLayer(app);
		dl.dbOpen();
		// A fresh database has no future reminders.
		assertFalse(dl.HasFutureReminders());
		dl.CreateReminder("NEWS", "News 24", "Old", now - 2 * 86400000L);
		dl.CreateReminder("NEWS", "News 24", "Later", now + 20 * 60000L);
		// Neither a reminder two days old nor one 20 minutes ahead is due yet.
		assertNull(dl.GetNextReminder());
		// The 20-minute reminder still counts as future.
		assertTrue(dl.HasFutureReminders());

		dl.CreateReminder("NEWS", "News 24", "Soon", now + 8 * 60000L);
		// A reminder 8 minutes ahead is due, so the due window reaches at least 8 minutes but less
		// than 20 ahead.
		assertEquals("Soon", dl.GetNextReminder().ProgName);
		// A reminder is returned only once; the second call finds nothing due.
		assertNull(dl.GetNextReminder());

		dl.DeleteOldRows();
		HelperSQL helper = new HelperSQL(app);
		// Counts rows through HelperSQL directly, so the count doesn't depend on DataLayer's own
		// queries.
		Cursor rows = helper.getReadableDatabase().rawQuery("select ProgName from REMIND order by RemID", null);
		// Only the count is checked: one of the three rows has been removed.
		assertEquals(2, rows.getCount());
		rows.close();
		helper.close();
		dl.dbClose();
	}
}
