package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's GoogleAuthProvider: credentials of Google ID tokens, or
 * of access tokens where no ID token is given.
 */
public class GoogleAuthProvider {
	private GoogleAuthProvider() {
	}

	public static AuthCredential getCredential(String idToken, String accessToken) {
		// Only one token is kept, unlike Firebase, whose Google credential keeps both.
		return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
	}
}
