package plugin.firebaseAuth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

// @formatter:off

/**
 * Implements the Lua interface for the firebaseAuth Plugin.
 */
@SuppressLint("LongLogTag")
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	// --------------------------------------------------------------------------
	// <editor-fold defaultstate="expanded" desc="Variables">

	private FirebaseAuth auth;
	/**
	 * Static, so the value set by init is shared by every LuaLoader instance and survives a new
	 * Corona runtime.
	 */
	private static String myWebId;

	// </editor-fold>

	// --------------------------------------------------------------------------

	public LuaLoader() {
		// Let Corona know that we want a callback to notify us of certain runtime events.
		CoronaEnvironment.addRuntimeListener(this);
	}

	// --------------------------------------------------------------------------
	// <editor-fold defaultstate="expanded" desc="JavaFunction Members">

	/**
	 * This method is called when this class is set as the implementation for a library
	 * declared when CoronaLibrary.create() is called by the Lua file.
	 * Warning! This method is not called on the main thread.
	 * @param L Reference to the Lua state.
	 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
	 * @return Returns the number of values that the Lua function is returning.
	 *         <p>
	 *         Return 0 if nothing is being returned.
	 */
	@Override
	public int invoke(LuaState L) {
		// Each function's getName() result becomes its key in the Lua library table. Two entries
		// with the same name would leave only one visible from Lua.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new createAccount(),
				new signIn(),
				new sendVerification(),
				new isSignedIn(),
				new getUID(),
				new getEmail(),
				new isEmailVerified(),
				new getDisplayName(),
				new getPhoneNumber(),
				new getPhotoUrl(),
				new setPhotoUrl(),
				new setEmail(),
				new updatePassword(),
				new deleteAccount(),
				new signOut(),
				new setDisplayName(),
				new getRefreshToken(),
				new sendVerificationCode(),
				new signInWithPhoneNumber(),
				new signInWithGoogle(),
				new signInWithFacebook(),
				new signInWithTwitter(),
				new signInWithGithub(),
				new signInWithApple(),
				new signInWithCustomToken(),
				new signInAnonymously(),
				new isAnonymous(),
				new isNetworkAvailable(),
				new doesEmailExist(),
				new resetPassword(),
				new setAPNSToken()

		};

		// Register this plugin into Lua with the following function name.
		String libName = L.toString( 1 );
		// register leaves the library table on the Lua stack, which is what the return value below
		// hands back to require().
		L.register( libName, luaFunctions );

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	/** Checks whether the device is currently connected to a network. */
	private boolean isNetworkAvailable() {
		// getActiveNetworkInfo() returns null when no network is active, so the null check below
		// comes before isConnected().
		ConnectivityManager cm = (ConnectivityManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Retrieves details about the network connected to the device
		return (activeNetwork != null)
				&& activeNetwork.isConnected();
	}

	/**
	 * Runs the listeners of tasks and callbacks on the thread of the Lua state L, the only one on
	 * which they may build and dispatch events. Left alone, they run on the main UI thread.
	 */
	private static Executor luaThread(LuaState L) {
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
		return new Executor() {
			@Override
			public void execute(final Runnable command) {
				dispatcher.send(new CoronaRuntimeTask() {
					@Override
					public void executeUsing(CoronaRuntime runtime) {
						command.run();
					}
				});
			}
		};
	}

	/**
	 * Builds FirebaseOptions from the google-services.json asset of the Corona activity. It
	 * returns null only when the asset cannot be opened or read. A JSON error is logged, and the
	 * options are still built from whatever setters ran before the failing lookup.
	 */
	public FirebaseOptions getFirebaseOptions() {
		FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
		try {
			InputStream input = CoronaEnvironment.getCoronaActivity().getAssets().open("google-services.json");
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			String json = new String(buffer, "UTF-8");
			try {
				JSONObject obj = new JSONObject(json);
				// The path used is client[0].api_key[0].current_key. Only the first client entry
				// is read, so when the file lists several apps, the first one supplies the key and
				// app id.
				builder.setApiKey(obj.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key"));
				builder.setApplicationId(obj.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id"));
				builder.setStorageBucket(obj.getJSONObject("project_info").getString("storage_bucket"));
				builder.setProjectId(obj.getJSONObject("project_info").getString("project_id"));
				// firebase_url is optional in the file. Without it, no database URL is set.
				if(obj.getJSONObject("project_info").has("firebase_url")) {
					builder.setDatabaseUrl(obj.getJSONObject("project_info").getString("firebase_url"));
				}
			} catch (JSONException e) {
				// The JSON errors are swallowed here, so the setter order matters. A missing
				// storage_bucket, for example, still leaves the api key and app id set.
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The null return is what init checks to skip initializeApp when the asset is absent.
			return null;
		}
		return builder.build();
	}

	// </editor-fold>

	// --------------------------------------------------------------------------
	// <editor-fold defaultstate="expanded" desc="CoronaRuntimeListener">

	/**
	 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 *                Provides a LuaState object that allows the application to extend the Lua API.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Note that this method will not be called the first time a Corona activity has been launched.
		// This is because this listener cannot be added to the CoronaEnvironment until after
		// this plugin has been required-in by Lua, which occurs after the onLoaded() event.
		// However, this method will be called when a 2nd Corona activity has been created.
	}

	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	/**
	 * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
	 * and other Corona related operations. This can happen when another Android activity (ie: window) has
	 * been displayed, when the screen has been powered off, or when the screen lock is shown.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	/**
	 * Called just before the Corona runtime terminates.
	 * <p>
	 * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
	 * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
	 * method is called. This does not mean that the application is exiting.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
	}

	// </editor-fold>

	// --------------------------------------------------------------------------

	/** Implements the plugin.firebaseAuth.isNetworkAvailable() Lua function. */
	private class isNetworkAvailable implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "isNetworkAvailable";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Reflects connectivity only at the moment of the call. Nothing is cached.
			L.pushBoolean(isNetworkAvailable());
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.init() Lua function. */
	@SuppressWarnings("unused")
	private class init implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// If no app is available, initialize with our custom json file.
			if(FirebaseApp.getApps(CoronaEnvironment.getApplicationContext()).isEmpty()) {
				if(getFirebaseOptions() != null) {
					FirebaseApp.initializeApp(CoronaEnvironment.getApplicationContext(), getFirebaseOptions());
				}
			}

			// The auth field is read by createAccount, signIn and resetPassword. Those functions
			// therefore need init to have run first.
			auth = FirebaseAuth.getInstance();

			// The web id is optional. A non-string argument 1 leaves any earlier value in place.
			if(L.isString(1)){
				myWebId = L.toString(1);
			}

			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.createAccount() Lua function. */
	@SuppressWarnings("unused")
	private class createAccount implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "createAccount";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			// createAccount(email, password, listener): the listener sits at argument 3. Without
			// one, the task still runs and the event is built, but it goes to REFNIL.
			if ( CoronaLua.isListener( L, 3, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 3 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			auth.createUserWithEmailAndPassword( L.toString( 1 ), L.toString( 2 ) )
					.addOnCompleteListener( luaThread( L ), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							//Push error to Lua if task is unsuccessful.
							if ( task.isSuccessful() ) {
								// newEvent pushes the event table. After each push of a value, the
								// table is at index -2, which is why every setField uses -2.
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								// On failure, the exception message goes into "error". Lua should
								// test isError before reading it.
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );

			return 0;
		}

	}

	/** Implements the plugin.firebaseAuth.signIn() Lua function. */
	@SuppressWarnings("unused")
	private class signIn implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signIn";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			// signIn(email, password, listener): the listener is argument 3, as in createAccount.
			if ( CoronaLua.isListener( L, 3, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 3 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			// Success carries no user data. Lua reads the user through the getter functions once
			// isError is false.
			auth.signInWithEmailAndPassword( L.toString( 1 ), L.toString( 2 ) )
					.addOnCompleteListener( luaThread( L ), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							//Push error to Lua if task is unsuccessful.
							if ( task.isSuccessful() ) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );

			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.sendVerification() Lua function. */
	@SuppressWarnings("unused")
	private class sendVerification implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "sendVerification";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {

			//Take in registry ID if one exists
			final int listener;
			// The listener is argument 1, because this function takes no other input.
			if ( CoronaLua.isListener( L, 1, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 1 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			// Requires a signed-in user, since getCurrentUser() returns null when nobody is signed
			// in.
			FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification()
					.addOnCompleteListener( luaThread( L ), new OnCompleteListener<Void>() {
						@Override
						public void onComplete( @NonNull Task<Void> task ) {
							//Push error to Lua if task is unsuccessful.
							if ( task.isSuccessful() ) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );

			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.isSignedIn() Lua function. */
	@SuppressWarnings("unused")
	private class isSignedIn implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "isSignedIn";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Both the user and its uid must be present for true. Every other case pushes false
			// rather than nil.
			if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getUid() != null) {
				L.pushBoolean( true );
			} else {
				L.pushBoolean( false );
			}
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.getUID() Lua function. */
	@SuppressWarnings("unused")
	private class getUID implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "getUID";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Returns nil when no user is signed in, so Lua can tell that apart from an empty uid.
			if (FirebaseAuth.getInstance().getCurrentUser() != null) {
				L.pushString(FirebaseAuth.getInstance().getCurrentUser().getUid());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.getEmail() Lua function. */
	@SuppressWarnings("unused")
	private class getEmail implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "getEmail";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Nil covers both no user and a user without an email, such as an anonymous or
			// phone-only account.
			if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null) {
				L.pushString(FirebaseAuth.getInstance().getCurrentUser().getEmail());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.isEmailVerified() Lua function. */
	@SuppressWarnings("unused")
	private class isEmailVerified implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "isEmailVerified";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Nil, not false, when no user is signed in, so "not verified" and "no user" stay
			// distinct.
			if (FirebaseAuth.getInstance().getCurrentUser() != null) {
				L.pushBoolean(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.getDisplayName() Lua function. */
	@SuppressWarnings("unused")
	private class getDisplayName implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "getDisplayName";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getDisplayName() != null) {
				L.pushString(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.getPhoneNumber() Lua function. */
	@SuppressWarnings("unused")
	private class getPhoneNumber implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "getPhoneNumber";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Nil covers both no user and a user without a phone number.
			if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() != null) {
				L.pushString(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.getPhotoUrl() Lua function. */
	@SuppressWarnings("unused")
	private class getPhotoUrl implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "getPhotoUrl";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L){
			// The Uri is converted to its string form, because Lua receives only plain strings.
			if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
				L.pushString(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.setPhotoUrl() Lua function. */
	@SuppressWarnings("unused")
	private class setPhotoUrl implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "setPhotoUrl";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {

			final int listener;
			// setPhotoUrl(url, listener): the listener is argument 2.
			if (CoronaLua.isListener(L, 2, "firebaseAuth")) {
				listener = CoronaLua.newRef(L, 2);
			} else {
				listener = CoronaLua.REFNIL;
			}

			// Argument 1 is parsed with Uri.parse. Parsing does not validate the URL, so a
			// malformed string is sent as it stands.
			UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
					.setPhotoUri(Uri.parse(L.toString(1)))
					.build();

			// Requires a signed-in user. Only the photo field is in the request, so the display
			// name is left unchanged.
			FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushBoolean(false);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							} else {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushString(task.getException().getMessage());
								L.setField(-2, "error");
								L.pushBoolean(true);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							}
						}
					});
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.setEmail() Lua function. */
	@SuppressWarnings("unused")
	private class setEmail implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "setEmail";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			final int listener;
			// setEmail(email, listener): the listener is argument 2.
			if (CoronaLua.isListener(L, 2, "firebaseAuth")) {
				listener = CoronaLua.newRef(L, 2);
			} else {
				listener = CoronaLua.REFNIL;
			}

			// Requires a signed-in user. Firebase may refuse the change until the user has signed
			// in recently, and that refusal arrives as the error event.
			FirebaseAuth.getInstance().getCurrentUser().updateEmail(L.toString(1))
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushBoolean(false);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							} else {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushString(task.getException().getMessage());
								L.setField(-2, "error");
								L.pushBoolean(true);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							}
						}
					});
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.updatePassword() Lua function. */
	@SuppressWarnings("unused")
	private class updatePassword implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "updatePassword";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {

			final int listener;
			// updatePassword(password, listener): the listener is argument 2.
			if (CoronaLua.isListener(L, 2, "firebaseAuth")) {
				listener = CoronaLua.newRef(L, 2);
			} else {
				listener = CoronaLua.REFNIL;
			}

			// Requires a signed-in user. A recent sign-in may be required here too, and a refusal
			// arrives through the error event.
			FirebaseAuth.getInstance().getCurrentUser().updatePassword(L.toString(1))
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushBoolean(false);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							} else {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushString(task.getException().getMessage());
								L.setField(-2, "error");
								L.pushBoolean(true);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							}
						}
					});
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.deleteAccount() Lua function. */
	@SuppressWarnings("unused")
	private class deleteAccount implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "deleteAccount";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			final int listener;
			// The listener is argument 1, because this function takes no other input.
			if (CoronaLua.isListener(L, 1, "firebaseAuth")) {
				listener = CoronaLua.newRef(L, 1);
			} else {
				listener = CoronaLua.REFNIL;
			}

			// Requires a signed-in user. On success the account is gone and getCurrentUser()
			// returns null afterwards.
			FirebaseAuth.getInstance().getCurrentUser().delete()
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushBoolean(false);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							} else {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushString(task.getException().getMessage());
								L.setField(-2, "error");
								L.pushBoolean(true);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							}
						}
					});
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.signOut() Lua function. */
	@SuppressWarnings("unused")
	private class signOut implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signOut";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {

			final int listener;
			if (CoronaLua.isListener(L, 1, "firebaseAuth")) {
				listener = CoronaLua.newRef(L, 1);
			} else {
				listener = CoronaLua.REFNIL;
			}
			// signOut is synchronous, so the event below is dispatched before invoke returns. It
			// always reports isError false.
			FirebaseAuth.getInstance().signOut();

			CoronaLua.newEvent(L, "firebaseAuth");
			L.pushBoolean(false);
			L.setField(-2, "isError");
			try {
				CoronaLua.dispatchEvent(L, listener, 0);
			} catch (Exception ignored) {
			}

			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.setDisplayName() Lua function. */
	@SuppressWarnings("unused")
	private class setDisplayName implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "setDisplayName";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {

			final int listener;
			// setDisplayName(name, listener): the listener is argument 2.
			if (CoronaLua.isListener(L, 2, "firebaseAuth")) {
				listener = CoronaLua.newRef(L, 2);
			} else {
				listener = CoronaLua.REFNIL;
			}

			// Only the display name is in the request, so the photo URL is left unchanged.
			UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
					.setDisplayName(L.toString(1))
					.build();

			FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushBoolean(false);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							} else {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushString(task.getException().getMessage());
								L.setField(-2, "error");
								L.pushBoolean(true);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							}
						}
					});
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.getRefreshToken() Lua function. */
	@SuppressWarnings("unused")
	private class getRefreshToken implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "getRefreshToken";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {

			final int listener;
			if (CoronaLua.isListener(L, 1, "firebaseAuth")) {
				listener = CoronaLua.newRef(L, 1);
			} else {
				listener = CoronaLua.REFNIL;
			}

			// forceRefresh is true, so a fresh token is fetched from the server even when a cached
			// one is still valid. Requires a signed-in user.
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<GetTokenResult>() {
						public void onComplete(@NonNull Task<GetTokenResult> task) {
							if(task.isSuccessful()) {
								// The value sent to Lua under "token" is the token from
								// GetTokenResult.
								String idToken = task.getResult().getToken();

								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushBoolean(false);
								L.setField(-2, "isError");

								L.pushString(idToken);
								L.setField(-2, "token");

								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							} else {
								CoronaLua.newEvent(L, "firebaseAuth");
								L.pushString(task.getException().getMessage());
								L.setField(-2, "error");
								L.pushBoolean(true);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(L, listener, 0);
								} catch (Exception ignored) {
								}
							}
						}
					});
			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.sendVerificationCode() Lua function. */
	@SuppressWarnings("unused")
	private class sendVerificationCode implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "sendVerificationCode";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			// Arguments: 1 is the phone number and 2 is the listener. The listener is required,
			// because newRef is taken without checking it first.
			final int listener = CoronaLua.newRef(L, 2);

			// Sets the SMS sent by Firebase to the app's current language. It has to run before
			// verifyPhoneNumber for the message to use it.
			FirebaseAuth.getInstance().useAppLanguage();

			// Waits up to 60 seconds for the SMS to be retrieved automatically. The callbacks are
			// tied to the Corona activity, so they stop once that activity is gone.
			PhoneAuthProvider.getInstance().verifyPhoneNumber(
					L.toString(1),
					60,
					TimeUnit.SECONDS,
					CoronaEnvironment.getCoronaActivity(),
					new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

						@Override
						public void onVerificationCompleted(PhoneAuthCredential credential) {
							// Verification finished without the user typing a code, so sign in
							// right away. The event sets instantSignIn to true so Lua knows there
							// is no code to collect.
							FirebaseAuth.getInstance().signInWithCredential(credential)
									.addOnCompleteListener(luaThread(L), new OnCompleteListener<AuthResult>() {
										@Override
										public void onComplete( @NonNull Task<AuthResult> task ) {
											if(task.isSuccessful()) {
												CoronaLua.newEvent( L, "firebaseAuth" );
												L.pushBoolean(true);
												L.setField(-2, "instantSignIn");
												L.pushBoolean(false);
												L.setField(-2, "isError");
												try {
													CoronaLua.dispatchEvent( L, listener, 1 );
												} catch ( Exception e ) {
													e.printStackTrace();
												}
											} else {
												CoronaLua.newEvent( L, "firebaseAuth" );
												L.pushBoolean(true);
												L.setField(-2, "instantSignIn");
												L.pushBoolean(true);
												L.setField(-2, "isError");
												L.pushString(task.getException().getLocalizedMessage());
												L.setField(-2, "error");
												try {
													CoronaLua.dispatchEvent( L, listener, 1 );
												} catch ( Exception e ) {
													e.printStackTrace();
												}
											}

										}
									});

						}

						@Override
						public void onVerificationFailed(FirebaseException e) {
							luaThread(L).execute(new Runnable() {
								@Override
								public void run() {
									CoronaLua.newEvent( L, "firebaseAuth" );
									L.pushBoolean(true);
									L.setField(-2, "isError");
									L.pushString(e.getLocalizedMessage());
									L.setField(-2, "error");
									try {
										CoronaLua.dispatchEvent( L, listener, 1 );
									} catch ( Exception ex ) {
										ex.printStackTrace();
									}
								}
							});
						}

						@Override
						public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
							luaThread(L).execute(new Runnable() {
								@Override
								public void run() {
									// The id must be kept for signInWithPhoneNumber. It is stored before
									// the event is dispatched, so a listener that calls
									// signInWithPhoneNumber at once sees it.
									mVerificationId = verificationId;

									// instantSignIn false tells Lua to ask the user for the code and then
									// call signInWithPhoneNumber.
									CoronaLua.newEvent( L, "firebaseAuth" );
									L.pushBoolean(false);
									L.setField(-2, "instantSignIn");
									L.pushBoolean(false);
									L.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent( L, listener, 1 );
									} catch ( Exception e ) {
										e.printStackTrace();
									}
								}
							});
						}
					});

			return 0;
		}
	}

	/**
	 * Verification id handed from sendVerificationCode to signInWithPhoneNumber. It is written
	 * only in onCodeSent and stays null until a code has been sent. It is static, so the most
	 * recent code sent replaces any earlier one, for every LuaLoader instance.
	 */
	static String mVerificationId;

	/** Implements the plugin.firebaseAuth.signInWithPhoneNumber() Lua function. */
	@SuppressWarnings("unused")
	private class signInWithPhoneNumber implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signInWithPhoneNumber";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			// Precondition: sendVerificationCode must already have delivered onCodeSent, so that
			// mVerificationId holds the id that matches the SMS code passed here as argument 1.
			// The code is checked against the id stored at this moment, not the one current when
			// the code was requested.
			PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, L.toString(1));

			// get listener
			final int listener = CoronaLua.newRef(L, 2);

			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if(task.isSuccessful()) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean(false);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent( L, listener, 1 );
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							} else {
								// Unlike the other sign-in failures, this event carries no "error"
								// field. Lua only receives isError set to true.
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean(true);
								L.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent( L, listener, 1 );
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							}
						}
					});
			return 0;
		}
	}

	/**
	 * These statics carry state between signInWithGoogle and MyHandler, which has no access to a
	 * LuaLoader instance. A second signInWithGoogle call replaces googleListener and googleLua.
	 * Any completion still pending from the first call is then dispatched to the second call's
	 * listener.
	 */
	static int googleRequestCode;
	static int googleListener;
	static LuaState googleLua;

	/** Reports the outcome of a Google sign-in, from signInWithGoogle or MyHandler, to googleListener. */
	static final OnCompleteListener<AuthResult> googleSignInComplete = new OnCompleteListener<AuthResult>() {
		@Override
		public void onComplete(@NonNull Task<AuthResult> task) {
			if (task.isSuccessful()) {
				CoronaLua.newEvent(googleLua, "firebaseAuth");
				googleLua.pushBoolean(false);
				googleLua.setField(-2, "isError");
				try {
					CoronaLua.dispatchEvent(googleLua, googleListener, 0);
				} catch (Exception ignored) {
				}
			} else {
				CoronaLua.newEvent(googleLua, "firebaseAuth");
				googleLua.pushString(task.getException().getMessage());
				googleLua.setField(-2, "error");
				googleLua.pushBoolean(true);
				googleLua.setField(-2, "isError");
				try {
					CoronaLua.dispatchEvent(googleLua, googleListener, 0);
				} catch (Exception ignored) {
				}
			}
		}
	};

	/**
	 * Activity result hook for the Google sign-in intent. Only results whose requestCode equals
	 * googleRequestCode are handled, and every other result is ignored.
	 */
	public static class MyHandler implements CoronaActivity.OnActivityResultHandler {
		public MyHandler() {}
		public void onHandleActivityResult( CoronaActivity activity, int requestCode, int resultCode, Intent data )
		{
			// If we're expecting this requestCode, ...
			if ( requestCode == googleRequestCode ) {
				// Handle result from the Google Sign In API.
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				// On failure, the error text is the same fixed message for every status. testData
				// carries the actual status, success flag and account, concatenated into one
				// string.
				if (result.isSuccess()) {
					// Google Sign In was successful
					GoogleSignInAccount account = result.getSignInAccount();

					// Build the Firebase credential from the account's ID token, and sign in with it.
					AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
					FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(luaThread(googleLua), googleSignInComplete);

				} else {
					// Google Sign In failed
					luaThread(googleLua).execute(new Runnable() {
						@Override
						public void run() {
							CoronaLua.newEvent( googleLua, "firebaseAuth" );
							googleLua.pushString( "The user canceled the sign-in flow." );
							googleLua.setField( -2, "error" );
							googleLua.pushBoolean( true );
							googleLua.setField( -2, "isError" );

							//Testing
							googleLua.pushString( "status " + result.getStatus() + "Success" + result.isSuccess() + " " + result.getSignInAccount());
							googleLua.setField( -2, "testData" );

							try {
								CoronaLua.dispatchEvent( googleLua, googleListener, 0 );
							} catch ( Exception ignored ) {
							}
						}
					});
				}

			}
		}
	}

	/** Implements the plugin.firebaseAuth.signInWithGoogle() Lua function. */
	@SuppressWarnings("unused")
	private class signInWithGoogle implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signInWithGoogle";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			googleListener = CoronaLua.isListener( L, 2, "firebaseAuth" ) ? CoronaLua.newRef( L, 2 ) : CoronaLua.REFNIL;

            // Kept in a static field so the completion callback and MyHandler dispatch through the
            // same Lua state.
            googleLua = L;

            // Results of the Google sign-in screen for this code reach MyHandler.
            googleRequestCode = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(new MyHandler());

            // Argument 1 is the ID token and argument 2 the access token. Both are handed as they
            // stand to GoogleAuthProvider.getCredential.
            AuthCredential credential = GoogleAuthProvider.getCredential(L.toString(1), L.toString(2));

			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener(luaThread(L), googleSignInComplete);
			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.signInWithFacebook() Lua function. */
	@SuppressWarnings("unused")
	private class signInWithFacebook implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signInWithFacebook";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			// Argument 1 is the provider access token and argument 2 the listener.
			if ( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 2 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			AuthCredential credential = FacebookAuthProvider.getCredential(L.toString(1));

			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener( luaThread( L ), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							if ( task.isSuccessful() ) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );


			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.signInWithTwitter() Lua function. */
	@SuppressWarnings("unused")
	private class signInWithTwitter implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signInWithTwitter";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			// Arguments: 1 is the token, 2 the secret and 3 the listener.
			if ( CoronaLua.isListener( L, 3, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 3 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			AuthCredential credential = TwitterAuthProvider.getCredential(L.toString(1), L.toString(2));

			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<AuthResult>()  {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							if ( task.isSuccessful() ) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );


			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.signInWithApple() Lua function. */
	@SuppressWarnings("unused")
	private class signInWithApple implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signInWithApple";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			if ( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 2 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			// The provider id string selects which OAuth provider Firebase uses.
			OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

			// Localize the Apple authentication screen with the given locale.
			if (L.isString(1)) {
				provider.addCustomParameter("locale", L.toString(1));
			}

			// The requested scopes. The user may still decline sharing either item.
			provider.setScopes(
					new ArrayList<String>() {{
						add("email");
						add("name");
					}}
			);

			FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

			// A non-null pending result means an earlier provider flow was interrupted, for
			// example because the activity was recreated. Its outcome is only logged and never
			// reaches Lua, and a new flow starts regardless.
			Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();
			if (pendingResultTask != null) {
				// A sign-in is already pending; log its outcome.
				pendingResultTask.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
					@Override
					public void onSuccess(AuthResult authResult){
						// User is signed in.
						Log.d(TAG, "checkPending:onSuccess:" + authResult);
					}
				})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								Log.w(TAG, "checkPending:onFailure", e);
							}
						});
			} else {
				Log.d(TAG, "pending: null");
			}

			// Start the sign-in flow.
			Task<AuthResult> appleLogin = firebaseAuth.startActivityForSignInWithProvider(CoronaEnvironment.getCoronaActivity(), provider.build());
			appleLogin.addOnSuccessListener(luaThread(L), new OnSuccessListener<AuthResult>() {
				@Override
				public void onSuccess(AuthResult authResult) {
					CoronaLua.newEvent( L, "firebaseAuth" );
					L.pushBoolean( false );
					L.setField( -2, "isError" );
					try {
						CoronaLua.dispatchEvent( L, listener, 0 );
					} catch ( Exception ex ) {
						ex.printStackTrace();
					}
				}
			})
			.addOnFailureListener(luaThread(L), new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					CoronaLua.newEvent( L, "firebaseAuth" );
					L.pushString( e.getMessage() );
					L.setField( -2, "error" );
					L.pushBoolean( true );
					L.setField( -2, "isError" );
					try {
						CoronaLua.dispatchEvent( L, listener, 0 );
					} catch ( Exception ex ) {
						ex.printStackTrace();
					}
				}
			});


			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.signInWithGithub() Lua function. */
	@SuppressWarnings("unused")
	private class signInWithGithub implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signInWithGithub";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			// Argument 1 is the provider access token and argument 2 the listener.
			if ( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 2 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			AuthCredential credential = GithubAuthProvider.getCredential(L.toString(1));

			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener( luaThread( L ), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							if ( task.isSuccessful() ) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );


			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.signInWithCustomToken() Lua function. */
	@SuppressWarnings("unused")
	private class signInWithCustomToken implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signInWithCustomToken";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			// Argument 1 is the custom token and argument 2 the listener.
			if ( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 2 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			// The token is passed on unchecked. A malformed or expired token comes back as the
			// error event.
			FirebaseAuth.getInstance().signInWithCustomToken(L.toString(1))
					.addOnCompleteListener( luaThread( L ), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							if ( task.isSuccessful() ) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );

			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.signInAnonymously() Lua function. */
	@SuppressWarnings("unused")
	private class signInAnonymously implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "signInAnonymously";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			// The listener is argument 1, because this function takes no other input.
			if ( CoronaLua.isListener( L, 1, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 1 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			// Each call while signed out creates a new anonymous user. Calling it while already
			// signed in anonymously keeps the current user.
			FirebaseAuth.getInstance().signInAnonymously()
					.addOnCompleteListener( luaThread( L ), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							if ( task.isSuccessful() ) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );
			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.isAnonymous() Lua function. */
	@SuppressWarnings("unused")
	private class isAnonymous implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "isAnonymous";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			// Nil when no user is signed in, so "not anonymous" and "no user" stay distinct.
			if (FirebaseAuth.getInstance().getCurrentUser() != null) {
				L.pushBoolean( FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/** Implements the plugin.firebaseAuth.setAPNSToken() Lua function, which does nothing on Android. */
	@SuppressWarnings("unused")
	private class setAPNSToken implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "setAPNSToken";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.doesEmailExist() Lua function. */
	@SuppressWarnings("unused")
	private class doesEmailExist implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "doesEmailExist";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			// The argument order is the reverse of the other functions: the listener is argument 1
			// and the email argument 2. The listener is required, because newRef is taken without
			// checking it.
			final int listener = CoronaLua.newRef(L, 1);

			FirebaseAuth.getInstance().fetchSignInMethodsForEmail(L.toString(2))
					.addOnCompleteListener(luaThread(L), new OnCompleteListener<SignInMethodQueryResult>() {
						@Override
						public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
							if (task.isSuccessful()) {
								// The email exists when at least one sign-in method is registered for it.
								List<String> signInMethods = task.getResult().getSignInMethods();

								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean(false);
								L.setField(-2, "isError");
								// For example, a result of ["password"] gives true, while an empty
								// or null list gives false.
								L.pushBoolean(signInMethods != null && !signInMethods.isEmpty());
								L.setField(-2, "doesEmailExist");
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							} else {
								// Errors here use getLocalizedMessage(), while most other
								// functions use getMessage().
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								L.pushString(task.getException().getLocalizedMessage());
								L.setField( -2, "error" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							}
						}
					});
			return 0;
		}
	}

	/** Implements the plugin.firebaseAuth.resetPassword() Lua function. */
	@SuppressWarnings("unused")
	private class resetPassword implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "resetPassword";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(final LuaState L) {
			//Take in registry ID if one exists
			final int listener;
			// resetPassword(email, listener): the listener is argument 2.
			if ( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				listener = CoronaLua.newRef( L, 2 );
			}
			else {
				listener = CoronaLua.REFNIL;
			}

			// Uses the auth field, so init must have run first.
			auth.sendPasswordResetEmail(L.toString(1))
					.addOnCompleteListener( luaThread( L ), new OnCompleteListener<Void>() {
						@Override
						public void onComplete( @NonNull Task<Void> task ) {
							if ( task.isSuccessful() ) {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushBoolean( false );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
							else {
								CoronaLua.newEvent( L, "firebaseAuth" );
								L.pushString( task.getException().getMessage() );
								L.setField( -2, "error" );
								L.pushBoolean( true );
								L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( L, listener, 0 );
								} catch ( Exception ignored ) {
								}
							}
						}
					} );

			return 0;
		}
	}
}
