package com.wm.lang.ns.rest;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.net.HTTPMethod;

import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A URL template of a resource node bound to a service for some HTTP methods. Read from a record
 * with the keys urlTemplate ("/items/{id}", no trailing slash), methods (String[] or comma
 * separated text, e.g. "GET,POST") and serviceName ("folder.sub:service"). The pattern matches
 * request paths: every {name} of the template becomes a group matching one path segment.
 */
public class ResourceOperation {

    private final String urlTemplate;
    private final Pattern pattern;
    private final Set<HTTPMethod> httpMethods = EnumSet.noneOf(HTTPMethod.class);
    private final String serviceName;

    public ResourceOperation(IData data) {
        IDataCursor c = data.getCursor();
        urlTemplate = IDataUtil.getString(c, "urlTemplate");
        serviceName = IDataUtil.getString(c, "serviceName");
        Object methods = IDataUtil.get(c, "methods");
        c.destroy();
        String[] names = methods instanceof String[] ? (String[]) methods
                : methods == null ? new String[0] : methods.toString().split(",");
        for (String name : names) {
            if (!name.trim().isEmpty())
                httpMethods.add(HTTPMethod.valueOf(name.trim().toUpperCase()));
        }
        pattern = Pattern.compile(toRegex(urlTemplate));
    }

    /** "/items/{id}" -> "/items/([^/]+)"; other characters are matched literally. */
    private static String toRegex(String template) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            int end = ch == '{' ? template.indexOf('}', i) : -1;
            if (end > i) {
                regex.append("([^/]+)");
                i = end;
            } else if ("\\.[]{}()<>*+-=!?^$|".indexOf(ch) >= 0) {
                regex.append('\\').append(ch);
            } else {
                regex.append(ch);
            }
        }
        return regex.toString();
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Set<HTTPMethod> getHttpMethods() {
        return httpMethods;
    }

    public String getServiceName() {
        return serviceName;
    }
}
