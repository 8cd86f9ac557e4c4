// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.jsonextract.JsonList (the real
// SDK is not available; only the members this app uses).
package com.dropbox.client2.jsonextract;

import java.util.List;

/** A JSON array whose elements come out as JsonThing. */
public final class JsonList {
    private final List<Object> list;

    JsonList(List<Object> list) {
        this.list = list;
    }

    public JsonThing get(int index) throws JsonExtractionException {
        if (index < 0 || index >= list.size())
            throw new JsonExtractionException("no element " + index + " in a list of " + list.size());
        return new JsonThing(list.get(index));
    }
}
