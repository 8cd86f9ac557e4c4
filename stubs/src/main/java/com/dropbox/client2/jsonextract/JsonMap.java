// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.jsonextract.JsonMap (the real SDK
// is not available; only the members this app uses).
package com.dropbox.client2.jsonextract;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A JSON object whose values come out as JsonThing; iterates its entries. */
public final class JsonMap implements Iterable<Map.Entry<String, JsonThing>> {
    private final Map<String, Object> map;

    JsonMap(Map<String, Object> map) {
        this.map = map;
    }

    public JsonThing get(String key) throws JsonExtractionException {
        if (!map.containsKey(key)) throw new JsonExtractionException("missing key \"" + key + "\"");
        return new JsonThing(map.get(key));
    }

    public JsonThing getOrNull(String key) {
        return map.containsKey(key) ? new JsonThing(map.get(key)) : null;
    }

    @Override
    public Iterator<Map.Entry<String, JsonThing>> iterator() {
        List<Map.Entry<String, JsonThing>> entries = new ArrayList<Map.Entry<String, JsonThing>>();
        for (Map.Entry<String, Object> e : map.entrySet())
            entries.add(new AbstractMap.SimpleImmutableEntry<String, JsonThing>(e.getKey(), new JsonThing(e.getValue())));
        return entries.iterator();
    }
}
