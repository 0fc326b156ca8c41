package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's AuthResult: a sign-in that succeeded. The user that it
 * signed in is FirebaseAuth's current user.
 */
public class AuthResult {
	AuthResult() {
	}
}
