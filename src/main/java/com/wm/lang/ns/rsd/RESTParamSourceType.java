package com.wm.lang.ns.rsd;

/**
 * Where a REST parameter comes from; the text form (node.ndf key "in") is the Swagger 2.0 "in"
 * value: path, query, header, body.
 */
public enum RESTParamSourceType {
    PATH, QUERY, HEADER, BODY;

    public String getValue() {
        return name().toLowerCase();
    }

    /** Parses the text form; null or empty text is QUERY. */
    public static RESTParamSourceType fromText(String text) {
        if (text == null || text.isEmpty())
            return QUERY;
        return valueOf(text.trim().toUpperCase());
    }
}
