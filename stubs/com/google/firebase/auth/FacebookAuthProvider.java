package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's FacebookAuthProvider: credentials of facebook.com access tokens.
 */
public class FacebookAuthProvider {
	private FacebookAuthProvider() {
	}

	public static AuthCredential getCredential(String accessToken) {
		return new AuthCredential("facebook.com", accessToken);
	}
}
