package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.wm.util.Config;

/**
 * The security audit log: one line per event in &lt;home&gt;/logs/security.log, written while
 * watt.server.audit.security.enabled is true.
 */
public class AuditLogManager {
	private static final String ENABLED_PROPERTY = "watt.server.audit.security.enabled";

	public static boolean isSecurityLogEnabled() {
		return Config.getBooleanProperty(false, ENABLED_PROPERTY);
	}

	/**
	 * @param eventType e.g. AUTHENTICATION, CONFIGURATION
	 * @param msg the message
	 * @param result SUCCESS or FAILURE
	 */
	public static void securityLog(String eventType, String msg, String result) {
		if (!isSecurityLogEnabled()) {
			return;
		}
		User user = InvokeState.getCurrentUser();
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + eventType + " "
				+ result + " " + (user == null ? "-" : user.getName()) + " " + msg + System.lineSeparator();
		File file = new File(Config.getProperty(".", "watt.server.home"), "logs/security.log");
		synchronized (AuditLogManager.class) {
			file.getParentFile().mkdirs();
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
				w.write(line);
			} catch (IOException e) {
				Server.logError(e);
			}
		}
	}

	/** A message given by id and its arguments; the line holds the id followed by the arguments. */
	public static void securityLog(String eventType, String msgId, String result, Object[] args) {
		StringBuilder msg = new StringBuilder(msgId);
		if (args != null) {
			for (Object a : args) {
				msg.append(' ').append(a);
			}
		}
		securityLog(eventType, msg.toString(), result);
	}
}
