-- WS-RM invoker beans (PersistentInvokerBeanMgr) for PostgreSQL. The table name is IS_WSRM_INVOKER
-- followed by the storage manager's table suffix; this file creates the one with no suffix.
-- CONTEXT holds the Java-serialized message context. The primary key lets rows be locked
-- through an updatable result set.
CREATE TABLE IF NOT EXISTS IS_WSRM_INVOKER (
	MESSAGE_CONTEXT_REF_KEY VARCHAR(255) NOT NULL PRIMARY KEY,
	SEQUENCE_ID VARCHAR(255),
	CONTEXT BYTEA,
	MSG_NO BIGINT NOT NULL DEFAULT 0,
	FLAGS INTEGER NOT NULL DEFAULT 0
);
