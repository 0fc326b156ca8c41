package com.naef.jnlua;

/**
 * Stand-in for JNLua's NamedJavaFunction: a Java function with the name it takes in a Lua library.
 */
public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
