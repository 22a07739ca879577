package com.wm.app.b2b.server;

import java.util.Locale;

import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import com.wm.security.ClientSecurityCredentials;
import com.zallador.is.oauth.OAuthRuntimeData;

/**
 * What a thread runs under: user, session, locale, current service, protocol info, client
 * credentials and OAuth data. A ServerThread carries its own; any other thread gets one per thread.
 */
public class InvokeState {
	private static final ThreadLocal<InvokeState> threadStates = ThreadLocal.withInitial(InvokeState::new);

	private User user;
	private Session session;
	private Locale locale;
	private NSService service;
	private Object protocolInfoIf;
	private boolean fromTrigger;
	private ClientSecurityCredentials clientSecurityCredentials;
	private IData oauthError;
	private OAuthRuntimeData oauthRuntimeData;

	public InvokeState() {
	}

	/** The state of the current thread; never null. */
	public static InvokeState getCurrentState() {
		Thread t = Thread.currentThread();
		if (t instanceof ServerThread) {
			ServerThread st = (ServerThread) t;
			if (st.getInvokeState() == null) {
				st.setInvokeState(new InvokeState());
			}
			return st.getInvokeState();
		}
		return threadStates.get();
	}

	/** Makes the state the current one of this thread. */
	public static void setCurrentState(InvokeState state) {
		Thread t = Thread.currentThread();
		if (t instanceof ServerThread) {
			((ServerThread) t).setInvokeState(state);
		} else if (state == null) {
			threadStates.remove();
		} else {
			threadStates.set(state);
		}
	}

	public static User getCurrentUser() {
		return getCurrentState().user;
	}

	public static void setCurrentUser(User user) {
		getCurrentState().user = user;
	}

	public static Session getCurrentSession() {
		return getCurrentState().session;
	}

	public static NSService getCurrentService() {
		return getCurrentState().service;
	}

	public static Locale getCurrentLocale() {
		Locale l = getCurrentState().locale;
		return l == null ? Locale.getDefault() : l;
	}

	/**
	 * Sets the client credentials (keystore and key alias) that outbound calls of the current
	 * thread use; the second argument is not used.
	 */
	public static void setKACtoInvokeState(ClientSecurityCredentials creds, Object unused) {
		getCurrentState().clientSecurityCredentials = creds;
	}

	public ClientSecurityCredentials getClientSecurityCredentials() {
		return clientSecurityCredentials;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public NSService getService() {
		return service;
	}

	public void setService(NSService service) {
		this.service = service;
	}

	public Object getProtocolInfoIf() {
		return protocolInfoIf;
	}

	public void setProtocolInfoIf(Object protocolInfoIf) {
		this.protocolInfoIf = protocolInfoIf;
	}

	public void setFromTrigger(boolean fromTrigger) {
		this.fromTrigger = fromTrigger;
	}

	public IData getOAuthError() {
		return oauthError;
	}

	public void setOAuthError(IData oauthError) {
		this.oauthError = oauthError;
	}

	public OAuthRuntimeData getOAuthRuntimeData() {
		return oauthRuntimeData;
	}

	public void setOAuthRuntimeData(OAuthRuntimeData data) {
		this.oauthRuntimeData = data;
	}
}
