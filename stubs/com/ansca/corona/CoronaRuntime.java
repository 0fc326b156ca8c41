package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Corona's runtime: one Lua state, in which require "plugin.x" creates the plugin's
 * plugin.x.LuaLoader and calls it with the module name, as Corona does. Its Lua runs on the thread
 * that made it.
 */
public class CoronaRuntime {
	/** The runtime of each Lua state, for the task dispatchers made from a Lua state. */
	static final Map<LuaState, CoronaRuntime> runtimes = new WeakHashMap<LuaState, CoronaRuntime>();

	private final LuaState L = new LuaState();
	/** Runs the dispatched tasks on the Lua thread. */
	final Handler luaThread = new Handler(Looper.myLooper());

	public CoronaRuntime() {
		runtimes.put(L, this);
		L.load("table.insert(package.searchers, 1, ...)", "=plugins");
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String className = L.toString(1) + ".LuaLoader";
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(className).getConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					L.pushString("\n\tno plugin class '" + className + "'");
				}
				return 1;
			}
		});
		L.call(1, 0);
	}

	public LuaState getLuaState() {
		return L;
	}

	/** Runs a Lua script, as the runtime runs main.lua, then tells the runtime listeners it has started. */
	public void run(InputStream script, String name) {
		L.load(script, "@" + name);
		L.call(0, 0);
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onStarted(this);
		}
	}
}
