/*
 * Drives one module from standard input until the input ends, so printer and job state left by one
 * line carries into the next. An unknown name or a failing call throws out of main and stops the
 * run.
 */
package com.syrovia.lpapimodule.example;

import com.syrovia.lpapimodule.LPAPIModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Does the script engine's part: creates the module for a web view and turns each line of standard
 * input, "name {json}", into a call of jsmethod_&lt;name&gt;_sync, printing "name: result".
 */
public class ScriptHost {

	public static void main(String[] args) throws Exception {
		LPAPIModule module = new LPAPIModule(new UZWebView());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] call = line.split("\\s+", 2);
			// A bare name such as "commitJob" gets an empty parameter object.
			UZModuleContext moduleContext = new UZModuleContext(call.length > 1 ? call[1] : "{}");
			Object result = LPAPIModule.class.getMethod("jsmethod_" + call[0] + "_sync", UZModuleContext.class)
					.invoke(module, moduleContext);
			// A null result, as a void method gives, prints only the name and the colon.
			System.out.println(call[0] + ":"
					+ (result == null ? "" : " " + JSONObject.valueToString(((ModuleResult) result).getValue())));
		}
	}

}
