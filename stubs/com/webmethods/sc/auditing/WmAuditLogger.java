/* Stand-in for the auditing component's logger. */
package com.webmethods.sc.auditing;

import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.webmethods.sc.auditing.api.logger.IWmAuditLoggerAdmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A logger: its own configuration and admin; writes to its destination, failed records to its failed file. */
public class WmAuditLogger implements IWmAuditLogger, IWmAuditLoggerAdmin, IWmLoggerConfig {

	private final WmAuditingAdministrator admin;
	private final String destination;
	private final File failedFile;
	private final ThreadLocal<UUID[]> contexts = new ThreadLocal<UUID[]>();

	WmAuditLogger(WmAuditingAdministrator admin, String destination, File failedFile) {
		this.admin = admin;
		this.destination = destination;
		this.failedFile = failedFile;
	}

	public IWmLoggerConfig getConfiguration() {
		return this;
	}

	public String getDestination() {
		return destination;
	}

	public void setContextStack(UUID[] ctx) {
		contexts.set(ctx == null ? new UUID[0] : ctx.clone());
	}

	public void logRecord(IWmAuditRecord record) throws WmAuditException {
		logRecord(new IWmAuditRecord[] {record});
	}

	public void logRecord(IWmAuditRecord[] records) throws WmAuditException {
		WmAuditDestination d = admin.getDestination(destination);
		if (d == null)
			throw new WmAuditException("Unknown audit destination " + destination, null, 0);
		d.write(records, ctx());
	}

	public boolean failRecord(IWmAuditRecord record) {
		return failRecord(new IWmAuditRecord[] {record});
	}

	public synchronized boolean failRecord(IWmAuditRecord[] records) {
		if (failedFile == null)
			return false;
		failedFile.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(failedFile, true), StandardCharsets.UTF_8)) {
			for (IWmAuditRecord r : records)
				w.write("FAILED\t" + WmAuditDestination.line(r, ctx()) + "\n");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private UUID[] ctx() {
		UUID[] c = contexts.get();
		return c == null ? new UUID[0] : c;
	}
}
