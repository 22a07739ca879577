package com.wm.lang.ns.rsd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A URL template of a RAD ("/items/{id}") with the resources that define operations on it.
 */
public class RestPath {

    private final String path;
    private final List<RESTResource> restResources = new ArrayList<>();

    public RestPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void addRestResource(RESTResource resource) {
        restResources.add(resource);
    }

    public Collection<RESTResource> getRestResources() {
        return restResources;
    }
}
