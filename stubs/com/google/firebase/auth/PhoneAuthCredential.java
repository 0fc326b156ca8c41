package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's PhoneAuthCredential: the SMS code typed for a
 * verification id.
 */
public class PhoneAuthCredential extends AuthCredential {
	final String verificationId;

	PhoneAuthCredential(String verificationId, String smsCode) {
		super("phone", smsCode);
		this.verificationId = verificationId;
	}
}
