/* Stand-in for the auditing component's record type manager. */
package com.webmethods.sc.auditing;

import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;

import java.util.HashMap;
import java.util.Map;

public class WmAuditTypeManager implements IWmAuditTypeManager {

	private final Map<String, IWmAuditRecordType> recordTypes = new HashMap<String, IWmAuditRecordType>();
	private final Map<String, IWmAuditFieldType> fieldTypes = new HashMap<String, IWmAuditFieldType>();

	public synchronized void registerAuditRecordType(final String name, final IWmAuditFieldType[] types) {
		recordTypes.put(name, new IWmAuditRecordType() {
			public String getName() {
				return name;
			}

			public IWmAuditFieldType[] getFieldTypes() {
				return types.clone();
			}
		});
		for (IWmAuditFieldType t : types)
			fieldTypes.put(t.getName(), t);
	}

	public synchronized IWmAuditRecordType getAuditRecordType(String name) {
		return name == null ? null : recordTypes.get(name);
	}

	public synchronized IWmAuditFieldType getAuditFieldType(String name) {
		return name == null ? null : fieldTypes.get(name);
	}

	public IWmAuditRecord createAuditRecord(String recordType) {
		IWmAuditRecordType rt = getAuditRecordType(recordType);
		if (rt == null)
			return null;
		IWmAuditFieldType[] types = rt.getFieldTypes();
		IWmAuditField[] fields = new IWmAuditField[types.length];
		for (int i = 0; i < types.length; i++)
			fields[i] = new WmAuditField(types[i]);
		return new WmAuditRecord(recordType, fields);
	}
}
