/*
 * Keeps the user's current selection of files and images in one shared instance. Items are grouped
 * first by an integer category and then keyed by path, so selecting the same path twice in one
 * category keeps a single entry. Each select call updates the maps first and then posts a
 * FileSelectedItemChangedEvent on the default EventBus carrying the category count and the overall
 * count. makeFileList walks every selected item: local and Dropbox entries become FileInfoN
 * records, and images are collected and packed by createPdf into one PDF, which is appended to the
 * same list. getSelectedItemsList reuses that walk in list-only mode.
 */
package com.zalleria.powwow.android.ui;

import android.util.Log;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.zalleria.powwow.android.events.FileSelectedItemChangedEvent;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SelectedItemsManager {
    /**
     * Created lazily by the first getInstance call and reused by every later call.
     */
    private static SelectedItemsManager sharedInstance = null;
    /**
     * The outer key is the item's category; the inner key is its path, so a path can be selected
     * once per category.
     */
    private HashMap<Integer, HashMap<String, SelectedItem>> selectedItemsMap = new HashMap<Integer,HashMap<String, SelectedItem>>();
    /**
     * Set only as a side effect of getSelectedItemsCount. postStatus clears it without setting a
     * new value.
     */
    private SelectedItem firstSelectedItem;
    /**
     * Running total of FileInfoN entries produced by makeFileList across calls, including any
     * generated PDF entry. Only initAddedFileCount resets it.
     */
    private int addedFileCount = 0;

    public HashMap<Integer, HashMap<String, SelectedItem>> getSelectedItems() {
        return this.selectedItemsMap;
    }

    /**
     * Replaces the whole map. firstSelectedItem keeps its old value until getSelectedItemsCount
     * runs again.
     */
    public void setSelectedItems(HashMap<Integer, HashMap<String, SelectedItem>>selectedItemsMap) {
        this.selectedItemsMap = selectedItemsMap;
    }

    public static SelectedItemsManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SelectedItemsManager();

        }
        return sharedInstance;
    }

    public void init() {
    }

    /**
     * On a miss this creates and stores an empty map, so read-only callers such as isSelected and
     * getCount can also add an empty category. Empty categories add 0 to every total.
     */
    public HashMap<String, SelectedItem> getMap(int category) {
        HashMap<String, SelectedItem> map = selectedItemsMap.get(category);
        if (map == null) {
            map = new HashMap<String, SelectedItem>();
            selectedItemsMap.put(category, map);
        }
        return map;
    }

    /**
     * The map is changed before counting, so the event carries the totals after the change.
     * Example: category 1 holds 2 items and category 2 holds 1; selecting a new path in category 1
     * posts total 3 and totalTotal 4. Deselecting a path that is not present changes nothing but
     * still posts an event.
     */
    public void select(SelectedItem item, boolean selected) {
        HashMap<String, SelectedItem> map = getMap(item.category);
        if (selected == true) {
            map.put(item.path, item);
        } else {
            map.remove(item.path)            ;
        }
        // Counts the whole category map; the item's type does not narrow it.
        int total = this.getCount(item.category, item.type);
        // Also refreshes firstSelectedItem as a side effect.
        int totalTotal = this.getSelectedItemsCount();
        EventBus.getDefault().post(new FileSelectedItemChangedEvent(item, selected, total, totalTotal));
    }

    public void select(int category, Type type, String path, long id, boolean selected) {
        SelectedItem item = new SelectedItem(category, type, path, id);
        this.select(item, selected);
    }

    /**
     * The id is fixed at 0. fileSize and modified are kept because the DROPBOX branch of
     * getFileItem uses them instead of reading a local file.
     */
    public void select(int category, Type type, String path, boolean selected, long fileSize, Date modified) {
        SelectedItem item = new SelectedItem(category, type, path, 0, fileSize, modified);
        this.select(item, selected);
    }

    public void select(int category, Type type, String path, boolean selected) {
        SelectedItem item = new SelectedItem(category, type, path, 0);
        this.select(item, selected);
    }

    /**
     * The type argument plays no part: the lookup uses only category and path.
     */
    public boolean isSelected(int category, Type type, String path) {
        return getMap(category).get(path) != null;
    }

    public int getCount(int category, Type type) {
        return getMap(category).size();
    }

    /**
     * Sums the sizes of all inner maps. firstSelectedItem becomes the first entry yielded by
     * HashMap iteration in the first non-empty category, which is not necessarily the earliest
     * selection.
     */
    public int getSelectedItemsCount() {
        int i = 0;
        firstSelectedItem = null;

        for (Map.Entry<Integer, HashMap<String, SelectedItem>> outElement : selectedItemsMap.entrySet()) {
            System.out.println(outElement.getKey() + " = " + outElement.getValue());
            HashMap<String, SelectedItem> innerMap = outElement.getValue();
            i += innerMap.size();
            if (firstSelectedItem == null) {
                Iterator<Map.Entry<String, SelectedItem>> iter = innerMap.entrySet().iterator();
                if (iter.hasNext()) {
                    Map.Entry<String, SelectedItem> innerElement = iter.next();
                    System.out.println(innerElement.getKey() + " = " + innerElement.getValue());
                    firstSelectedItem = innerElement.getValue();
                }
            }
        }

        return i;
    }

    public SelectedItem getFirstSelectedItem() {
        return firstSelectedItem;
    }

    /**
     * Posts one event per category with that category's size and the running sum so far, so only
     * the last event carries the overall total. Example: categories of sizes 2 and 3 post (2, 2)
     * and then (3, 5), in HashMap iteration order.
     */
    public void postStatus() {
        int i = 0;
        firstSelectedItem = null;

        for (Map.Entry<Integer, HashMap<String, SelectedItem>> outElement : selectedItemsMap.entrySet()) {
            System.out.println(outElement.getKey() + " = " + outElement.getValue());
            HashMap<String, SelectedItem> innerMap = outElement.getValue();
            i += innerMap.size();
            EventBus.getDefault().post(new FileSelectedItemChangedEvent(innerMap.size(), i, outElement.getKey()));
        }
    }

    public void makeFileList(ArrayList<FileInfoN> fileItems) {
        makeFileList(fileItems, true);
    }

    /**
     * With isCreatePdf false the walk only fills selectedItemsList. A null fileItems skips
     * clearing both lists, and image entries are still appended to thumbImages.
     */
    public void makeFileList(ArrayList<FileInfoN> fileItems, boolean isCreatePdf) {
        if (fileItems != null) {
            fileItems.clear();
            thumbImages.clear();
        }
        for (Map.Entry<Integer, HashMap<String, SelectedItem>> outElement : selectedItemsMap.entrySet()) {
            System.out.println(outElement.getKey() + " = " + outElement.getValue());
            HashMap<String, SelectedItem> innerMap = outElement.getValue();

            Iterator<Map.Entry<String, SelectedItem>> iter = innerMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, SelectedItem> innerElement = iter.next();
                System.out.println(innerElement.getKey() + " = " + innerElement.getValue());
                SelectedItem value = innerElement.getValue();
                // Only list mode collects the SelectedItem objects. getSelectedItemsList clears
                // the list before calling.
                if (!isCreatePdf) {
                    selectedItemsList.add(value);
                }
                getFileItem(fileItems, value);
            }
        }

        // Must run after the walk, because createPdf reads the thumbImages that getFileItem just
        // filled and appends the PDF's entry to fileItems.
        if (isCreatePdf && fileItems != null) {
            createPdf(fileItems);
        }

        if (fileItems != null) {
            // The PDF entry is already in the list here. Example: 2 documents plus 3 images give 2
            // entries plus 1 PDF, which adds 3.
            addedFileCount += fileItems.size();
        }
    }

    /**
     * Images produce no FileInfoN here; they are queued as checked thumbnails so that createPdf
     * includes them. Items for which Utils.getFileType returns 0 are skipped.
     */
    private void getFileItem(ArrayList<FileInfoN> fileItems, SelectedItem item) {
        int fileType = 0;
        File file = null;
        Date newdate = null;
        if (item.type == Type.IMAGE) {
            ThumbImageInfo thumbImage = new ThumbImageInfo();
            thumbImage.setData(item.path);
            thumbImage.setCheckedState(true);
            thumbImages.add(thumbImage);

        } else if (item.type == Type.DROPBOX){
            fileType = Utils.getFileType(item.getName());
            if ((fileType != 0) && (fileItems != null)) {
                fileItems.add(new FileInfoN(fileType, item.getName(), item.fileSize, item.getAbsolutePath(), item.modified, FileInfoN.STORE_TYPE_CLOUD_DROPBOX));
            }
        } else {
            // Local items take their name, size and modification time from disk at call time.
            // File.lastModified returns 0 for a missing file, which gives a Date at the epoch.
            fileType = Utils.getFileType(item.getName());
            if (fileType != 0) {
                file = new File(item.getAbsolutePath());
                newdate = new Date(file.lastModified());
                if (fileItems != null) {
                    fileItems.add(new FileInfoN(fileType, file.getName(), file.length(), file.getAbsolutePath(), newdate));
                }
            }
        }
    }

    public void initAddedFileCount() {
        addedFileCount = 0;
    }

    public int getAddedFileCount() {
        return addedFileCount;
    }

    public enum Type implements Serializable {
        MY_FILE(0),
        LOCAl_FILE(1),
        IMAGE(2),
        DROPBOX(3);

        public int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Filled only by the list-only walk that getSelectedItemsList triggers.
     */
    private ArrayList<SelectedItem> selectedItemsList = new ArrayList<SelectedItem>();

    /**
     * Cleared at the start of each makeFileList call that has a list, and read by createPdf.
     */
    private ArrayList<ThumbImageInfo> thumbImages = new ArrayList<ThumbImageInfo>();

    /**
     * Returns null when loading fails and prints the stack trace; callers skip null images.
     */
    private Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.getInstance(path);
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Writes one page per checked, loadable image to a file under HOME_PATH named by the current
     * time in milliseconds. The writer and output file are opened only at the first image that
     * loads. Any exception closes an open document and zeroes checkedCount, so no entry is added.
     * The result is true whenever thumbImages is non-empty, whether or not a page was written.
     */
    private boolean createPdf(ArrayList<FileInfoN> fileInfoList) {
        long nowtime = 0;
        Document document = null;
        boolean result = false;
        int checkedCount = 0;

        if (thumbImages.size() != 0) {
            boolean isFirst = true;
            document = new Document();
            nowtime = System.currentTimeMillis();
            String path = Utils.mApps.HOME_PATH
                    + "/" + nowtime + ".pdf";

            PdfWriter writer = null;

            try {
                for (int i = 0; i < thumbImages.size(); i++) {
                    ThumbImageInfo info = thumbImages.get(i);

                    // 체크가 되어있을 경우만 pdf 만들기.
                    if (info.getCheckedState() == true) {

                        Image img = loadImage(info.getData());

                        if (img != null) {
                            float width = img.getWidth();
                            float height = img.getHeight();

                            // PdfWriter.getInstance and setPageSize must come before document.open
                            // so the first page takes the first image's size.
                            if (isFirst) {
                                isFirst = false;
                                writer = PdfWriter.getInstance(
                                        document, new FileOutputStream(path));
                                document.setPageSize(new Rectangle(width, height));
                                document.open();
                            } else {
                                // The page size is set before newPage so that the new page, not
                                // the previous one, matches this image.
                                document.setPageSize(new Rectangle(width, height));
                                document.newPage();

                            }
                            // Placed at the origin of a page exactly its size, the image covers
                            // the whole page.
                            img.setAbsolutePosition(0, 0); // 이미지 넣기

                            document.add(img);
                            checkedCount++;
                        }
                    }
                }
                // 마무리.
                document.close();

                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                Log.d("1234", "error!!" + e.toString());
                if (document.isOpen()) {
                    try {
                        document.close();
                    } catch (Exception closeError) {
                        Log.d("1234", "error!!" + closeError.toString());
                    }
                }
                checkedCount = 0;
            }
            // A positive count means at least one page was written, so the file exists and can be
            // listed.
            if (checkedCount > 0) {
                File file = new File(path);
                Date newdate = new Date(file.lastModified());

                fileInfoList.add(new FileInfoN(2, file.getName(), file.length(), file.getAbsolutePath(), newdate));
            }
            result = true;
        }

        return result;
    }

    /**
     * Rebuilds the list from the current maps on every call and returns the same list object each
     * time.
     */
    public ArrayList<SelectedItem>  getSelectedItemsList() {
        selectedItemsList.clear();
        makeFileList(null, false);
        return selectedItemsList;
    }
    /**
     * Walks every category. Example: 3 documents and 2 images across categories return 3.
     */
    public int getCount() {
        int someCount = 0;
        int someOtherCount = 0;
        Iterator<Map.Entry<Integer, HashMap<String, SelectedItem>>> iterator = selectedItemsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, HashMap<String, SelectedItem>> category = iterator.next();
            Iterator<Map.Entry<String, SelectedItem>> iter = category.getValue().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, SelectedItem> innerElement = iter.next();
                SelectedItem value = innerElement.getValue();
                if (value.type == Type.IMAGE) {
                    someCount++;
                } else {
                    someOtherCount++;
                }
            }
        }
        // Only non-image items are counted.
        return  someOtherCount;
    }
}
