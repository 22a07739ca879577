package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A REST descriptor node: the paths of an API with their operations and parameters, and its data
 * definitions, as the Swagger document describes them. The node.ndf keys are listed on
 * NSRESTV2Descriptor.
 */
public abstract class NSRESTDescriptor extends NSNode {

    private final Map<String, RestPath> restPaths = new LinkedHashMap<>();
    private final Map<String, RESTDefinition> definitions = new LinkedHashMap<>();

    protected NSRESTDescriptor(com.wm.app.b2b.server.Package pkg, NSName name, IData data) {
        super(pkg, name);
        IDataCursor c = data.getCursor();
        IData[] paths = IDataUtil.getIDataArray(c, "paths");
        IData[] defs = IDataUtil.getIDataArray(c, "definitions");
        c.destroy();
        if (paths != null) {
            for (IData record : paths) {
                IDataCursor pc = record.getCursor();
                String path = IDataUtil.getString(pc, "path");
                IData[] operations = IDataUtil.getIDataArray(pc, "operations");
                pc.destroy();
                restPaths.computeIfAbsent(path, RestPath::new).addRestResource(new RESTResource(operations));
            }
        }
        if (defs != null) {
            for (IData record : defs) {
                RESTDefinition def = new RESTDefinition(record);
                definitions.put(def.getName(), def);
            }
        }
    }

    /** Paths by URL template, e.g. "/items/{id}". */
    public Map<String, RestPath> getRestPaths() {
        return restPaths;
    }

    /** Definitions by name. */
    public Map<String, RESTDefinition> getRESTDefinitions() {
        return definitions;
    }
}
