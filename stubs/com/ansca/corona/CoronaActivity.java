package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Stand-in for Corona's activity, the window of a running Corona app: it hands each activity result
 * to the handler registered for its request code.
 */
public class CoronaActivity extends Activity {
	/** Receives the activity results for the request code that its registration gave. */
	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private final HashMap<Integer, OnActivityResultHandler> resultHandlers = new HashMap<Integer, OnActivityResultHandler>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.coronaActivity = this;
	}

	/** Registers the handler under a new request code, which it returns. */
	public int registerActivityResultHandler(OnActivityResultHandler handler) {
		int requestCode = resultHandlers.size() + 1;
		resultHandlers.put(requestCode, handler);
		return requestCode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			handler.onHandleActivityResult(this, requestCode, resultCode, data);
		}
	}
}
