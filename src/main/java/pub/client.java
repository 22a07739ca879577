/*
 * Sends one HTTP or HTTPS request built from pipeline inputs and writes the response status,
 * status message and body back into the same pipeline. For HTTPS, sslContext builds a TLS context
 * from two optional sources: the client key store named by the current invoke state's credentials
 * and a trust store named by the caller. password and load supply store passwords and read key
 * store files relative to the server home. Every failure reaches the caller as a ServiceException.
 */
package pub;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cm.admin.SecureConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.zallador.util.IDataMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Service folder pub.client.
 */
public class client {
	/**
	 * pub.client:http - sends one HTTP request.
	 * In: url, method (get, post, put, delete, ...; default get), headers (IData), auth (IData type
	 * "Basic", user, pass), data (IData bytes: the request body), loadAs (bytes or stream,
	 * default bytes), trustStore (keystore alias of the trusted certificates for https).
	 * On https the client certificate of the keystore alias in the invoke state's
	 * ClientSecurityCredentials is presented.
	 * Out: header (IData status, statusMessage) and body
	 * (IData bytes or stream).
	 */
	public static void http(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String url = IDataUtil.getString(c, "url");
		String method = IDataUtil.getString(c, "method");
		IData headers = IDataUtil.getIData(c, "headers");
		IData auth = IDataUtil.getIData(c, "auth");
		IData data = IDataUtil.getIData(c, "data");
		String loadAs = IDataUtil.getString(c, "loadAs");
		String trustStore = IDataUtil.getString(c, "trustStore");
		// The cursor is destroyed here because this throw comes before the try whose finally
		// normally does it.
		if (url == null) {
			c.destroy();
			throw new ServiceException("pub.client:http: input url is missing");
		}
		try {
			// A non-HTTP URL such as file: fails this cast, and the exception comes back wrapped
			// in a ServiceException.
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory(sslContext(trustStore).getSocketFactory());
			}
			// Upper-casing lets callers pass "post". A verb HttpURLConnection does not know raises
			// ProtocolException, which is wrapped below.
			con.setRequestMethod(method == null ? "GET" : method.toUpperCase());
			// Redirects are not followed, so a 3xx comes back as the status rather than the
			// target's answer.
			con.setInstanceFollowRedirects(false);
			if (headers != null) {
				IDataCursor h = headers.getCursor();
				while (h.next()) {
					// Values go through String.valueOf, so a null header value is sent as the text
					// "null".
					con.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
				}
				h.destroy();
			}
			if (auth != null) {
				IDataCursor a = auth.getCursor();
				String type = IDataUtil.getString(a, "type");
				String user = IDataUtil.getString(a, "user");
				String pass = IDataUtil.getString(a, "pass");
				a.destroy();
				// Only Basic, or no type, is honoured; other types add no header. A null password
				// becomes empty, so user u is sent as the encoding of "u:".
				if (user != null && (type == null || "Basic".equalsIgnoreCase(type))) {
					con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
							(user + ":" + (pass == null ? "" : pass)).getBytes(StandardCharsets.UTF_8)));
				}
			}
			// A body is sent only when data/bytes holds a byte[]; a string or stream there is
			// ignored and no body is written.
			Object body = data == null ? null : new IDataMap(data).get("bytes");
			if (body instanceof byte[]) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write((byte[]) body);
				}
			}
			// Reading the response code sends the request and waits for the answer.
			int status = con.getResponseCode();
			// Error responses are read from the error stream, which may be null; answer then stays
			// an empty array rather than null.
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			byte[] answer = new byte[0];
			if (in != null) {
				try (InputStream i = in) {
					answer = i.readAllBytes();
				}
			}
			// The message is read before disconnect, which releases the connection.
			String statusMessage = con.getResponseMessage();
			con.disconnect();
			// Status is stored as text, "200" rather than 200, and callers such as
			// pub.remote:invoke compare it as a string.
			IDataUtil.put(c, "header", IDataFactory.create(new Object[][] {
				{ "status", String.valueOf(status) },
				{ "statusMessage", statusMessage }
			}));
			// The whole answer is already in memory, so "stream" only wraps those bytes.
			IDataUtil.put(c, "body", IDataFactory.create(new Object[][] {
				"stream".equalsIgnoreCase(loadAs) ? new Object[] { "stream", new ByteArrayInputStream(answer) }
						: new Object[] { "bytes", answer }
			}));
		} catch (ServiceException e) {
			// ServiceExceptions pass through unwrapped so their messages stay as written.
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/**
	 * Key managers come only from the invoke state's client credentials, and trust managers only
	 * from the named trust store. A null manager array makes SSLContext.init fall back to the JSSE
	 * defaults.
	 */
	private static SSLContext sslContext(String trustStoreAlias) throws Exception {
		KeyManagerFactory kmf = null;
		TrustManagerFactory tmf = null;
		ClientSecurityCredentials creds = InvokeState.getCurrentState().getClientSecurityCredentials();
		if (creds != null && creds.getKeyStoreAlias() != null) {
			char[] pwd = password(creds.getKeyStoreAlias());
			KeyStore ks = load(ISKeyStoreManager.getInstance().getKeyStoreAsIData(creds.getKeyStoreAlias()), pwd);
			// With a key alias set, the entry is copied alone into a fresh in-memory PKCS12 store.
			// The store password also unlocks the entry, here and in kmf.init.
			if (creds.getKeyAlias() != null) {
				// present only the key of the alias
				KeyStore.PasswordProtection prot = new KeyStore.PasswordProtection(pwd);
				KeyStore.Entry entry = ks.getEntry(creds.getKeyAlias(), prot);
				if (entry == null) {
					throw new ServiceException("key alias " + creds.getKeyAlias() + " not found in keystore "
							+ creds.getKeyStoreAlias());
				}
				ks = KeyStore.getInstance("PKCS12");
				// An empty load is required before a new KeyStore accepts setEntry.
				ks.load(null, null);
				ks.setEntry(creds.getKeyAlias(), entry, prot);
			}
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pwd);
		}
		// An empty alias is treated the same as no trust store.
		if (trustStoreAlias != null && !trustStoreAlias.isEmpty()) {
			KeyStore ts = load(ISKeyStoreManager.getInstance().getTrustStoreAsIData(trustStoreAlias),
					password(trustStoreAlias));
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
		return ctx;
	}

	private static char[] password(String storeAlias) {
		String pwd = SecureConnectionAlias.getStorePassword(storeAlias);
		// A store with no configured password is opened with an empty one.
		return pwd == null ? new char[0] : pwd.toCharArray();
	}

	private static KeyStore load(IData storeData, char[] pwd) throws Exception {
		IDataCursor c = storeData.getCursor();
		String location = IDataUtil.getString(c, "keyStoreLocation");
		String type = IDataUtil.getString(c, "keyStoreType");
		c.destroy();
		// The type defaults to JKS when the store data names none.
		KeyStore ks = KeyStore.getInstance(type == null ? "JKS" : type);
		File f = new File(location);
		// A relative location is resolved against watt.server.home, or against the working
		// directory when that property is unset.
		if (!f.isAbsolute()) {
			f = new File(Config.getProperty(".", "watt.server.home"), location);
		}
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, pwd);
		}
		return ks;
	}
}
