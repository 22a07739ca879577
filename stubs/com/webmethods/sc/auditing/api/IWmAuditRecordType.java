/* Stand-in for the auditing component (written from its callers in this project); not the original library. */
package com.webmethods.sc.auditing.api;

/** A registered record type with its field types in order. */
public interface IWmAuditRecordType {
	String getName();

	IWmAuditFieldType[] getFieldTypes();
}
