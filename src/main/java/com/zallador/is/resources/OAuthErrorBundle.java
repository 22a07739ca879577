/*
 * Maps the resource server's OAuth error message keys to English texts, for lookup through Java's
 * ResourceBundle mechanism; two of the texts take arguments.
 */
package com.zallador.is.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the OAuth errors of the resource server.
 */
public class OAuthErrorBundle extends ListResourceBundle {
	/**
	 * {0} and {1} are MessageFormat-style slots, filled in order by whoever formats the text.
	 */
	private static final Object[][] contents = {
		{ "ISS.0010.8044", "Invalid access token in request" },
		{ "ISS.0010.8045", "Access token is associated with a disabled client" },
		{ "ISS.0010.8046", "Resource requested is not in scope for this token" },
		{ "ISS.0010.8050", "Unable to validate the access token with remote server alias {0}: {1}" },
		{ "ISS.0010.8071", "Token introspection request failed with HTTP status {0} {1}" },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
