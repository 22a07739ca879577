/*
 * Runs a service on another server of this program by posting the caller's pipeline, minus its
 * $-prefixed keys, as JSON to that server's /invoke/<service> URL. Connection details come from
 * config/remote.cnf under the server home, which is read on every call. The request goes through
 * pub.client:http, and a 200 answer is decoded into the caller's pipeline. Any other status
 * becomes a ServiceException carrying the start of the answer.
 */
package pub;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.zallador.util.IDataMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Service folder pub.remote.
 */
public class remote {
	/**
	 * pub.remote:invoke - runs a service on another server of this program through its invoke
	 * directive. In: $alias (a remote server alias of &lt;home&gt;/config/remote.cnf:
	 * &lt;alias&gt;.host, .port, .user, .password, .ssl=true for https), $service, and the input of
	 * the service (every key not starting with '$'). Out: the output of the service, put into the
	 * pipeline.
	 */
	public static void invoke(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String alias = IDataUtil.getString(c, "$alias");
		String service = IDataUtil.getString(c, "$service");
		IData input = IDataFactory.create();
		IDataCursor in = input.getCursor();
		// Every key not starting with '$' is copied, so $alias, $service and any other control key
		// stay local.
		for (boolean ok = c.first(); ok; ok = c.next()) {
			if (!c.getKey().startsWith("$")) {
				IDataUtil.put(in, c.getKey(), c.getValue());
			}
		}
		in.destroy();
		try {
			// The check runs after copying so that the finally block below destroys the cursor on
			// this path too.
			if (alias == null || service == null) {
				throw new ServiceException("pub.remote:invoke: $alias and $service are required");
			}
			Properties aliases = new Properties();
			File f = new File(Config.getProperty(".", "watt.server.home"), "config/remote.cnf");
			// A missing remote.cnf leaves aliases empty, so the call then fails as an undefined
			// alias.
			if (f.isFile()) {
				try (InputStream fin = new FileInputStream(f)) {
					aliases.load(fin);
				}
			}
			String host = aliases.getProperty(alias + ".host");
			if (host == null) {
				throw new ServiceException("remote server alias " + alias + " is not defined");
			}
			// Only ssl=true, in any case, selects https; any other value or none gives http.
			String scheme = "true".equalsIgnoreCase(aliases.getProperty(alias + ".ssl")) ? "https" : "http";
			String user = aliases.getProperty(alias + ".user");
			IData request = IDataFactory.create(new Object[][] {
				{ "url", scheme + "://" + host.trim() + ":" + aliases.getProperty(alias + ".port", "5555").trim()
						+ "/invoke/" + service },
				{ "method", "post" },
				{ "auth", user == null ? null : IDataFactory.create(new Object[][] {
					{ "type", "Basic" }, { "user", user.trim() }, { "pass", aliases.getProperty(alias + ".password", "") } }) },
				{ "headers", IDataFactory.create(new Object[][] {
					{ "Content-Type", "application/json" }, { "Accept", "application/json" } }) },
				{ "data", IDataFactory.create(new Object[][] {
					{ "bytes", new ContentHandler(ContentHandler.JSON, true).encode(input) } }) }
			});
			// client.http writes header and body into request itself, so the response is read back
			// from the same IData.
			client.http(request);
			IDataMap response = new IDataMap(request);
			String status = (String) response.getNested(new Object[] { "header", "status" });
			byte[] body = (byte[]) response.getNested(new Object[] { "body", "bytes" });
			// Anything other than 200 fails, including redirects, which client.http does not
			// follow. The message keeps at most the first 500 characters of the answer.
			if (!"200".equals(status)) {
				String text = new String(body, StandardCharsets.UTF_8);
				throw new ServiceException("remote server " + alias + " answered " + status + " "
						+ response.getNested(new Object[] { "header", "statusMessage" }) + (text.isEmpty() ? "" : ": "
						+ text.substring(0, Math.min(text.length(), 500))));
			}
			// Decodes the JSON answer into the caller's pipeline.
			new ContentHandler(ContentHandler.JSON, true).getInputValues(body, pipeline);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
