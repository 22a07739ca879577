package com.wm.net;

/**
 * The HTTP request methods a REST resource operation can be bound to.
 */
public enum HTTPMethod {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS;

    /** The method as written on the request line, e.g. "GET". */
    public String getName() {
        return name();
    }
}
