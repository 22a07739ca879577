package com.wm.lang.ns.rest;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The URL templates and services of one REST resource node. Read from data with the key
 * operations (records, see ResourceOperation).
 */
public class RESTResource {

    private final String nsName;
    private final List<ResourceOperation> operations = new ArrayList<>();

    public RESTResource(String nsName, IData data) {
        this.nsName = nsName;
        IDataCursor c = data.getCursor();
        IData[] records = IDataUtil.getIDataArray(c, "operations");
        c.destroy();
        if (records != null) {
            for (IData record : records)
                operations.add(new ResourceOperation(record));
        }
    }

    /** Name of the resource node ("folder.sub:node") that holds this resource. */
    public String getNsName() {
        return nsName;
    }

    public Collection<ResourceOperation> getOperations() {
        return operations;
    }
}
