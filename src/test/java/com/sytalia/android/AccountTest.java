/*
 * End-to-end account tests: each drives the real screens under Robolectric while the app talks to
 * the local server that AppDriver reaches at localhost, and then checks three places: the app's
 * state (token, current user, stored preferences), the server's answers when posted to directly,
 * and the activities and dialogs that appear. Screens are opened by waiting for the intent the app
 * starts and building that activity from it, so a test follows the same path a user's taps take.
 * Tests that do not cover sign-in itself set the token and user through AppDriver.signIn and build
 * the screen directly.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.startApp;
import static com.sytalia.android.AppDriver.text;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.sytalia.android.activity.BizPlacesActivity;
import com.sytalia.android.activity.ChangeLanguageActivity;
import com.sytalia.android.activity.ChangePasswordActivity;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.MyAccountActivity;
import com.sytalia.android.activity.PersonalDataActivity;
import com.sytalia.android.activity.ResetPasswordActivity;
import com.sytalia.android.activity.SignInActivity;
import com.sytalia.android.activity.SignUpActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.BizPlace;
import com.sytalia.android.object.DrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private MyApp app;

	@Before
	public void setUp() {
		// Sign-ups, password changes, profile edits and logouts change the server's data, so it is
		// reloaded before every test, or one test's changes would break the next.
		AppDriver.resetServer();
		// Robolectric gives each test a new application, so the token and user start empty.
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void customerSignsInFromTheDrawerAndLogsOut() {
		Activity signIn = openSignIn();
		signIn(signIn, "ana@example.org", "secret");
		Activity home = next(HomeActivity.class);
		String token = app.getAuthToken();
		assertEquals("ana@example.org", app.getCurrentUser().getEmail());
		List<String> labels = drawerLabels(home);
		assertTrue(labels.contains(home.getString(R.string.my_account_activity)));
		assertTrue(labels.contains(home.getString(R.string.logout)));
		assertFalse(labels.contains(home.getString(R.string.sign_in_activity)));

		clickDrawer(home, R.string.logout);
		home = next(HomeActivity.class);
		assertNull(app.getAuthToken());
		assertNull(app.getCurrentUser());
		// The old token is rejected by the server itself, so logout ends the session there and
		// does not just clear local state.
		assertTrue(post("/account/getprofile", "auth", token).contains("Not signed in"));
		assertTrue(drawerLabels(home).contains(home.getString(R.string.sign_in_activity)));
		clickDrawer(home, R.string.sign_up_activity);
		// Only the intent is checked; the sign-up screen is never built here.
		assertEquals(SignUpActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndBusinessUserLandsOnItsPlaces() {
		Activity signIn = openSignIn();
		signIn(signIn, "ana@example.org", "wrong");
		// waitForErrorMessage returns the dialog's text as the server sent it, so these strings
		// must match the server's replies exactly.
		assertEquals("Wrong e-mail or password", waitForErrorMessage());
		assertNull(app.getAuthToken());

		// The same sign-in screen is reused after the failed attempt; a company account is sent to
		// its places instead of home.
		signIn(signIn, "biz@example.org", "bizpass");
		Intent intent = nextIntent();
		assertEquals(BizPlacesActivity.class.getName(), intent.getComponent().getClassName());
		ArrayList<BizPlace> places = intent.getParcelableArrayListExtra("INTENT_EXTRA_BIZ_PLACES");
		assertEquals("Bistro Central", places.get(0).getName());
		Activity biz = Robolectric.buildActivity(BizPlacesActivity.class, intent).setup().get();
		// The server keeps two places for this business account; only the first one's name is
		// checked.
		assertEquals(2, ((ListView) biz.findViewById(R.id.bizPlacesList)).getAdapter().getCount());
		assertTrue(app.getCurrentUser().isCompany());
	}

	/**
	 * The Facebook SDK starts its FacebookActivity for a result; the test plays that activity's part
	 * (Facebook's servers are out of reach) and returns the result intent it returns: extra
	 * "com.facebook.LoginFragment:Result" holding a LoginClient.Result, unparcelled as Android does.
	 */
	@Test
	public void facebookLoginResultSignsInThroughFbLogin() {
		Activity signIn = openSignIn();
		signIn.findViewById(R.id.signInFBConnect).performClick();
		Intent started = nextIntent();
		assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
		Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		AccessToken token = new AccessToken("fb-token-1", signIn.getString(R.string.facebook_app_id), "10001",
				Arrays.asList("email", "public_profile"), null, AccessTokenSource.WEB_VIEW,
				new Date(System.currentTimeMillis() + 3600000L), new Date(), null);

		// The Parcel is written in the layout readParcelable expects: first the class name, which
		// selects the creator, then the fields in the order LoginClient.Result reads them back.
		Parcel p = Parcel.obtain();
		p.writeString("com.facebook.login.LoginClient$Result");
		p.writeString("SUCCESS");
		p.writeParcelable(token, 0);
		p.writeString(null);
		p.writeString(null);
		p.writeParcelable(request, 0);
		p.writeInt(-1);
		p.writeInt(-1);
		p.setDataPosition(0);
		// Reading it back with the SDK's class loader yields a real LoginClient.Result, which
		// cannot be built directly from here.
		Parcelable result = p.readParcelable(FacebookActivity.class.getClassLoader());
		p.recycle();
		shadowOf(signIn).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.LoginFragment:Result", result));

		next(HomeActivity.class);
		// The test expects the server to match this Facebook token to the existing account with
		// that e-mail.
		assertEquals("ana@example.org", app.getCurrentUser().getEmail());
		assertTrue(post("/account/getprofile", "auth", app.getAuthToken()).contains("ana@example.org"));
	}

	@Test
	public void signUpFromSignInCreatesAnAccountThatSignsIn() {
		Activity signIn = openSignIn();
		signIn.findViewById(R.id.goToSignUp).performClick();
		Activity signUp = next(SignUpActivity.class);
		type(signUp, R.id.signUpName, "Ioana Rus");
		type(signUp, R.id.signUpEmail, "ana@example.org");
		type(signUp, R.id.signUpPassword, "pass1");
		signUp.findViewById(R.id.signUp).performClick();
		// The taken e-mail is rejected while the screen stays open, so the same fields can be
		// retyped below.
		assertEquals("An account with this e-mail already exists", waitForErrorMessage());

		type(signUp, R.id.signUpEmail, "ioana@example.org");
		signUp.findViewById(R.id.signUp).performClick();
		// A successful sign-up closes the screen; the toast is read only after that.
		waitUntil(signUp::isFinishing);
		assertEquals("Account created. Check your e-mail to confirm it.", ShadowToast.getTextOfLatestToast());

		// The earlier sign-in screen is still alive under the finished sign-up screen, so the new
		// account signs in from it.
		signIn(signIn, "ioana@example.org", "pass1");
		next(HomeActivity.class);
		assertEquals("Ioana Rus", app.getCurrentUser().getName());
	}

	@Test
	public void resetPasswordSendsTheTypedEmail() {
		Activity signIn = openSignIn();
		signIn.findViewById(R.id.goToResetPassword).performClick();
		Activity reset = next(ResetPasswordActivity.class);
		type(reset, R.id.resetPasswordEmail, "nobody@example.org");
		reset.findViewById(R.id.resetPassword).performClick();
		assertEquals("No account with this e-mail address", waitForErrorMessage());

		// The padded address still succeeds, so the screen must trim the input before sending it.
		type(reset, R.id.resetPasswordEmail, " ana@example.org ");
		reset.findViewById(R.id.resetPassword).performClick();
		waitUntil(reset::isFinishing);
		assertEquals("Check your e-mail: we sent you a link to reset your password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unconfirmedAccountResendsConfirmationAndShowsAFailure() {
		AppDriver.signIn("dan@example.org", "secret2");
		Activity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		View notice = account.findViewById(R.id.myAccountConfirmed);
		// The notice shows only once the profile has loaded and reports the account as
		// unconfirmed.
		waitUntil(() -> notice.getVisibility() == View.VISIBLE);
		account.findViewById(R.id.goToResendConfirmationEmail).performClick();
		waitUntil(() -> "We sent a confirmation e-mail to dan@example.org".equals(ShadowToast.getTextOfLatestToast()));

		// The server ends the session while the app still holds the token, so the second resend
		// fails with the server's message.
		post("/auth/logout", "auth", app.getAuthToken()); // the session ends elsewhere
		account.findViewById(R.id.goToResendConfirmationEmail).performClick();
		assertEquals("Not signed in", waitForErrorMessage());
	}

	@Test
	public void changePasswordNeedsTheCurrentOne() {
		AppDriver.signIn("ana@example.org", "secret");
		Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(change, R.id.currentPassword, "wrong");
		type(change, R.id.newPassword, "newpass");
		change.findViewById(R.id.changePassword).performClick();
		assertEquals("The current password is wrong", waitForErrorMessage());

		type(change, R.id.currentPassword, "secret");
		change.findViewById(R.id.changePassword).performClick();
		waitUntil(change::isFinishing);
		// Both logins go straight to the server, so the check does not depend on the app's state
		// after the change.
		assertTrue(post("/auth/login", "email", "ana@example.org", "password", "newpass").contains("\"auth\""));
		assertTrue(post("/auth/login", "email", "ana@example.org", "password", "secret").contains("Wrong e-mail or password"));
	}

	@Test
	public void personalDataComeFilledAndSaveToServerAndStoredUser() {
		AppDriver.signIn("ana@example.org", "secret");
		Activity data = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		assertEquals("Ana Pop", text(data, R.id.personalDataName));
		assertEquals("ana@example.org", text(data, R.id.personalDataEmail));
		assertEquals("0722000001", text(data, R.id.personalDataPhone));
		assertEquals("Str. Horea 10, Cluj-Napoca", text(data, R.id.personalDataAddress));

		type(data, R.id.personalDataPhone, "0744111222");
		type(data, R.id.personalDataAddress, "Str. Noua 1, Cluj-Napoca");
		data.findViewById(R.id.personalDataSave).performClick();
		waitUntil(data::isFinishing);
		String profile = post("/account/getprofile", "auth", app.getAuthToken());
		assertTrue(profile.contains("0744111222") && profile.contains("Str. Noua 1, Cluj-Napoca"));
		// The saved user is also written to preferences as JSON under this key, which is why both
		// values are searched in the text.
		String stored = app.getPreferences().getString("PREF_USER_DATA", "");
		assertTrue(stored.contains("0744111222") && stored.contains("Str. Noua 1, Cluj-Napoca"));
	}

	@Test
	public void changeLanguageFromMyAccountRestartsOnHomeInTheNewLanguage() {
		AppDriver.signIn("ana@example.org", "secret");
		Activity home = startFromSplash();
		// The app starts in Romanian, so switching to English is a real change.
		assertEquals("ro", app.getApplicationLanguage());
		clickDrawer(home, R.string.my_account_activity);
		Activity account = next(MyAccountActivity.class);
		account.findViewById(R.id.goToChangeLanguage).performClick();
		Activity change = next(ChangeLanguageActivity.class);
		Spinner spinner = change.findViewById(R.id.changeLanguageSpinner);
		// Pending main-thread work runs first, so whatever the screen posted while starting is
		// done before the selection changes.
		shadowOf(Looper.getMainLooper()).idle();
		// (Robolectric's setSelection(int) also calls the listener itself: a second call a device never makes)
		spinner.setSelection(Arrays.asList(((ChangeLanguageActivity) change).getLanguagesShort()).indexOf("en"), false);

		next(HomeActivity.class);
		// Choosing a language closes the change screen and starts home, which is read before this
		// check.
		assertTrue(change.isFinishing());
		assertEquals("en", app.getApplicationLanguage());
		assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
		// The language may reach the server after home has started, so the profile is polled until
		// it shows "en".
		waitUntil(() -> post("/account/getprofile", "auth", app.getAuthToken()).contains("\"lang\":\"en\""));
	}

	private Activity startFromSplash() {
		startApp(CLUJ_LAT, CLUJ_LNG);
		return next(HomeActivity.class);
	}

	/** Starts the app as a visitor and opens the sign-in screen from the drawer. */
	private Activity openSignIn() {
		Activity home = startFromSplash();
		clickDrawer(home, R.string.sign_in_activity);
		return next(SignInActivity.class);
	}

	/**
	 * Only types and taps; callers wait for the outcome they expect, an activity or an error
	 * dialog.
	 */
	private static void signIn(Activity signIn, String email, String password) {
		type(signIn, R.id.signInEmail, email);
		type(signIn, R.id.signInPassword, password);
		signIn.findViewById(R.id.signIn).performClick();
	}

	/**
	 * setText replaces what the field held, so a second call starts from an empty field.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for a new error dialog to show and returns its message. */
	private static String waitForErrorMessage() {
		// The latest dialog is noted first, so a dialog left from an earlier step is not taken as
		// the new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Called only once a new dialog is showing, so the latest dialog is never null here.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static List<String> drawerLabels(Activity activity) {
		ListView list = activity.findViewById(R.id.nav_drawer_list);
		List<String> labels = new ArrayList<>();
		// Labels are collected in adapter order, so an index here is also a list position.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(((DrawerItem) list.getAdapter().getItem(i)).getLabel());
		return labels;
	}

	private static void clickDrawer(Activity activity, int label) {
		ListView list = activity.findViewById(R.id.nav_drawer_list);
		// indexOf gives -1 when the label is missing, and the next assertion fails the test then.
		int position = drawerLabels(activity).indexOf(activity.getString(label));
		assertTrue(position >= 0);
		// performItemClick needs a row view, so the adapter builds one for that position, as the
		// list would for a tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}
}
