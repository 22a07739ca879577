/* Stand-in for the auditing component's record type interface. */
package com.webmethods.sc.auditing.api;

/** A registered record type with its field types in order. */
public interface IWmAuditRecordType {
	String getName();

	IWmAuditFieldType[] getFieldTypes();
}
