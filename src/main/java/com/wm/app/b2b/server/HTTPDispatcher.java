/*
 * Serves HTTP on one port through the JDK HttpServer and a fixed pool of ServerThreads, sending
 * every path to handle. For each request, handle builds a ProtocolState, installs a fresh
 * InvokeState, resolves the user through authenticate and opens a session for the request. It then
 * dispatches on the first path segment to invoke or rad. Its finally block deletes the session,
 * copies the ProtocolState's headers and buffered body onto the exchange through send, and clears
 * the thread's state. Errors at any stage become a JSON body {"error": message} through error.
 */
package com.wm.app.b2b.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.login.LoginException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.zallador.is.oauth.ResourceServer;

/**
 * The HTTP listener. The first path segment is the directive: invoke/&lt;service&gt; runs a service
 * (query string, form or JSON body in, JSON out); rad/... goes to the RADHandler. Each request runs
 * on a ServerThread under a fresh InvokeState as the user its Authorization header names (Basic
 * user and password, or a Bearer token checked by the ResourceServer); no header runs as Default.
 */
public class HTTPDispatcher {
	/**
	 * One JSON coder is shared by all requests; it holds only final fields, and the new-coder flag
	 * plays no part in JSON output.
	 */
	private static final ContentHandler CODER = new ContentHandler(ContentHandler.JSON, true);
	/** A request's session ends with the request; this bounds one left behind. */
	private static final long SESSION_TIMEOUT = 30 * 60 * 1000L;

	private final HttpServer server;
	private final ExecutorService pool;

	HTTPDispatcher(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		// The pool size comes from watt.server.threadPool, 20 by default. Because its threads are
		// ServerThreads, InvokeState keeps each request's state on the thread itself.
		pool = Executors.newFixedThreadPool(Config.getPositiveIntProperty(20, "watt.server.threadPool"),
				r -> new ServerThread(r));
		server.setExecutor(pool);
		// The root context receives every path, and handle does all routing.
		server.createContext("/", this::handle);
	}

	/** Starts answering on the port the constructor took. */
	void start() {
		server.start();
	}

	int getPort() {
		// Returns the bound port, which differs from the one given when the constructor was passed
		// 0.
		return server.getAddress().getPort();
	}

	void stop() {
		// Waits at most one second for open exchanges, then lets the pool finish queued tasks
		// without taking new ones.
		server.stop(1);
		pool.shutdown();
	}

	private void handle(HttpExchange exchange) throws IOException {
		ProtocolState state = new ProtocolState(exchange);
		InvokeState invokeState = new InvokeState();
		// The state is installed before authentication because a failing Bearer check reads its
		// OAuth error from the current InvokeState.
		InvokeState.setCurrentState(invokeState);
		invokeState.setProtocolInfoIf(state);
		// A null locale, from a missing or wildcard header, makes InvokeState fall back to the JVM
		// default.
		invokeState.setLocale(requestLocale(state.getRequestFieldValue("Accept-Language")));
		Session session = null;
		try {
			String path = state.getReqUrl();
			int slash = path.indexOf('/');
			// The path has no leading slash. invoke/pub.math/addInts gives directive invoke and
			// service pub.math:addInts, while a bare invoke gets no service name and ends as an
			// unknown directive.
			String directive = slash < 0 ? path : path.substring(0, slash);
			String serviceName = "invoke".equals(directive) && slash >= 0 ? serviceName(path.substring(slash + 1)) : null;
			// For invoke requests the OAuth check is asked about the service name; for other
			// requests it is asked about the slash-prefixed path.
			User user = authenticate(state, serviceName != null ? serviceName : "/" + path);
			// A null user means authenticate has already written the 401 or OAuth error, which the
			// finally block sends.
			if (user != null) {
				invokeState.setUser(user);
				// Each authenticated request gets its own session, labelled with the client
				// address and deleted again in finally.
				session = SessionManager.create().createContext(SESSION_TIMEOUT, "HTTP " + exchange.getRemoteAddress());
				session.setUser(user);
				invokeState.setSession(session);
				if (serviceName != null) {
					invoke(state, serviceName);
				} else if ("rad".equals(directive)) {
					rad(state);
				} else {
					error(state, 404, "Unknown directive: " + directive);
				}
			}
		} catch (JsonProcessingException e) {
			// A malformed JSON body lands here. The reset discards any partly written body so that
			// the 400 JSON is the only body.
			state.getResponse().reset();
			error(state, 400, "The body is not JSON: " + e.getOriginalMessage());
		} catch (Exception e) {
			// Any other failure is logged and answered with 500 and the server's error text, also
			// after discarding any partial body.
			Server.logError(e);
			state.getResponse().reset();
			error(state, 500, Server.getErrorText(e));
		} finally {
			if (session != null) {
				SessionManager.create().deleteContext(session.getSessionID());
			}
			// Sending in finally gives every request a response. Clearing the state afterwards
			// keeps the pooled thread from carrying this user into its next request.
			send(exchange, state);
			InvokeState.setCurrentState(null);
		}
	}

	/** The request's user; null after writing a 401 (or the OAuth error) to the response. */
	private User authenticate(ProtocolState state, String requestedResource) {
		String auth = state.getRequestFieldValue("Authorization");
		if (auth == null) {
			// A request without an Authorization header runs as Default, built on the spot when
			// the user store has no such user.
			User user = UserManager.getUser("Default");
			return user == null ? new User("Default") : user;
		}
		int sp = auth.indexOf(' ');
		// The scheme is the text before the first space and is compared case-insensitively; a
		// header with no space has empty credentials.
		String scheme = sp < 0 ? auth : auth.substring(0, sp);
		String credentials = sp < 0 ? "" : auth.substring(sp + 1).trim();
		if ("Basic".equalsIgnoreCase(scheme)) {
			try {
				String s = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
				int colon = s.indexOf(':');
				// Decoded text without a colon, a wrong password and invalid Base64 all fall
				// through to the same 401 with a Basic challenge.
				User user = colon < 0 ? null : UserManager.authenticate(s.substring(0, colon), s.substring(colon + 1));
				if (user != null) {
					return user;
				}
			} catch (IllegalArgumentException e) {
				// not Base64: refused below
			}
			unauthorized(state, "Basic realm=\"" + Config.getHttpSecurityRealm() + "\"", "Invalid user name or password");
			return null;
		}
		if ("Bearer".equalsIgnoreCase(scheme)) {
			try {
				// A returned owner becomes the request's user, created on the spot when the user
				// store does not know it; a null owner or a LoginException refuses the request.
				String owner = ResourceServer.handleToken(credentials, requestedResource);
				if (owner != null) {
					User user = UserManager.getUser(owner);
					return user == null ? new User(owner) : user;
				}
				unauthorized(state, "Bearer realm=\"" + Config.getHttpSecurityRealm() + "\", error=\"invalid_token\"",
						"The access token does not grant access to " + requestedResource);
			} catch (LoginException e) {
				// When the LoginException has left an OAuth error in the current InvokeState,
				// ResourceServer writes that error to the response instead of the plain 401.
				IData oauthError = InvokeState.getCurrentState().getOAuthError();
				if (oauthError != null) {
					ResourceServer.getInstance().setOAuthError(state.getResponseHeader(), state.getResponse(),
							oauthError, false);
				} else {
					unauthorized(state, "Bearer realm=\"" + Config.getHttpSecurityRealm() + "\", error=\"invalid_token\"",
							e.getMessage());
				}
			}
			return null;
		}
		// Any other scheme is refused with a Basic challenge.
		unauthorized(state, "Basic realm=\"" + Config.getHttpSecurityRealm() + "\"", "Unsupported authorization " + scheme);
		return null;
	}

	private void unauthorized(ProtocolState state, String challenge, String message) {
		// error sets the status and the JSON body, and the challenge header is then added to the
		// same response.
		error(state, 401, message);
		state.getResponseHeader().setField("WWW-Authenticate", challenge);
	}

	/** "folder.sub:svc", also written "folder.sub/svc". */
	private static String serviceName(String rawPath) {
		// Plus signs are escaped first so that URLDecoder keeps them instead of turning them into
		// spaces.
		String name = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
		// For a name without a colon, the last slash becomes the colon and earlier slashes become
		// dots, so a/b/svc gives a.b:svc. A name whose only slash is its first character is left
		// as it is.
		if (name.indexOf(':') < 0 && name.lastIndexOf('/') > 0) {
			int i = name.lastIndexOf('/');
			name = name.substring(0, i).replace('/', '.') + ":" + name.substring(i + 1);
		}
		return name;
	}

	private void invoke(ProtocolState state, String serviceName) throws IOException {
		NSName name = NSName.create(serviceName);
		IData input = IDataFactory.create();
		IDataCursor c = input.getCursor();
		// Query parameters are added first, then fields from the body: JSON for any content type
		// containing json, name=value pairs for form bodies. Bodies of any other type are ignored.
		RESTHandlerV2.addQueryParameters(c, state.getUrlQuery());
		String type = state.getContentType() == null ? "" : state.getContentType().toLowerCase(Locale.ROOT);
		byte[] body = state.getRequestBody();
		if (body.length > 0 && type.contains("json")) {
			CODER.getInputValues(body, input);
		} else if (body.length > 0 && type.startsWith("application/x-www-form-urlencoded")) {
			RESTHandlerV2.addQueryParameters(c, new String(body, StandardCharsets.UTF_8));
		}
		c.destroy();
		IData output;
		try {
			// An unknown service answers 404 and a failing one 500 with its message; other
			// exceptions reach handle's 500.
			output = Service.doInvoke(name, input);
		} catch (UnknownServiceException e) {
			error(state, 404, e.getMessage());
			return;
		} catch (ServiceException e) {
			Server.logError(e);
			error(state, 500, e.getMessage());
			return;
		}
		BaseService svc = Namespace.getService(name);
		// When the service declares output fields, only those present in the output are returned;
		// otherwise the whole output pipeline is sent.
		if (svc != null && svc.getOutputFields() != null) {
			IData sig = IDataFactory.create();
			IDataCursor from = output.getCursor();
			IDataCursor to = sig.getCursor();
			for (String f : svc.getOutputFields()) {
				if (from.first(f)) {
					IDataUtil.put(to, f, from.getValue());
				}
			}
			from.destroy();
			to.destroy();
			output = sig;
		}
		json(state, 200, output);
	}

	private void rad(ProtocolState state) throws IOException {
		try {
			new RADHandler().process(state);
		} catch (AccessException e) {
			// Refused RAD access answers 403 without detail.
			error(state, 403, "Access denied");
		}
	}

	private static void json(ProtocolState state, int code, IData value) throws IOException {
		// The status, reason phrase and content type are set before the encoded body is appended.
		state.getResponseHeader().setResponse(code, HTTPServerUtil.getRecomendedReason(String.valueOf(code)));
		state.getResponseHeader().setField("Content-Type", CODER.getContentType());
		state.getResponse().write(CODER.encode(value));
	}

	private static void error(ProtocolState state, int code, String message) {
		try {
			// The body is {"error": message}; if encoding fails, only the status is set.
			json(state, code, IDataFactory.create(new Object[][] {{ "error", message }}));
		} catch (IOException e) {
			state.getResponseHeader().setResponse(code, HTTPServerUtil.getRecomendedReason(String.valueOf(code)));
		}
	}

	private static Locale requestLocale(String acceptLanguage) {
		try {
			if (acceptLanguage != null) {
				List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(acceptLanguage);
				// Only the first range counts. Java sorts the parsed ranges by weight, so
				// de-CH,de;q=0.8 gives de-CH, while a leading * or an unreadable header gives
				// null.
				if (!ranges.isEmpty() && !"*".equals(ranges.get(0).getRange())) {
					return Locale.forLanguageTag(ranges.get(0).getRange());
				}
			}
		} catch (IllegalArgumentException e) {
			// unreadable header: the default locale
		}
		return null;
	}

	private static void send(HttpExchange exchange, ProtocolState state) throws IOException {
		try {
			HttpHeader header = state.getResponseHeader();
			for (Map.Entry<String, List<String>> f : header.getFields().entrySet()) {
				for (String v : f.getValue()) {
					exchange.getResponseHeaders().add(f.getKey(), v);
				}
			}
			if (state.isCookieCleared()) {
				// When the request has cleared the cookie, an empty ssnid cookie that has already
				// expired is sent.
				exchange.getResponseHeaders().add("Set-Cookie", "ssnid=; Path=/; Max-Age=0");
			}
			byte[] body = state.getResponse().getBytes();
			// A length of -1 tells HttpExchange there is no body, so HEAD requests and empty
			// bodies send none.
			boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(header.getStatusCode(), noBody ? -1 : body.length);
			if (!noBody) {
				exchange.getResponseBody().write(body);
			}
		} finally {
			// Closing in finally releases the exchange even when writing the headers or body
			// fails.
			exchange.close();
		}
	}
}
