package com.wm.app.audit;

import com.wm.data.IData;

import java.util.UUID;

/**
 * Publishes auditable business transactions as audit records and keeps the stacks of client/server
 * context ids the records are logged under.
 */
public interface IAuditRuntime {

	void publishAudit(IData event) throws AuditException;

	void publishAudit(IData event, boolean validate) throws AuditException;

	void publishAudit(IData[] event) throws AuditException;

	void publishAudit(IData[] event, boolean validate) throws AuditException;

	void publishAudit(IData header, IData[] body) throws AuditException;

	void publishAudit(IData header, IData[] body, boolean validate) throws AuditException;

	String pushContext();

	void pushContext(String contextId);

	String popContext();

	String[] getContextStack();

	void setContextStack(String[] contexts);

	UUID[] getContextStackAsUUIDs();

	void pushAuditedContext(String contextId);

	String popAuditedContext();

	String[] getAuditedContextStack();

	void setAuditedContextStack(String[] contexts);

	String getCurrentAuditedContextId();

	String generateContextId();

	String convertContextId(String context);

	Object clone();
}
