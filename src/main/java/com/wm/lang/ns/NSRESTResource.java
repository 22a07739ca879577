package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.lang.ns.rest.RESTResource;

/**
 * A REST resource node of a RAD: its URL templates and the services they run. node.ndf keys:
 * node_type "RestResource", operations (see NSRESTV2Descriptor).
 */
public class NSRESTResource extends NSNode {

    private final RESTResource resource;

    public NSRESTResource(com.wm.app.b2b.server.Package pkg, NSName name, IData data) {
        super(pkg, name);
        resource = new RESTResource(name.getFullName(), data);
    }

    public RESTResource getResource() {
        return resource;
    }
}
