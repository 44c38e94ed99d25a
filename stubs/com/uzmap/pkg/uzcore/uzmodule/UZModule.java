package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the script engine's module base class: a module is created for a web view, and
 * the engine calls its jsmethod_&lt;name&gt;_sync methods. The stand-in keeps nothing of the view.
 */
public class UZModule {

	public UZModule(UZWebView webView) {
	}

}
