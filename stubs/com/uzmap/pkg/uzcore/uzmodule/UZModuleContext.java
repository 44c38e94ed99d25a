package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the script engine's call context: the JSON object of parameters a script call
 * passes, read with org.json's opt methods.
 */
public class UZModuleContext extends JSONObject {

	public UZModuleContext(String json) {
		super(json);
	}

}
