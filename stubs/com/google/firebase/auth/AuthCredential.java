package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's AuthCredential: a provider and the token that it gave.
 */
public class AuthCredential {
	final String provider;
	final String token;

	AuthCredential(String provider, String token) {
		this.provider = provider;
		this.token = token;
	}
}
