/*
 * Unchecked exception whose only constructor takes both a detail message and a cause.
 */
package com.zalleria.android.common;

public class ZalleriaRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ZalleriaRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
