package com.wm.lang.ns.rsd;

/**
 * Declared type of a REST parameter or property. The text form (node.ndf key "type") is the name
 * in lower case with '_' written as '-': "integer", "date-time", "reference"...
 */
public enum RESTParamType {
    STRING("string", null),
    BOOLEAN("boolean", null),
    DATE("string", "date"),
    DATE_TIME("string", "date-time"),
    DECIMAL("number", null),
    DOUBLE("number", "double"),
    FLOAT("number", "float"),
    INTEGER("integer", "int32"),
    LONG("integer", "int64"),
    OBJECT("object", null),
    REFERENCE(null, null);

    private final String swaggerType;
    private final String swaggerFormat;

    RESTParamType(String swaggerType, String swaggerFormat) {
        this.swaggerType = swaggerType;
        this.swaggerFormat = swaggerFormat;
    }

    /** Swagger 2.0 "type" of this type; null for REFERENCE, which is written as a $ref. */
    public String getSwaggerType() {
        return swaggerType;
    }

    /** Swagger 2.0 "format", or null. */
    public String getSwaggerFormat() {
        return swaggerFormat;
    }

    /** Parses the text form; null or empty text is STRING. */
    public static RESTParamType fromText(String text) {
        if (text == null || text.isEmpty())
            return STRING;
        return valueOf(text.trim().toUpperCase().replace('-', '_'));
    }
}
