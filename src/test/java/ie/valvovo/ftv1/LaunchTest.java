package ie.valvovo.ftv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends TestSupport {

	@Test
	public void issuedTokenIsRenewedAndOpensMainMenu() {
		String token = service.issueToken("viewer@example.com");
		prefs().edit().putString("TokenAC", token).commit();

		Robolectric.buildActivity(SplashStart.class).setup();
		waitUntil(() -> !token.equals(prefs().getString("TokenAC", "")));

		assertEquals("ie.valvovo.ftv1.MainMenu", nextStarted().getAction());
		assertEquals(java.util.Arrays.asList("NEWS", "FILM", "KIDS"), Configuration.chansInPackage);
		assertFalse(Configuration.bOnTopPackage);
	}
}
