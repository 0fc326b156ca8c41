package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's TwitterAuthProvider: credentials of Twitter tokens. The
 * token names the account; the secret only signs the provider's requests.
 */
public class TwitterAuthProvider {
	private TwitterAuthProvider() {
	}

	public static AuthCredential getCredential(String token, String secret) {
		// The secret is dropped; Firebase's credential keeps it too.
		return new AuthCredential("twitter.com", token);
	}
}
