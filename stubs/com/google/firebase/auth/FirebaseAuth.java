package com.google.firebase.auth;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication, which is not served: a sign-in service that keeps the
 * accounts of the default FirebaseApp in memory. The mails and SMS that it sends are logged under
 * the tag FirebaseAuth.
 */
public class FirebaseAuth {
	static final String TAG = "FirebaseAuth";
	static final String MALFORMED_EMAIL = "The email address is badly formatted.";
	static final String EMAIL_IN_USE = "The email address is already in use by another account.";
	static final String WEAK_PASSWORD = "The password must be 6 characters long or more.";
	static final String NO_SUCH_USER = "There is no user record corresponding to this identifier.";

	private static FirebaseAuth instance;

	private final FirebaseApp app;
	final List<FirebaseUser> users = new ArrayList<FirebaseUser>();
	/** The number and code of each SMS sent, by verification id. */
	final Map<String, String[]> sentCodes = new HashMap<String, String[]>();
	String languageCode;
	private FirebaseUser currentUser;

	private FirebaseAuth(FirebaseApp app) {
		this.app = app;
	}

	/** The service of the default FirebaseApp, which must be initialized first. */
	public static synchronized FirebaseAuth getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null || instance.app != app) {
			instance = new FirebaseAuth(app);
		}
		return instance;
	}

	static <T> Task<T> failure(String message) {
		return Tasks.forException(new FirebaseException(message));
	}

	static boolean isEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	static boolean isWeak(String password) {
		return password == null || password.length() < 6;
	}

	FirebaseUser userWithEmail(String email) {
		for (FirebaseUser user : users) {
			if (user.email != null && user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	/** The account with this uid, made at its first sign-in. */
	private FirebaseUser account(String uid) {
		for (FirebaseUser user : users) {
			if (user.getUid().equals(uid)) {
				return user;
			}
		}
		FirebaseUser user = new FirebaseUser(this, uid);
		users.add(user);
		return user;
	}

	/** The uid of the account that a provider's sign-in key stands for: the same key, the same uid. */
	private static String uid(String key) {
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * The task returned here is already complete, while Firebase completes its sign-in tasks only
	 * after its servers answer.
	 */
	private Task<AuthResult> signIn(FirebaseUser user) {
		currentUser = user;
		return Tasks.forResult(new AuthResult());
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public void signOut() {
		currentUser = null;
	}

	/** The SMS that are sent from now on are in the device's language. */
	public void useAppLanguage() {
		languageCode = Locale.getDefault().getLanguage();
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		if (!isEmail(email)) {
			return failure(MALFORMED_EMAIL);
		}
		if (userWithEmail(email) != null) {
			return failure(EMAIL_IN_USE);
		}
		if (isWeak(password)) {
			return failure(WEAK_PASSWORD);
		}
		FirebaseUser user = account(UUID.randomUUID().toString());
		user.email = email;
		user.password = password;
		return signIn(user);
	}

	public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		FirebaseUser user = userWithEmail(email);
		if (user == null) {
			return failure(NO_SUCH_USER);
		}
		if (user.password == null || !user.password.equals(password)) {
			return failure("The password is invalid.");
		}
		return signIn(user);
	}

	/** Signs in the account of a provider's token, or of a phone number whose SMS code is right. */
	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		if (credential instanceof PhoneAuthCredential) {
			String[] sent = sentCodes.get(((PhoneAuthCredential) credential).verificationId);
			if (sent == null || !sent[1].equals(credential.token)) {
				return failure("The SMS verification code is invalid.");
			}
			FirebaseUser user = account(uid("phone " + sent[0]));
			user.phoneNumber = sent[0];
			return signIn(user);
		}
		// Any non-empty token is accepted as it is here, while Firebase has the provider's token
		// checked by its servers and refuses an invalid one.
		if (credential.token == null || credential.token.isEmpty()) {
			return failure("The " + credential.provider + " token is empty.");
		}
		return signIn(account(uid(credential.provider + " " + credential.token)));
	}

	/** Signs in the uid that the custom token, a JWT, carries in its payload. */
	public Task<AuthResult> signInWithCustomToken(String token) {
		String[] parts = token == null ? new String[0] : token.split("\\.", -1);
		try {
			if (parts.length != 3) {
				throw new IllegalArgumentException("not a JWT");
			}
			// Only the payload is read here and the signature segment is never checked, while
			// Firebase's servers verify the custom token's signature.
			String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
			return signIn(account(new JSONObject(payload).getString("uid")));
		} catch (Exception e) {
			return failure("The custom token format is incorrect: " + e.getMessage());
		}
	}

	/** A new anonymous account, or the current one when it is anonymous. */
	public Task<AuthResult> signInAnonymously() {
		if (currentUser != null && currentUser.isAnonymous()) {
			return signIn(currentUser);
		}
		FirebaseUser user = account(UUID.randomUUID().toString());
		user.anonymous = true;
		return signIn(user);
	}

	public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
		if (!isEmail(email)) {
			return failure(MALFORMED_EMAIL);
		}
		List<String> methods = new ArrayList<String>();
		if (userWithEmail(email) != null) {
			methods.add("password");
		}
		return Tasks.forResult(new SignInMethodQueryResult(methods));
	}

	public Task<Void> sendPasswordResetEmail(String email) {
		if (userWithEmail(email) == null) {
			return failure(NO_SUCH_USER);
		}
		Log.i(TAG, "Password reset mail sent to " + email);
		return Tasks.forResult(null);
	}

	/** A provider flow here ends as it starts, so none is ever left pending. */
	public Task<AuthResult> getPendingAuthResult() {
		return null;
	}

	/**
	 * The provider's sign-in screen, which this stand-in has not: it logs what the screen would ask
	 * and signs in the provider's account of this app.
	 */
	public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
		Log.i(TAG, "Sign-in screen of " + provider.providerId + " " + provider.parameters + " asks for " + provider.scopes);
		return signIn(account(uid(provider.providerId + " " + activity.getPackageName())));
	}
}
