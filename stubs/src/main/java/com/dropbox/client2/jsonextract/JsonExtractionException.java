// Stand-in for the Dropbox Core SDK v1 class
// com.dropbox.client2.jsonextract.JsonExtractionException (the real SDK is not available; only the
// members this app uses).
package com.dropbox.client2.jsonextract;

/** A JSON value was not of the expected kind, or a key or index was missing. */
public class JsonExtractionException extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonExtractionException(String message) {
        super(message);
    }
}
