/* Stand-in for the auditing component's logger interface. */
package com.webmethods.sc.auditing.api.logger;

import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.WmAuditException;

import java.util.UUID;

/** Writes records, with their message ids and the context ids set for the calling thread, to its destination. */
public interface IWmAuditLogger {
	/** The context ids (root first) written with this thread's next records. */
	void setContextStack(UUID[] contexts);

	void logRecord(IWmAuditRecord record) throws WmAuditException;

	/** Writes the records in order; on failure the exception tells how many were written. */
	void logRecord(IWmAuditRecord[] records) throws WmAuditException;

	/** Keeps the records as failed in the logger's failed-records file; false if that fails too. */
	boolean failRecord(IWmAuditRecord record);

	boolean failRecord(IWmAuditRecord[] records);
}
