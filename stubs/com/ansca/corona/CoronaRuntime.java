package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.InputStream;

/**
 * Stand-in for Corona's runtime: one Lua state, in which require "plugin.x" creates the plugin's
 * plugin.x.LuaLoader and calls it with the module name, as Corona does.
 */
public class CoronaRuntime {
	private final LuaState L = new LuaState();

	public CoronaRuntime() {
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
