package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Firebase Authentication's PhoneAuthProvider: it "sends" an SMS with a fresh code by
 * logging it, and FirebaseAuth checks the code at sign-in. No SMS is read back automatically here.
 */
public class PhoneAuthProvider {
	private static final SecureRandom random = new SecureRandom();

	private final FirebaseAuth auth;

	private PhoneAuthProvider(FirebaseAuth auth) {
		this.auth = auth;
	}

	public static PhoneAuthProvider getInstance() {
		return new PhoneAuthProvider(FirebaseAuth.getInstance());
	}

	public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
		return new PhoneAuthCredential(verificationId, smsCode);
	}

	/** Sends the code to a number of + and digits; the callbacks answer on the main thread. */
	public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
			final OnVerificationStateChangedCallbacks callbacks) {
		// The timeout, unit and activity are ignored and onVerificationCompleted is never called,
		// unlike Firebase, which waits up to the timeout for the SMS to be read automatically and
		// may then complete without a typed code.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]+")) {
					callbacks.onVerificationFailed(new FirebaseException("The format of the phone number is invalid: " + phoneNumber));
					return;
				}
				String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
				String verificationId = UUID.randomUUID().toString();
				auth.sentCodes.put(verificationId, new String[] { phoneNumber, code });
				Log.i(FirebaseAuth.TAG, "SMS (" + auth.languageCode + ") to " + phoneNumber + ": your code is " + code);
				callbacks.onCodeSent(verificationId, new ForceResendingToken());
			}
		});
	}

	public abstract static class OnVerificationStateChangedCallbacks {
		public abstract void onVerificationCompleted(PhoneAuthCredential credential);

		public abstract void onVerificationFailed(FirebaseException e);

		public abstract void onCodeSent(String verificationId, ForceResendingToken token);
	}

	/** Stands for a resend of the code, which nothing here asks for. */
	public static class ForceResendingToken {
	}
}
