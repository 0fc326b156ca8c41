package com.naef.jnlua;

/**
 * Stand-in for JNLua's JavaFunction: a Java function that Lua can call.
 */
public interface JavaFunction {
	/**
	 * Called when Lua calls the function, with its arguments at 1..n of the stack.
	 * @return the number of values on top of the stack that Lua receives as results.
	 */
	int invoke(LuaState luaState);
}
