package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Stand-in for JNLua's LuaState, the Lua bridge that Corona hands to plugins. The Lua language is
 * LuaJ's: this class gives its values the stack interface of JNLua. A Java function called from Lua
 * sees its arguments at 1..n and returns its top n values.
 */
public class LuaState {
	/** Pseudo-index of the registry, the table that keeps references. */
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	/** Where the frame of the Java function being called starts on the stack. */
	private int base;

	/** Where a stack index of the current frame lies in the stack: 1 is its bottom, -1 the top. */
	private int position(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = position(index);
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	public void pushBoolean(boolean b) {
		stack.add(LuaValue.valueOf(b));
	}

	/** Rejects a null string, as JNLua does: Lua's nil is pushed with pushNil. */
	public void pushString(String s) {
		if (s == null) {
			throw new NullPointerException("null string");
		}
		stack.add(LuaValue.valueOf(s));
	}

	public void pushNil() {
		stack.add(LuaValue.NIL);
	}

	public void pushValue(int index) {
		stack.add(get(index));
	}

	public void pushJavaFunction(final JavaFunction function) {
		stack.add(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int caller = base;
				base = stack.size();
				for (int i = 1; i <= args.narg(); i++) {
					stack.add(args.arg(i));
				}
				try {
					LuaValue[] results = new LuaValue[function.invoke(LuaState.this)];
					for (int i = 0; i < results.length; i++) {
						results[i] = LuaState.this.get(i - results.length);
					}
					return LuaValue.varargsOf(results);
				} finally {
					while (stack.size() > base) {
						LuaState.this.pop();
					}
					base = caller;
				}
			}
		});
	}

	public void newTable() {
		stack.add(new LuaTable());
	}

	/** True for a string or a number, as Lua's lua_isstring. */
	public boolean isString(int index) {
		return get(index).isstring();
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	/** The string or number at index as a string, else null. */
	public String toString(int index) {
		// The number stays a number here, whereas lua_tolstring, which JNLua uses, turns it into a
		// string on the stack.
		return isString(index) ? get(index).tojstring() : null;
	}

	public void getField(int index, String key) {
		stack.add(get(index).get(key));
	}

	/** Pops the value on top of the stack into the table at index under key. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	public void rawGet(int index, int key) {
		stack.add(get(index).rawget(key));
	}

	/** Pops the value on top of the stack into the table at index; a nil gives -1, Lua's LUA_REFNIL. */
	public int ref(int index) {
		LuaTable table = get(index).checktable();
		LuaValue value = pop();
		if (value.isnil()) {
			return -1;
		}
		int ref = table.length() + 1;
		table.rawset(ref, value);
		return ref;
	}

	/** Moves the value on top of the stack to index, shifting the values above it up. */
	public void insert(int index) {
		int i = position(index);
		stack.add(i, pop());
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			pop();
		}
	}

	/** Calls the function below the nargs arguments on top of the stack, leaving nresults results. */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = pop();
		}
		// A Lua error comes out as LuaJ's LuaError, not JNLua's LuaRuntimeException.
		Varargs results = pop().invoke(LuaValue.varargsOf(args));
		// A negative nresults pushes nothing, unlike JNLua, where MULTRET (-1) pushes every
		// result.
		for (int i = 1; i <= nresults; i++) {
			stack.add(results.arg(i));
		}
	}

	/** Pushes the chunk read from the stream as a function. */
	public void load(InputStream inputStream, String chunkname) {
		stack.add(globals.load(inputStream, chunkname, "bt", globals));
	}

	/** Pushes the chunk as a function. */
	public void load(String chunk, String chunkname) {
		stack.add(globals.load(chunk, chunkname));
	}

	/** Makes a library table of the functions under their names and leaves it on the stack. */
	public void register(String moduleName, NamedJavaFunction[] namedJavaFunctions) {
		// The table is left only on the stack, not stored in package.loaded or the globals as
		// luaL_register does in JNLua.
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : namedJavaFunctions) {
			pushJavaFunction(function);
			module.set(function.getName(), pop());
		}
		stack.add(module);
	}
}
