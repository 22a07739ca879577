package com.zallador.is.rest.swagger;

/**
 * Formats of the Swagger document of a REST API descriptor. The value is the query string that asks
 * for the document: rad/&lt;RAD&gt;?swagger.json or ?swagger.yaml.
 */
public enum SwaggerFormat {
    JSON("swagger.json", "application/json"),
    YAML("swagger.yaml", "application/yaml");

    private final String value;
    private final String contentType;

    SwaggerFormat(String value, String contentType) {
        this.value = value;
        this.contentType = contentType;
    }

    public String getValue() {
        return value;
    }

    public String getContentType() {
        return contentType;
    }
}
