package ie.valvovo.ftv1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.TvService;

/** Runs each test against a fresh stand-in TV service, with the app's shared state reset. */
public abstract class TestSupport {

	protected TvService service;
	protected Application app;

	@Before
	public void startService() throws Exception {
		service = TvService.start();
		System.setProperty("ftv1.server", service.url());
		app = RuntimeEnvironment.getApplication();
		Configuration.chansInPackage.clear();
		Configuration.bOnTopPackage = true;
	}

	@After
	public void stopService() {
		service.stop();
		if (other != null) {
			other.stop(0);
		}
	}

	private HttpServer other;

	/** Points the app at a server that answers every request with this body. */
	protected void answerAll(String body) throws IOException {
		other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		other.start();
		System.setProperty("ftv1.server", "http://127.0.0.1:" + other.getAddress().getPort());
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Runs the main looper until the condition holds, the background downloads meanwhile. */
	protected static void waitUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity intent the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the app to start an activity and returns its intent. */
	protected Intent waitForStart() {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	/** The titles of the context menu on show. */
	protected static List<String> contextMenu() {
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		return titles;
	}

	/** Chooses an item of the context menu on show, as a user's click does. */
	protected static void choose(String title) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(null, contextMenu().indexOf(title), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the activity that the intent's action resolves to through the manifest. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
