package com.zallador.is.oauth;

import javax.security.auth.login.LoginException;

/**
 * A token check that failed for a reason other than the token itself (such as an unreachable
 * remote server).
 */
public class OAuthLoginException extends LoginException {
	private static final long serialVersionUID = 1L;

	public OAuthLoginException(String msg) {
		super(msg);
	}
}
