package com.wm.lang.ns.rsd;

import com.wm.data.IData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The operations one resource offers on a path of a RAD, by HTTP method name.
 */
public class RESTResource {

    private final Map<String, RESTOperation> operations = new LinkedHashMap<>();

    /** Reads operation records (see RESTOperation). */
    public RESTResource(IData[] operationRecords) {
        if (operationRecords != null) {
            for (IData record : operationRecords) {
                RESTOperation operation = new RESTOperation(record);
                operations.put(operation.getMethod(), operation);
            }
        }
    }

    /** The operation for a method name such as "GET", or null. */
    public RESTOperation getOperation(String method) {
        return operations.get(method);
    }

    public Map<String, RESTOperation> getOperations() {
        return operations;
    }
}
