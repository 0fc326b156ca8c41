package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Sign-In's GoogleSignInApi: it reads the result of the sign-in screen from the
 * intent that the screen returns, which holds the account's ID token under "idToken".
 */
public class GoogleSignInApi {
	/** A null intent, or one with no account, is a cancelled sign-in. */
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String idToken = data == null ? null : data.getStringExtra("idToken");
		if (idToken == null) {
			return new GoogleSignInResult(null, Status.RESULT_CANCELED);
		}
		return new GoogleSignInResult(new GoogleSignInAccount(idToken), Status.RESULT_SUCCESS);
	}
}
