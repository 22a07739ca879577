package com.wm.app.b2b.server;

/**
 * Raised while a REST request is resolved or processed; the REST handler answers it with HTTP 404.
 */
public class NotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }
}
