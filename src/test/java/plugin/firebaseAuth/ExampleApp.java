/*
 * Boots the example Corona app under Robolectric and runs its Lua entry script. start() gives each
 * run fresh Firebase state, an activity that CoronaEnvironment then hands out, and a new runtime.
 * The test loads the script from the activity's assets, or from the file path in the property lua,
 * and idle() lets the listeners of the script's calls run before the test ends. LuaLoaderTest
 * reuses start() and idle() for each of its tests.
 */
package plugin.firebaseAuth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Starts the example app as Corona would on a device, and runs its main.lua, or the Lua file
 * that the property lua names: mvn -q test -Dtest=ExampleApp [-Dlua=file.lua].
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	/** A new app: its Corona activity, and a runtime in which require loads the plugin. */
	static CoronaRuntime start() {
		// Without this, FirebaseApp instances left by an earlier test would remain, so init could
		// not create the default app anew.
		FirebaseApp.clearInstancesForTest();
		// This must come before the runtime and the script run, because the activity's onCreate is
		// what makes CoronaEnvironment return it.
		Robolectric.buildActivity(CoronaActivity.class).setup();
		return new CoronaRuntime();
	}

	/** Lets the main looper run until no event is left, so that the listeners are called. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws IOException {
		CoronaRuntime runtime = start();
		String file = System.getProperty("lua");
		if (file == null) {
			runtime.run(CoronaEnvironment.getCoronaActivity().getAssets().open("main.lua"), "main.lua");
		} else {
			runtime.run(new FileInputStream(file), file);
		}
		idle();
	}
}
