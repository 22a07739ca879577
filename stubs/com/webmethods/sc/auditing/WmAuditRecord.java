/* Stand-in for the auditing component's audit record. */
package com.webmethods.sc.auditing;

import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditRecord;

import java.util.UUID;

public class WmAuditRecord implements IWmAuditRecord {

	private final String typeName;
	private final String messageId = UUID.randomUUID().toString();
	private final IWmAuditField[] fields;

	WmAuditRecord(String typeName, IWmAuditField[] fields) {
		this.typeName = typeName;
		this.fields = fields;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getMessageId() {
		return messageId;
	}

	public IWmAuditField[] getAuditFields() {
		return fields;
	}
}
