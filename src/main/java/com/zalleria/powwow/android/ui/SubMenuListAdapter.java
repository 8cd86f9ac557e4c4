/*
 * Supplies pager pages for a sub-menu from ItemFolder entries, turning each entry into a list,
 * file, image or Dropbox fragment. Entries live in a map keyed by id, while itemIds keeps
 * insertion order, so every position lookup goes from position to id to entry. getItem chooses the
 * fragment from the adapter's pageType and the entry's mIdx. setCount changes the selected count
 * that getPageTitle shows.
 */
package com.zalleria.powwow.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalleria.powwow.android.models.ItemFolder;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.file.FileListFragment;
import com.zalleria.powwow.android.util.file.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubMenuListAdapter extends FragmentPagerAdapter {

    /**
     * Adding an id twice appends it to itemIds again but replaces the map entry, so getCount,
     * which counts map entries, then falls behind the size of itemIds.
     */
    private HashMap<Integer, ItemFolder> items = new HashMap<Integer, ItemFolder>();
    private List<Integer> itemIds = new ArrayList<Integer>();
    private int pageType;
    private int listMode;

    public SubMenuListAdapter(FragmentManager fm, int pageType, int listMode) {
        super(fm);
        this.pageType = pageType;
        this.listMode = listMode;
    }

    /**
     * Empties both collections together and notifies the pager; the addItem overloads do not
     * notify, so callers must trigger it after adding.
     */
    public void clear() {
        itemIds.clear();
        items.clear();
        notifyDataSetChanged();
    }

    public void addItem(int id, ItemFolder folderItem) {
        itemIds.add(id);
        items.put(id, folderItem);
    }

    public void addItem(int id, int topMenu, int viewType, String text, String subText, boolean isSelectionMode) {
        itemIds.add(id);
        items.put(id, new ItemFolder(id, topMenu, viewType, text, subText, isSelectionMode));
    }

    public void addItem(int id, int topMenu, int viewType,  String text, String subText, String code, boolean isSelectionMode) {
        itemIds.add(id);
        items.put(id, new ItemFolder(id, topMenu, viewType, text, subText, code, isSelectionMode));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getItemCode(int position){
        return items.get(itemIds.get(position)).mCode;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        ItemFolder folderItem = items.get(itemIds.get(position));
        // With mText "Photos" and mSelectedCount 3 the title is "Photos(3)"; with a count of 0 it
        // is the plain text.
        return folderItem.mSelectedCount > 0 ? new StringBuilder(String.valueOf(folderItem.mText)).append("(").append(folderItem.mSelectedCount).append(")").toString() : folderItem.mText;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        ItemFolder item = items.get(itemIds.get(position));
        // The filter type starts at the first constant and switches to the second in selection
        // mode; the individual-mode check overrides both with the third. Only the FileListFragment
        // branches use it.
        int type = FileUtils.FILE_FILTER_TYPE_WENOTE_1;
        if(item.mIsSelectionMode)
            type = FileUtils.FILE_FILTER_TYPE_WENOTE_2;
        if(Utils.mApps.isIndividual()) {
            type = FileUtils.FILE_FILTER_TYPE_WENOTE_3;
        }
        // Every page whose pageType is not the file storage type gets a MainListFragment; for the
        // file storage type, mIdx picks the fragment, and unlisted values fall back to
        // MainListFragment.
        if (pageType != TopMenu.FILE_STORATE) {
            fragment = MainListFragment.newInstance(position, item.mIdx, listMode, pageType, item.mCode);
        }
        else {
            switch (item.mIdx) {
                case 406 :
                    fragment = ImageSelectFragment.newInstance(position, null, null, item.mIsSelectionMode);
                    break;
                case 405 :
                    // The two file-list cases differ in base path and in the boolean passed: true
                    // with the external base path, false with the home path.
                    fragment = FileListFragment.newInstance(FileListFragment.EXTERNAL_BASE_PATH, position, item.mIdx, listMode, pageType, true, type, item.mIsSelectionMode);
                    break;
                case 401 :
                    fragment = FileListFragment.newInstance(Utils.getHomePath(), position, item.mIdx, listMode, pageType, false, type, item.mIsSelectionMode);
                    break;
                case 403 :
                    fragment = DropboxFragment.newInstance(position, item.mIdx, listMode, pageType, item.mIsSelectionMode);
                    break;
                default :
                    fragment = MainListFragment.newInstance(position, item.mIdx, listMode, pageType, item.mCode);
                    break;
            }
        }

        return fragment;
    }

    /**
     * Updates the count that getPageTitle reads; the title changes only when the pager asks for it
     * again.
     */
    public void setCount(int position, int count) {
        items.get(itemIds.get(position)).mSelectedCount = count;
    }
}
