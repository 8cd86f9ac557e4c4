/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalleria.powwow.android.provider;

public class AnotationManager {
}
