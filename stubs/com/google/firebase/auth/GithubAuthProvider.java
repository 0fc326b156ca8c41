package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's GithubAuthProvider: credentials of github.com access tokens.
 */
public class GithubAuthProvider {
	private GithubAuthProvider() {
	}

	public static AuthCredential getCredential(String accessToken) {
		return new AuthCredential("github.com", accessToken);
	}
}
