package com.wm.app.b2b.server;

/**
 * Raised while a REST request is resolved or processed; the REST handler answers it with HTTP 405.
 */
public class MethodNotAllowedException extends Exception {

    private static final long serialVersionUID = 1L;
}
