/*
 * Checks the manifest's intent filters through Robolectric's PackageManager. Every action the app
 * starts must resolve to the activity class of the same name, and the launcher query for this
 * package must find exactly SplashStart and EpgByTime. TestSupport.open depends on the first rule
 * to turn an intent into an activity class.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

	/**
	 * Each entry is used twice: as the action name after the package prefix, and as the simple
	 * name of the activity class it must reach.
	 */
	static final String[] ACTIONS = { "UnregMenu", "MainMenu", "AcctMenu", "Login", "IboxChanList",
			"Favourites", "FavesEdit", "EpgGrid", "SearchEPG", "ReminderShow", "MyWebView", "FreeSample",
			"IboxPlayerAct", "IboxPlaybackAct" };

	@Test
	public void everyActionTheCodeStartsResolvesToItsActivity() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		for (String name : ACTIONS) {
			// MATCH_DEFAULT_ONLY keeps only filters with the DEFAULT category, which implicit
			// startActivity calls require.
			ResolveInfo info = pm.resolveActivity(new Intent("ie.valvovo.ftv1." + name), PackageManager.MATCH_DEFAULT_ONLY);
			// The action name is the assertion message, so a failure shows which entry broke; an
			// unresolved action fails earlier, because info is null.
			assertEquals(name, "ie.valvovo.ftv1." + name, info.activityInfo.name);
		}
	}

	@Test
	public void launcherOpensSplashStartAndTheGuideByTime() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("ie.valvovo.ftv1");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		Set<String> names = new HashSet<String>();
		for (ResolveInfo info : found) {
			names.add(info.activityInfo.name);
		}
		// The names are compared as sets, so order and duplicates don't matter, but any extra or
		// missing launcher entry fails.
		assertEquals(new HashSet<String>(Arrays.asList("ie.valvovo.ftv1.SplashStart", "ie.valvovo.ftv1.EpgByTime")), names);
	}
}
