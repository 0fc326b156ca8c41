package com.ansca.corona;

/**
 * Stand-in for Corona's CoronaRuntimeTask: work that a CoronaRuntimeTaskDispatcher runs on the
 * runtime's Lua thread.
 */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
