// Stand-in for MuPDF's bundled copy of java.util.ArrayDeque, com.artifex.mupdf.ArrayDeque (the
// MuPDF viewer library is not available).
package com.artifex.mupdf;

/** java.util.ArrayDeque under MuPDF's package name. */
public class ArrayDeque<E> extends java.util.ArrayDeque<E> {
    private static final long serialVersionUID = 1L;
}
