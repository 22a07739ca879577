package com.wm.app.b2b.server.quiesce.framework;

import com.wm.util.Config;

/**
 * Tells whether the server runs in quiesce mode (setting watt.server.quiesce.mode=true), in
 * which connections are not started.
 */
public class QuiesceModeManager {

	private static final QuiesceModeManager _instance = new QuiesceModeManager();

	public static QuiesceModeManager getInstance() {
		return _instance;
	}

	public boolean isQuiesceMode() {
		return Boolean.parseBoolean(Config.getProperty("false", "watt.server.quiesce.mode"));
	}
}
