package com.uzmap.pkg.uzcore.uzmodule;

/**
 * Stand-in for the script engine's result of a synchronous call: the value handed back to script.
 */
public class ModuleResult {

	private final Object mValue;

	public ModuleResult(Object value) {
		mValue = value;
	}

	public Object getValue() {
		return mValue;
	}

}
