/*
 * Carries a progress value for the file at index fileIdx.
 */
package com.zalleria.powwow.android.events;

public class ProgressChangedEvent {
	public long progress;
	public int fileIdx;
	public ProgressChangedEvent(int fileIdx, long progress) {
		this.progress = progress;
		this.fileIdx = fileIdx;
	}
}
