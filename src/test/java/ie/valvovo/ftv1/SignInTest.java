/*
 * Tests the Login screen reached from UnregMenu. A good email and password save a 32-character
 * token and the channel package and open MainMenu. A wrong password or a stopped service shows its
 * alert, and bad fields set an EditText error without sending a request. Sign-in runs in the
 * background while a progress spinner shows, so outcomes are awaited with waitForStart or
 * waitUntil.
 */
package ie.valvovo.ftv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends TestSupport {

	private Login openLogin() throws Exception {
		UnregMenu menu = open(new Intent("ie.valvovo.ftv1.UnregMenu"));
		menu.findViewById(R.id.btnLoginUR).performClick();
		// Opens the intent the menu's button started, so the Login screen gets the same intent the
		// app builds.
		return open(nextStarted());
	}

	/**
	 * Fills both fields and presses OK without waiting; callers wait for the outcome themselves.
	 */
	private void signIn(Login login, String email, String pwd) {
		((EditText) login.findViewById(R.id.editEmail)).setText(email);
		((EditText) login.findViewById(R.id.editPwd)).setText(pwd);
		login.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void aGoodAccountSavesTheTokenAndPackageAndOpensMainMenu() throws Exception {
		Login login = openLogin();
		signIn(login, "family@example.com", "secret2");
		// The spinner shows right after the click, before the service replies.
		assertEquals(View.VISIBLE, login.findViewById(R.id.linProgressSpinner).getVisibility());

		assertEquals("ie.valvovo.ftv1.MainMenu", waitForStart().getAction());
		// The spinner is hidden again once the reply has been handled.
		assertEquals(View.GONE, login.findViewById(R.id.linProgressSpinner).getVisibility());
		assertEquals(32, prefs().getString("TokenAC", "").length());
		// This account's package has six channels, kept in this order.
		assertEquals(Arrays.asList("NEWS", "FILM", "SPRT", "KIDS", "DOCU", "MUSC"), Configuration.chansInPackage);
	}

	@Test
	public void aWrongPasswordOrNoServiceShowsItsAlert() throws Exception {
		Login login = openLogin();
		signIn(login, "family@example.com", "wrong");

		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Your login attempt has failed."));
		// A failed sign-in stores no token and opens no screen.
		assertFalse(prefs().contains("TokenAC"));
		assertNull(nextStarted());

		// With the service stopped, the request cannot connect, so the connection alert appears
		// instead of the login failure.
		service.stop();
		login = openLogin();
		signIn(login, "family@example.com", "secret2");
		waitUntil(() -> "Internet Connection Problem".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}

	@Test
	public void badFieldsGetTheirErrorAndNoRequest() throws Exception {
		Login login = openLogin();
		EditText email = login.findViewById(R.id.editEmail);
		EditText pwd = login.findViewById(R.id.editPwd);

		signIn(login, "a@b", "x");
		// Error texts are compared with the string resources, so the test does not fix their
		// wording.
		assertEquals(login.getString(R.string.email_reqd), email.getError().toString());

		signIn(login, "family@example.com", "");
		assertEquals(login.getString(R.string.pwd_reqd), pwd.getError().toString());

		signIn(login, "family.example.com", "x");
		assertEquals(login.getString(R.string.email_invalid), email.getError().toString());
		// The spinner stays hidden after every rejected attempt, which shows that no request was
		// sent.
		assertEquals(View.GONE, login.findViewById(R.id.linProgressSpinner).getVisibility());
	}
}
