package com.google.firebase.auth;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Authentication's user: an account of the in-memory service of FirebaseAuth.
 */
public class FirebaseUser {
	private final FirebaseAuth auth;
	private final String uid;
	String email;
	String password;
	String phoneNumber;
	boolean anonymous;
	private String displayName;
	private Uri photoUrl;
	private String idToken;

	FirebaseUser(FirebaseAuth auth, String uid) {
		this.auth = auth;
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}

	/** Nobody opens the mails that this stand-in logs, so no address gets verified. */
	public boolean isEmailVerified() {
		// Firebase gives true once the address has been verified through its mail; this stub gives
		// false for every user.
		return false;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Uri getPhotoUrl() {
		return photoUrl;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public Task<Void> sendEmailVerification() {
		if (email == null) {
			return FirebaseAuth.failure("This user has no email address.");
		}
		Log.i(FirebaseAuth.TAG, "Verification mail sent to " + email);
		return Tasks.forResult(null);
	}

	/** Changes the fields that the request sets, and only those. */
	public Task<Void> updateProfile(UserProfileChangeRequest request) {
		if (request.displayName != null) {
			displayName = request.displayName;
		}
		if (request.photoUri != null) {
			photoUrl = request.photoUri;
		}
		return Tasks.forResult(null);
	}

	public Task<Void> updateEmail(String email) {
		if (!FirebaseAuth.isEmail(email)) {
			return FirebaseAuth.failure(FirebaseAuth.MALFORMED_EMAIL);
		}
		FirebaseUser owner = auth.userWithEmail(email);
		if (owner != null && owner != this) {
			return FirebaseAuth.failure(FirebaseAuth.EMAIL_IN_USE);
		}
		this.email = email;
		return Tasks.forResult(null);
	}

	public Task<Void> updatePassword(String password) {
		if (FirebaseAuth.isWeak(password)) {
			return FirebaseAuth.failure(FirebaseAuth.WEAK_PASSWORD);
		}
		this.password = password;
		return Tasks.forResult(null);
	}

	/** Removes the account, and signs it out when it is the current user. */
	public Task<Void> delete() {
		auth.users.remove(this);
		if (auth.getCurrentUser() == this) {
			auth.signOut();
		}
		return Tasks.forResult(null);
	}

	/** The user's ID token: a new one when forced or when none was given yet. */
	public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
		if (forceRefresh || idToken == null) {
			// Firebase issues a signed JWT as the ID token; this stub's token is only the uid
			// joined to a random UUID.
			idToken = uid + "." + UUID.randomUUID();
		}
		return Tasks.forResult(new GetTokenResult(idToken));
	}
}
