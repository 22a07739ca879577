/* Stand-in for the auditing component's field type interface. */
package com.webmethods.sc.auditing.api;

/** A field type: its unique name, the column it is stored in, its java.sql.Types code and length. */
public interface IWmAuditFieldType {
	String getName();

	String getColumnName();

	int getJdbcType();

	int getLength();

	/** False when a record may not leave this field without a value. */
	boolean isNullable();
}
