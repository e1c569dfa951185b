/*
 * Checks where the launch screen sends the user, based on the stored TokenAC preference and the TV
 * service's reply: SplashStart starts either the MainMenu or the UnregMenu action. When the token
 * is accepted, it renews the token and loads the channel package. Each test seeds preferences,
 * builds SplashStart through Robolectric and reads the started intent from the shadow application,
 * using waitForStart when the check has to reach the service. Failure paths are driven either by
 * calling onDataComplete directly or by stopping the service, and the alert is read through
 * ShadowAlertDialog.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends TestSupport {

	@Test
	public void issuedTokenIsRenewedAndOpensMainMenu() {
		// The token is issued by the running service, so the launch check finds it known.
		String token = service.issueToken("viewer@example.com");
		prefs().edit().putString("TokenAC", token).commit();

		Robolectric.buildActivity(SplashStart.class).setup();

		// waitForStart polls the main looper until the service's reply has been handled; a single
		// nextStarted could return null before that.
		assertEquals("ie.valvovo.ftv1.MainMenu", waitForStart().getAction());
		String renewed = prefs().getString("TokenAC", "");
		// A renewed token must be non-empty and differ from the seeded one.
		assertTrue(renewed.length() > 0 && !renewed.equals(token));
		// TestSupport clears chansInPackage and sets bOnTopPackage to true before each test, so
		// both values here come from the launch itself.
		assertEquals(Arrays.asList("NEWS", "FILM", "KIDS"), Configuration.chansInPackage);
		assertFalse(Configuration.bOnTopPackage);
	}

	@Test
	public void withoutTokenOrWithAnUnknownOneTheUnregisteredMenuOpens() {
		Robolectric.buildActivity(SplashStart.class).setup();
		// With no stored token, no wait is needed: the unregistered menu has already been started
		// when setup returns.
		assertEquals("ie.valvovo.ftv1.UnregMenu", nextStarted().getAction());

		prefs().edit().putString("TokenAC", "not-issued").commit();
		Robolectric.buildActivity(SplashStart.class).setup();
		assertEquals("ie.valvovo.ftv1.UnregMenu", waitForStart().getAction());
		// An unknown token does not route to MainMenu, and the stored value is left as it was.
		assertEquals("not-issued", prefs().getString("TokenAC", ""));
	}

	@Test
	public void anotherCodeIsShownThenTheUnregisteredMenuOpens() {
		SplashStart splash = Robolectric.buildActivity(SplashStart.class).setup().get();
		// Takes the intent that setup queued, so the later null check sees only what follows
		// onDataComplete.
		nextStarted();

		splash.onDataComplete("SUSPENDED", "", null);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The message starts with the code followed by a colon and a space.
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("SUSPENDED: "));
		// Nothing opens until the alert is dismissed.
		assertNull(nextStarted());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the button click posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ie.valvovo.ftv1.UnregMenu", nextStarted().getAction());
	}

	@Test
	public void withNoServiceTheConnectionAlertShowsAndTheScreenFinishesAfterFiveSeconds() {
		service.stop();
		prefs().edit().putString("TokenAC", "abc").commit();

		SplashStart splash = Robolectric.buildActivity(SplashStart.class).setup().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("Internet Connection Problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After 4900 ms the screen is not yet finishing, and after 5100 ms it is, so the timed
		// finish falls between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());
	}
}
