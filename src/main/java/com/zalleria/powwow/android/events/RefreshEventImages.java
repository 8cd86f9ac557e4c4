/*
 * Empty marker class; its type alone carries the signal, with no data.
 */
package com.zalleria.powwow.android.events;

public class RefreshEventImages {
}
