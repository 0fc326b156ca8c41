/*
 * Drives every plugin function from Lua against the in-memory FirebaseAuth, in a fresh example app
 * for each test. The calls report through listeners, so most lua() chunks first check the event of
 * the previous chunk's call with ok() or failed(text) and then start the next call. lua() idles
 * the main looper after every chunk, so that event has arrived by the time the next chunk checks
 * it. Mails and SMS that the service logs are read back with lastLog(), for example to get the
 * code of a phone sign-in.
 */
package plugin.firebaseAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.naef.jnlua.LuaState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Each job of the plugin, called from Lua in a new example app. Listeners keep their event with
 * record; ok() and failed(text) check that event and consume it.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private LuaState L;

	@Before
	public void start() {
		L = ExampleApp.start().getLuaState();
		// Every test starts with init done, since FirebaseAuth.getInstance needs the default
		// FirebaseApp. failed matches its text literally, because find's fourth argument is true,
		// so dots in it need no escaping. The assert messages carry the event's error, so a
		// failing ok() reports why it failed. uids collects the accounts seen in
		// providerTokensSignInOneUserEach.
		lua("auth = require 'plugin.firebaseAuth' auth.init() uids = {}"
				+ " function record(event) ev = event end"
				+ " function ok() local e = ev ev = nil assert(e and e.isError == false, e and e.error) end"
				+ " function failed(text) local e = ev ev = nil"
				+ "  assert(e and e.isError == true and e.error:find(text, 1, true), e and tostring(e.error)) end");
	}

	/** Runs a Lua chunk, then lets the events that it started reach their listeners. */
	private void lua(String chunk) {
		// The '=' prefix makes Lua use "test" unchanged as the chunk's name in error messages.
		L.load(chunk, "=test");
		// A Lua error, such as a failed assert, comes out of call as a Java exception and fails
		// the test.
		L.call(0, 0);
		// Without this, the events of the chunk's calls would still be queued when the next chunk
		// reads ev.
		ExampleApp.idle();
	}

	/** The last mail or SMS that the sign-in service logged. */
	private static String lastLog() {
		// The tag is FirebaseAuth.TAG, under which the service logs its mails and SMS; the get
		// below throws when nothing has been logged yet.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void requireGivesAllFunctions() {
		// Counts every entry of the module table and requires each one to be a function, so adding
		// or removing a plugin function means changing the expected count.
		lua("local n = 0 for name, f in pairs(auth) do assert(type(f) == 'function', name) n = n + 1 end assert(n == 32, n)");
	}

	@Test
	public void initTakesTheOptionsOfGoogleServicesJson() {
		// init reads these values from the example app's google-services.json, so they must change
		// with that file.
		FirebaseOptions options = FirebaseApp.getInstance().getOptions();
		assertEquals("made-up-key-for-the-example-app", options.getApiKey());
		assertEquals("1:100000000001:android:0123456789abcdef", options.getApplicationId());
		assertEquals("example-auth-app", options.getProjectId());
		assertEquals("example-auth-app.appspot.com", options.getStorageBucket());
		assertEquals("https://example-auth-app.firebaseio.com", options.getDatabaseUrl());
	}

	@Test
	public void isNetworkAvailableNeedsAConnectedActiveNetwork() {
		lua("assert(auth.isNetworkAvailable() == true)");
		ConnectivityManager manager = (ConnectivityManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is marked available but disconnected, so isNetworkAvailable must look at the
		// connection state and not only at availability.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		lua("assert(auth.isNetworkAvailable() == false)");
		shadowOf(manager).setActiveNetworkInfo(null);
		lua("assert(auth.isNetworkAvailable() == false)");
	}

	@Test
	public void createAccountSignsInTheNewUser() {
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		lua("ok() assert(auth.getEmail() == 'ann@example.com')");
	}

	@Test
	public void createAccountRefusesTakenAndMalformedEmailsAndWeakPasswords() {
		// The service checks the address format first, then whether the address is taken, then the
		// password, so each bad call below trips exactly one check.
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		lua("ok() auth.createAccount('ann@example.com', 'secret2', record)");
		lua("failed('in use') auth.createAccount('ann.example.com', 'secret1', record)");
		// bob is new and his address is valid, so only the five-character password fails, one
		// short of the minimum of six.
		lua("failed('badly formatted') auth.createAccount('bob@example.com', '12345', record)");
		lua("failed('6 characters')");
	}

	@Test
	public void signInNeedsTheRightPasswordOfAKnownEmail() {
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		lua("ok() auth.signOut() auth.signIn('ann@example.com', 'secret1', record)");
		lua("ok() assert(auth.getEmail() == 'ann@example.com') auth.signOut() auth.signIn('ann@example.com', 'secret2', record)");
		lua("failed('password is invalid') auth.signIn('bob@example.com', 'secret1', record)");
		// A refused sign-in changes no user, and signOut came before these attempts, so nobody is
		// signed in.
		lua("failed('no user record') assert(auth.isSignedIn() == false)");
	}

	@Test
	public void sendVerificationMailsTheUsersAddress() {
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		lua("ok() auth.sendVerification(record)");
		lua("ok()");
		assertEquals("Verification mail sent to ann@example.com", lastLog());
	}

	@Test
	public void gettersReadTheCurrentUserOrNobody() {
		lua("assert(auth.isSignedIn() == false) for _, get in ipairs{'getUID', 'getEmail', 'isEmailVerified',"
				+ " 'getDisplayName', 'getPhoneNumber', 'getPhotoUrl', 'isAnonymous'} do assert(auth[get]() == nil, get) end");
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		// The uid is random, so the test checks only that it is non-empty; isEmailVerified stays
		// false because the service never verifies an address.
		lua("ok() assert(auth.isSignedIn() == true and #auth.getUID() > 0 and auth.getEmail() == 'ann@example.com')"
				+ " assert(auth.isEmailVerified() == false and auth.isAnonymous() == false)"
				+ " assert(auth.getDisplayName() == nil and auth.getPhoneNumber() == nil and auth.getPhotoUrl() == nil)");
	}

	@Test
	public void setPhotoUrlAndSetDisplayNameChangeOnlyTheirField() {
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		lua("ok() auth.setDisplayName('Ann', record)");
		// updateProfile changes only the fields that its request sets, so these asserts pass only
		// if each setter's request leaves the other field unset.
		lua("ok() auth.setPhotoUrl('https://example.com/ann.png', record)");
		lua("ok() assert(auth.getDisplayName() == 'Ann') auth.setDisplayName('Ann B', record)");
		lua("ok() assert(auth.getPhotoUrl() == 'https://example.com/ann.png' and auth.getDisplayName() == 'Ann B')");
	}

	@Test
	public void setEmailChangesTheAddressUnlessTakenOrMalformed() {
		lua("auth.createAccount('bob@example.com', 'secret1', record)");
		lua("ok() auth.createAccount('ann@example.com', 'secret1', record)");
		lua("ok() auth.setEmail('bob@example.com', record)");
		lua("failed('in use') auth.setEmail('ann.example.com', record)");
		lua("failed('badly formatted') auth.setEmail('ann@example.org', record)");
		lua("ok() assert(auth.getEmail() == 'ann@example.org')");
	}

	@Test
	public void updatePasswordReplacesTheOldOneUnlessWeak() {
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		// The weak password is refused and the old one kept. secret2 then replaces it, so secret1
		// fails below and secret2 works, with no signOut needed between the sign-ins.
		lua("ok() auth.updatePassword('12345', record)");
		lua("failed('6 characters') auth.updatePassword('secret2', record)");
		lua("ok() auth.signIn('ann@example.com', 'secret1', record)");
		lua("failed('password is invalid') auth.signIn('ann@example.com', 'secret2', record)");
		lua("ok()");
	}

	@Test
	public void deleteAccountRemovesTheUser() {
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		lua("ok() auth.deleteAccount(record)");
		lua("ok() assert(auth.isSignedIn() == false) auth.signIn('ann@example.com', 'secret1', record)");
		lua("failed('no user record')");
	}

	@Test
	public void signOutLeavesNobodySignedIn() {
		lua("auth.signInAnonymously(record)");
		lua("ok() auth.signOut(record)");
		lua("ok() assert(auth.isSignedIn() == false)");
	}

	@Test
	public void getRefreshTokenGivesANewTokenEachTime() {
		lua("auth.signInAnonymously(record)");
		lua("ok() auth.getRefreshToken(record)");
		lua("first = ev.token ok() auth.getRefreshToken(record)");
		// ev.token was read into first before ok() cleared ev. The second token differs only if
		// the plugin forces a refresh, since FirebaseUser.getIdToken otherwise returns the token
		// it has already given.
		lua("assert(type(first) == 'string' and ev.token ~= first) ok()");
	}

	@Test
	public void phoneSignInNeedsTheCodeSentToAValidNumber() {
		lua("auth.sendVerificationCode('555-0100', record)");
		lua("failed('phone number') auth.sendVerificationCode('+15550100', record)");
		// The wrong code's event is checked only for being an error, not for its text; the next
		// call's event then replaces ev.
		lua("assert(ev.instantSignIn == false) ok() auth.signInWithPhoneNumber('1234567', record)");
		// The SMS logged for the accepted number ends with its code, so its last six characters
		// are what signInWithPhoneNumber must get.
		String sms = lastLog();
		lua("assert(ev.isError == true) auth.signInWithPhoneNumber('" + sms.substring(sms.length() - 6) + "', record)");
		lua("ok() assert(auth.getPhoneNumber() == '+15550100')");
	}

	@Test
	public void providerTokensSignInOneUserEach() {
		for (String signIn : new String[] { "signInWithGoogle('%s', record)", "signInWithFacebook('%s', record)",
				"signInWithTwitter('%s', 'secret', record)", "signInWithGithub('%s', record)" }) {
			lua("auth." + String.format(signIn, "token"));
			lua("ok() uid = auth.getUID() auth.signOut() auth." + String.format(signIn, "token"));
			// The same token from the same provider gives back the same uid, and uids shows that
			// no two providers share an account, because the service derives the uid from the
			// provider and the token together.
			lua("ok() assert(auth.getUID() == uid and not uids[uid]) uids[uid] = true auth." + String.format(signIn, ""));
			lua("failed('token is empty')");
		}
	}

	@Test
	public void signInWithAppleGoesThroughTheProvidersScreen() {
		lua("auth.signInWithApple('fr', record)");
		lua("ok() assert(auth.isSignedIn() == true and auth.isAnonymous() == false)");
		// The service logs the provider id and then its custom parameters, so the locale given to
		// signInWithApple must reach it under the key locale; the scopes that follow are not
		// checked.
		assertTrue(lastLog(), lastLog().startsWith("Sign-in screen of apple.com {locale=fr}"));
	}

	@Test
	public void signInWithCustomTokenSignsInTheUidOfTheJwt() {
		// JWT segments are URL-safe Base64 without padding, and the service takes the uid only
		// from this middle segment.
		String payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"uid\":\"user-42\"}".getBytes(StandardCharsets.UTF_8));
		lua("auth.signInWithCustomToken('eyJhbGciOiJSUzI1NiJ9." + payload + ".c2lnbmF0dXJl', record)");
		// With no dots, this token splits into one part instead of the three of a JWT, so it is
		// refused.
		lua("ok() assert(auth.getUID() == 'user-42') auth.signInWithCustomToken('user-42', record)");
		lua("failed('format is incorrect')");
	}

	@Test
	public void signInAnonymouslyKeepsTheAnonymousUser() {
		lua("auth.signInAnonymously(record)");
		lua("ok() assert(auth.isAnonymous() == true) uid = auth.getUID() auth.signInAnonymously(record)");
		lua("ok() assert(auth.getUID() == uid) auth.signOut() auth.signInAnonymously(record)");
		lua("ok() assert(auth.getUID() ~= uid)");
	}

	@Test
	public void doesEmailExistTellsRegisteredEmails() {
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		// Unlike the other functions, doesEmailExist takes the listener first and the address
		// second, and it gives its answer in the event field doesEmailExist.
		lua("ok() auth.doesEmailExist(record, 'ann@example.com')");
		lua("assert(ev.doesEmailExist == true) ok() auth.doesEmailExist(record, 'bob@example.com')");
		lua("assert(ev.doesEmailExist == false) ok() auth.doesEmailExist(record, 'bob.example.com')");
		lua("failed('badly formatted')");
	}

	@Test
	public void resetPasswordMailsRegisteredEmailsOnly() {
		lua("auth.createAccount('ann@example.com', 'secret1', record)");
		lua("ok() auth.resetPassword('ann@example.com', record)");
		// The log is checked before ok(), because the mail is logged as soon as the reset is
		// requested, while the reset's event is checked by the next chunk.
		assertEquals("Password reset mail sent to ann@example.com", lastLog());
		lua("ok() auth.resetPassword('bob@example.com', record)");
		lua("failed('no user record')");
	}

	@Test
	public void setAPNSTokenDoesNothing() {
		// select('#', ...) counts the returned values, so 0 means nothing is returned at all, not
		// even nil.
		lua("assert(select('#', auth.setAPNSToken('token')) == 0)");
	}

	@Test
	public void googleSignInScreenResultsReachTheListener() {
		lua("auth.signInWithGoogle('token', record)");
		lua("ok() uid = auth.getUID() auth.signOut()");
		returnFromGoogleSignIn(null);
		lua("failed('canceled the sign-in flow')");
		returnFromGoogleSignIn(new Intent().putExtra("idToken", "token"));
		lua("ok() assert(auth.getUID() == uid)");
	}

	/** The Google sign-in screen, started for googleRequestCode, returns to the Corona activity, and its events arrive. */
	private static void returnFromGoogleSignIn(Intent data) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		Intent signInScreen = new Intent("google.signIn");
		// CoronaActivity hands a result only to the handler registered under its request code, so
		// this must be the code the plugin registered.
		activity.startActivityForResult(signInScreen, LuaLoader.googleRequestCode);
		// receiveResult looks up the request code of the intent started above, so the same Intent
		// object must be passed; a null data intent stands for a cancelled screen.
		shadowOf(activity).receiveResult(signInScreen, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		ExampleApp.idle();
	}
}
