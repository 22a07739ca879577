/* Stand-in for the auditing component's audit record interface. */
package com.webmethods.sc.auditing.api;

/** One audit record: its type, a message id of its own and one field per field type of the type. */
public interface IWmAuditRecord {
	String getTypeName();

	String getMessageId();

	IWmAuditField[] getAuditFields();
}
