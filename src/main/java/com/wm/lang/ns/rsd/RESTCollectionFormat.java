package com.wm.lang.ns.rsd;

/**
 * How the elements of an array parameter are joined in one text value. The value is the regular
 * expression the text is split on; the text form (node.ndf key "collectionFormat") is the Swagger
 * 2.0 name: csv, ssv, tsv, pipes, multi. A multi query parameter arrives as repeated keys, which
 * the query parser already turns into an array; a single value stays one element.
 */
public enum RESTCollectionFormat {
    CSV(","), SSV(" "), TSV("\t"), PIPES("\\|"), MULTI("&");

    private final String value;

    RESTCollectionFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Parses the text form; null or empty text is CSV. */
    public static RESTCollectionFormat fromText(String text) {
        if (text == null || text.isEmpty())
            return CSV;
        return valueOf(text.trim().toUpperCase());
    }
}
