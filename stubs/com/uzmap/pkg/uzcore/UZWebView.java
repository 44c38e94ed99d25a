package com.uzmap.pkg.uzcore;

/**
 * Stand-in for the script engine's web view, which can't be had here. The module only hands it to
 * {@link com.uzmap.pkg.uzcore.uzmodule.UZModule}, so it holds nothing.
 */
public class UZWebView {
}
