package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for Corona's CoronaLua helpers: references to Lua listeners, and the event tables that
 * are dispatched to them.
 */
public final class CoronaLua {
	/** The reference of no listener. */
	public static final int REFNIL = -1;

	private CoronaLua() {
	}

	/** True for a function, or a table holding a function under the event's name. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean listener = L.isFunction(-1);
		L.pop(1);
		return listener;
	}

	/** Keeps the value at index and returns its reference; a nil gives REFNIL. */
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	/** Pushes the event table { name = eventName }. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/**
	 * Calls the listener kept under ref with the event on top of the stack, leaving nresults
	 * results: a function as listener(event), a table as listener[event.name](listener, event).
	 * For REFNIL it only drops the event.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) throws Exception {
		if (ref == REFNIL) {
			L.pop(1);
			return;
		}
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		if (L.isFunction(-1)) {
			L.insert(-2);
			L.call(1, nresults);
			return;
		}
		L.getField(-2, "name");
		String eventName = L.toString(-1);
		L.pop(1);
		L.getField(-1, eventName);
		L.insert(-3);
		L.insert(-2);
		L.call(2, nresults);
	}
}
