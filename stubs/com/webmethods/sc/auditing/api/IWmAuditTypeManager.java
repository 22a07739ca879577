/* Stand-in for the auditing component's type manager interface. */
package com.webmethods.sc.auditing.api;

/** Holds the registered record types and creates empty records of them. */
public interface IWmAuditTypeManager {
	/** Registers (or replaces) a record type; its field types become known by their names. */
	void registerAuditRecordType(String name, IWmAuditFieldType[] fieldTypes);

	IWmAuditRecordType getAuditRecordType(String name);

	IWmAuditFieldType getAuditFieldType(String name);

	/** A new record of the type with one unset field per field type, or null for an unknown type. */
	IWmAuditRecord createAuditRecord(String recordType);
}
