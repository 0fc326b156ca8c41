package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for Corona's CoronaRuntimeTaskDispatcher: it hands tasks from any thread to the thread
 * that runs the Lua state's runtime, which executes them in the order sent.
 */
public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = CoronaRuntime.runtimes.get(L);
	}

	public void send(final CoronaRuntimeTask task) {
		runtime.luaThread.post(new Runnable() {
			@Override
			public void run() {
				task.executeUsing(runtime);
			}
		});
	}
}
