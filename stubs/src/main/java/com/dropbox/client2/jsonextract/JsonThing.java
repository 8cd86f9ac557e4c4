// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.jsonextract.JsonThing (the real
// SDK is not available; only the members this app uses).
package com.dropbox.client2.jsonextract;

import java.util.List;
import java.util.Map;

/**
 * Wraps a parsed JSON value (a Map for an object, a List for an array, a String, ...) and checks
 * its kind when it is taken out.
 */
public final class JsonThing {
    final Object obj;

    public JsonThing(Object obj) {
        this.obj = obj;
    }

    public boolean isMap() {
        return obj instanceof Map;
    }

    public boolean isList() {
        return obj instanceof List;
    }

    @SuppressWarnings("unchecked")
    public JsonMap expectMap() throws JsonExtractionException {
        if (!isMap()) throw unexpected();
        return new JsonMap((Map<String, Object>) obj);
    }

    @SuppressWarnings("unchecked")
    public JsonList expectList() throws JsonExtractionException {
        if (!isList()) throw unexpected();
        return new JsonList((List<Object>) obj);
    }

    public String expectString() throws JsonExtractionException {
        if (!(obj instanceof String)) throw unexpected();
        return (String) obj;
    }

    public String expectStringOrNull() throws JsonExtractionException {
        return obj == null ? null : expectString();
    }

    /** The exception to throw when the value is of none of the kinds the caller accepts. */
    public JsonExtractionException unexpected() {
        return new JsonExtractionException("unexpected JSON value: " + obj);
    }
}
