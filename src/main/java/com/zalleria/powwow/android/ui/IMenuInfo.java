/*
 * Gives a page's top-menu and sub-menu ids; FilesSelectFragment casts pages to it.
 */
package com.zalleria.powwow.android.ui;

public interface IMenuInfo {
    int getSubMenu();
    int getTopMenu();
}
