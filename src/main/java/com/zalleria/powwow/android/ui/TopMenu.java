/*
 * Holds the selected top menu as one of five int constants, starting at CONFERENCE_LECTURE;
 * setMenu stores any int without a range check.
 */
package com.zalleria.powwow.android.ui;

public class TopMenu {
	public static final int NOTE = 0;
	public static final int CONFERENCE_LECTURE = 1;
	public static final int FILE_STORATE = 2;
	public static final int PUBLIC_NOTE = 3;
	public static final int PUBLIC_NOTE_TOGETHER = 4;
	private int menu = CONFERENCE_LECTURE;

	public void setMenu(int menu) {
		this.menu = menu;
	}
	
	public int getMenu() {
		return this.menu;
	}
}
