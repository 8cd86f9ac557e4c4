/*
 * Declares an empty public class with no members.
 */
package com.zalleria.powwow.android.pdf;

public class DocumentManager {	
}
