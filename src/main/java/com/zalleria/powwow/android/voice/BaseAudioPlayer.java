/*
 * Empty base class that AudioPlayer extends; it declares no members.
 */
package com.zalleria.powwow.android.voice;

public class BaseAudioPlayer {
}
