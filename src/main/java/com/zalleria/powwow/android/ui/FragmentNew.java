/*
 * Builds the form for creating a conference or a note: title, password, secure flag and a list of
 * selected documents. The selection lives in selectedItemsMap, keyed by category and then by path.
 * It is handed to the SelectedItemsManager singleton before each use, so the manager works on this
 * fragment's map. ActivityFileSelect returns a replacement map in onActivityResult, and the delete
 * button in each row removes entries from it directly. Create runs CreateRoomTask, which turns the
 * map into selectedFileList in the background. onResult then copies the form into GlobalApps and
 * calls Callbacks.onCreate on the host activity.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.ui.SelectedItemsManager.Type;
import com.zalleria.powwow.android.ui.widget.ListViewEx;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.ImageProviderForGallery;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.Lists;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Conference creating fragment.
 */
public class FragmentNew extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, DialogResultListener {

    public final int LoadingUser = 100;

    private View rootView;
    LayoutInflater inflater;

    /**
     * Conference Name, Password Title.
     */
    private EditText titleEdit;
    private TextView passwordText;
    private TextView fileText;
    private ImageButton selectFileButton;

    private ToggleButton secureToggle;
    private ToggleButton autoPassToggle;
    Button cancelButton, createButton;

    private String defaultTitle = "";

    public GlobalApps mApps;

    private SherlockFragmentActivity activity = null;

    /**
     * onResult hands this exact list object to mApps.fileList, not a copy. loadFileList clears and
     * refills it from the manager before each create.
     */
    private ArrayList<FileInfoN> selectedFileList = Lists.newArrayList();

    /**
     * Read from the arguments in onCreate. TYPE_NOTE chooses the note default title and hides the
     * password and secure rows.
     */
    private int type;

    private FileListAdapter adapter;

    /**
     * Runs on the UI thread from CreateRoomTask.onPostExecute, after loadFileList has rebuilt
     * selectedFileList.
     */
    protected void onResult(int result) {
        mApps.fileList = selectedFileList;

        // An empty selection gets one default PDF from Utils.getHomePath, so the list passed on
        // always has at least one entry.
        if (mApps.fileList.size() == 0) {
            mApps.fileList.add(new FileInfoN(2, "wenote_conference_horizontal.pdf", "", "", Utils.getHomePath() + "wenote_conference_horizontal.pdf"));
        }

        // A title of only whitespace counts as empty and gets a generated default. A non-empty
        // title is stored untrimmed.
        if (titleEdit.getText().toString().trim().length() == 0) {
            if (type == ActivityNew.TYPE_NOTE) {
                mApps.conferenceName = Utils.MakeDefaultNoteTitle();
            } else {
                mApps.conferenceName = Utils.MakeDefaultTitle();
            }
        } else {
            mApps.conferenceName = titleEdit.getText().toString();
        }

        mApps.conferencePass = passwordText.getText().toString();
        // The secure toggle is stored as the string "1" when checked and "0" when not.
        if (secureToggle.isChecked()) {
            mApps.conferenceSecret = "1";
        } else {
            mApps.conferenceSecret = "0";
        }

        if (null != callbacks) {
            callbacks.onCreate();
        }
    }

    private static final String KEY_SELECTED_FILE_LIST = "com.zalleria.powwow.android.extra.SELECTED_FILE";
    private static final String KEY_SELECTED_ITEMS_MAP = "com.zalleria.powwow.android.extra.SELECTED_ITEMS";
    /**
     * When non-empty, addSelectableFile drops any file whose lowercased name does not contain this
     * text.
     */
    private String filterText = "";

    /**
     * Outer key is the category and inner key is the file path. onSaveInstanceState saves it, and
     * it is replaced wholesale when the file picker returns.
     */
    private HashMap<Integer, HashMap<String, SelectedItem>> selectedItemsMap = new HashMap<Integer, HashMap<String, SelectedItem>>();

    public static FragmentNew newInstance(int type) {
        FragmentNew f = new FragmentNew();
        Bundle b = new Bundle();
        f.setArguments(b);
        // The bundle is already attached but is the same object, so a value put after setArguments
        // is still seen by onCreate.
        b.putInt("type", type);
        return f;
    }

    public FragmentNew() {
        Log.d(FragmentNew.class.toString(), "NewTaskDialogFragment()");
    }

    private Callbacks callbacks;

    public interface Callbacks {
        void onCancel();

        void onCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A restored instance recovers selectedFileList and the selection map. A fresh one seeds
        // the selection from the global state: the multi-file list takes precedence over the
        // single selectedFile.
        if (null != savedInstanceState) {
            // These unchecked casts return null if a key was not saved. Only the file list is
            // saved conditionally.
            selectedFileList = (ArrayList<FileInfoN>) savedInstanceState.getSerializable(KEY_SELECTED_FILE_LIST);
            selectedItemsMap = (HashMap<Integer, HashMap<String, SelectedItem>>) savedInstanceState.getSerializable(KEY_SELECTED_ITEMS_MAP);
        } else {
            {
                // The manager must point at this map before addSelectableFile calls select, so the
                // seeded files land in this fragment's selection.
                SelectedItemsManager.getInstance().setSelectedItems(selectedItemsMap);
                if (Utils.mApps.selectedFiles.size() > 0){
                    for (int idx = 0; idx < Utils.mApps.selectedFiles.size(); idx++){
                        addSelectableFile(new File(Utils.mApps.selectedFiles.get(idx)), "", selectedFileList);
                    }
                }else if (Utils.mApps.selectedFile != null && !Utils.mApps.selectedFile.equals("")) {
                    addSelectableFile(new File(Utils.mApps.selectedFile), "", selectedFileList);
                }
            }
        }

        // type is read on every create, restored or fresh, because it lives in the arguments, not
        // the saved state.
        type = getArguments().getInt("type");
    }

    /**
     * Accepts the file only if it passes the filter, has a non-zero Utils.getFileType, and, in
     * individual mode, is accepted by Utils.canHandleDoc. Each accepted file is selected in the
     * manager under category 0 as Type.MY_FILE, keyed by its absolute path.
     */
    private void addSelectableFile(File f, String parentFolder, ArrayList<FileInfoN> out) {
        String fileName = f.getName();

        {
            if (filterText.length() > 0) {
                String fileNameLC = fileName.toLowerCase();
                if (!fileNameLC.contains(filterText)) {
                    return;
                }
            }

            if (Utils.getFileType(fileName) == 0) {
                return;
            }
            if (Utils.mApps.isIndividual() && !Utils.canHandleDoc(fileName)) {
                return;
            }
        }

        if (!parentFolder.equals("")) {
            parentFolder += "_";
        }

        // For example, parentFolder "docs/2" becomes "docs/2_", then "docs_2_" after the character
        // replacement, and with fileName "x.pdf" the result is "docs_2_x.pdf".
        String pathPair = parentFolder.replaceAll("[|?*<\":>+\\[\\]/']", "_") + fileName;
        SelectedItemsManager.getInstance().select(0, Type.MY_FILE, f.getAbsolutePath(), true);
    }

    /**
     * Only valid after onViewCreated has set rootView.
     */
    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list can be null after a restore that found no saved list, so it is saved only when
        // present. The map is always saved.
        if (null != selectedFileList) {
            outState.putSerializable(KEY_SELECTED_FILE_LIST, selectedFileList);
        }
        outState.putSerializable(KEY_SELECTED_ITEMS_MAP, selectedItemsMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept so FileListAdapter can inflate its rows with the same inflater.
        this.inflater = inflater;
        return inflater.inflate(R.layout.anew_fragment_new_task, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (SherlockFragmentActivity) getActivity();
        mApps = (GlobalApps) getActivity().getApplicationContext();
        rootView = view;

        titleEdit = (EditText) findViewById(R.id.edit_title);
        fileText = (TextView) findViewById(R.id.edit_file);
        fileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFileSelector();
            }
        });
        selectFileButton = (ImageButton) findViewById(R.id.btnSelectFile);
        selectFileButton.setOnClickListener(this);
        secureToggle = (ToggleButton) findViewById(R.id.checkSecure);
        passwordText = (TextView) findViewById(R.id.password);

        // Generated once per view creation. The focus listener below puts it back when the field
        // loses focus while empty.
        defaultTitle = Utils.MakeDefaultTitle();
        titleEdit.setOnEditorActionListener(this);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == false && titleEdit.getText().toString().trim().length() == 0) {
                    titleEdit.setText(defaultTitle);
                }
            }
        });
        titleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Selecting all on focus lets the first keystroke replace the default title.
        titleEdit.setSelectAllOnFocus(true);

        autoPassToggle = (ToggleButton) findViewById(R.id.checkAutoPass);
        autoPassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click regenerates the password from the toggle's new checked state.
                passwordText.setText(Utils.MakePass(autoPassToggle.isChecked()));
            }
        });

        // Dialogs that survived a recreation are found by tag and given this fragment as listener
        // again, so their results still reach onDialogResult.
        FileSelectDialogFragment fileSelectDialogFragment = (FileSelectDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FileSelectDialogFragment");
        if (fileSelectDialogFragment != null) {
            fileSelectDialogFragment.setListner(this);
        }
        ImageSelectDialogFragment imageSelectDialogFragment = (ImageSelectDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ImageSelectDialogFragment");
        if (imageSelectDialogFragment != null) {
            imageSelectDialogFragment.setListner(this);
        }

        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        createButton = (Button) rootView.findViewById(R.id.btnCreate);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the global single file stops the next fresh FragmentNew from seeding
                // its selection with it.
                Utils.mApps.selectedFile = "";
                if (null != callbacks) {
                    callbacks.onCancel();
                }
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreate();
                // Clearing right after starting the task is harmless, because the task reads
                // selectedItemsMap through the manager, not selectedFiles.
                Utils.mApps.selectedFiles.clear();
            }
        });

        // FileListAdapter reads the manager's list in its field initializer, so the manager must
        // point at this map before the adapter is built.
        SelectedItemsManager.getInstance().setSelectedItems(selectedItemsMap);

        mLvSelectedFileList = (ListViewEx) findViewById(android.R.id.list);
        adapter = new FileListAdapter(inflater);
        mLvSelectedFileList.setAdapter(adapter);
        mLvSelectedFileList.setOnItemClickListener(adapter);
        refreshSelectedView();

        // Notes have no auto password and no secure document option, so those rows and their
        // dividers are hidden.
        if (type == ActivityNew.TYPE_NOTE) {
            final View layAutoPassword = rootView.findViewById(R.id.layAutoPassword);
            final View divAutoPassword = rootView.findViewById(R.id.divAutoPassword);
            final View laySecureDoc = rootView.findViewById(R.id.laySecureDoc);
            final View divSecureDoc = rootView.findViewById(R.id.divSecureDoc);
            layAutoPassword.setVisibility(View.GONE);
            divAutoPassword.setVisibility(View.GONE);
            laySecureDoc.setVisibility(View.GONE);
            divSecureDoc.setVisibility(View.GONE);
        }
    }

    public ListViewEx mLvSelectedFileList;

    @Override
    public void onAttach(Activity activity) {
        Log.d("NewTaskDialogFragment", "onAttach");
        super.onAttach(activity);
        // The host must implement Callbacks, and the cast below also requires a
        // SherlockFragmentActivity. Either mismatch throws ClassCastException.
        if (!(activity instanceof FragmentNew.Callbacks)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }
        this.activity = (SherlockFragmentActivity) activity;
        callbacks = (FragmentNew.Callbacks) this.activity;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(final View v) {
        openFileSelector();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Pressing Next in the title moves focus to the file field, hides the keyboard and opens
        // the file selector. Every action returns true, so the editor never handles one itself.
        if (EditorInfo.IME_ACTION_NEXT == actionId && v.equals(titleEdit)) {
            fileText.requestFocus();
            Utils.HideKeyBoard(titleEdit);
            onClick(selectFileButton);
        }

        return true;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle data) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // FILES_SELECT is the same request code openFileSelector uses.
                case RequestCodes.FILES_SELECT:
                    // The dialog's files replace selectedFileList, but they are added to the
                    // existing map, so earlier selections stay.
                    selectedFileList = ArgUtils.getSelectedFiles(data);
                    // The list is rebuilt from the manager on create, so the picks go into it.
                    SelectedItemsManager.getInstance().setSelectedItems(selectedItemsMap);
                    for (FileInfoN info : selectedFileList) {
                        addSelectableFile(new File(info.absoluteFile), "", selectedFileList);
                    }
                    refreshSelectedView();
                    break;
            }
        }
    }

    /**
     * The summary shows the first item's name, with the number of other items when there are more.
     * For example, with 3 items, number_of_items is formatted with the first name and 2. With
     * none, the empty-room hint is shown. The adapter is refreshed last so it refetches the
     * manager's list.
     */
    private void refreshSelectedView() {
        SelectedItemsManager.getInstance().setSelectedItems(selectedItemsMap);
        SelectedItem selectedItem = SelectedItemsManager.getInstance().getFirstSelectedItem();
        if (null != selectedItem) {
            int selectedItemCount = SelectedItemsManager.getInstance().getSelectedItemsCount();
            String result;

            if (selectedItemCount > 1) {
                result = String.format(Utils.getString(R.string.number_of_items), selectedItem.getName(), selectedItemCount - 1);
            } else {
                result = selectedItem.getName();
            }

            if (selectedItemCount > 0) {
                fileText.setText(result);
            } else {
                fileText.setText(R.string.hint_creating_empty_room);
            }
        } else {
            fileText.setText(R.string.hint_creating_empty_room);
        }
        adapter.notifyDataSetChanged();
    }

    private void openFileSelector() {
        Intent i = new Intent(Utils.mApps, ActivityFileSelect.class);
        // Resets the manager's added-file count before each picker session. Dropbox is always
        // offered from here.
        SelectedItemsManager.getInstance().initAddedFileCount();
        ActivityFileSelect.putUseDropbox(i, true);

        ActivityFileSelect.setSelectedFiles(i, selectedItemsMap);
        // The current map goes to the picker so it opens with the existing selection. Starting
        // from the fragment routes the result to onActivityResult below.
        startActivityForResult(i, RequestCodes.FILES_SELECT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.FILES_SELECT && resultCode == Activity.RESULT_OK) {
            // The returned map replaces the old one entirely. refreshSelectedView then points the
            // manager at it.
            selectedItemsMap = ActivityFileSelect.getSelectedFiles(data);
            refreshSelectedView();
        }
    }

    private void startCreate() {
        // The wait indicator shown here is hidden in onFilesPrepared once the task finishes.
        Utils.ShowWait(getActivity(), R.string.now_loading);
        (new CreateRoomTask()).execute("");
    }

    /**
     * doInBackground rebuilds the file list off the UI thread. onPostExecute then runs on the UI
     * thread, where it is safe to touch views and call the host.
     */
    private class CreateRoomTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            return prepareFiles(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onFilesPrepared(integer);
        }

        /**
         * Always returns 0; onFilesPrepared does not look at the value.
         */
        protected Integer prepareFiles(String... params) {
            loadFileList();
            return 0;
        }

        protected void onFilesPrepared(Integer integer) {
            Utils.HideWait();
            onResult(Activity.RESULT_OK);
        }
    }

    /**
     * Empties the list and refills it from this fragment's map through the manager's makeFileList.
     */
    private void loadFileList() {
        selectedFileList.clear();
        SelectedItemsManager.getInstance().setSelectedItems(selectedItemsMap);
        SelectedItemsManager.getInstance().makeFileList(selectedFileList);
    }

    /**
     * Rows come from the manager's selected-items list. The adapter keeps a snapshot that is
     * refetched only in notifyDataSetChanged.
     */
    private class FileListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Indexed by Utils.getFileType. Only indices 1 to 9 are used, for example 2 gives the PDF
         * icon. 0, negative values and 10 or more fall back to the default icon.
         */
        private int[] iconIds = {R.drawable.icon_folder, R.drawable.icon_file_txt, R.drawable.icon_file_pdf,
                R.drawable.icon_file_hwp, R.drawable.icon_file_ppt, R.drawable.icon_file_pptx, R.drawable.icon_file_doc,
                R.drawable.icon_file_docx, R.drawable.icon_file_xls, R.drawable.icon_file_xlsx
        };

        /**
         * Taken when the adapter is constructed, which is why onViewCreated points the manager at
         * the map first.
         */
        private ArrayList<SelectedItem> items = SelectedItemsManager.getInstance().getSelectedItemsList();
        private final LayoutInflater inflater;

        public FileListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public void notifyDataSetChanged() {
            items = SelectedItemsManager.getInstance().getSelectedItemsList();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SelectedItem item = (SelectedItem) getItem(position);
            ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cell_file_selected_list, null);
                mHolder.frameImage = (FrameLayout) convertView.findViewById(R.id.frameImage);
                mHolder.txtFileName = (TextView) convertView.findViewById(R.id.txt_filename);
                mHolder.txtSize = (TextView) convertView.findViewById(R.id.txt_size);
                mHolder.textDate = (TextView) convertView.findViewById(R.id.txt_date);
                mHolder.imageView = (ImageView) convertView.findViewById(R.id.img_filetype);
                mHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                mHolder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            // Size and date come from the local file. File.lastModified returns 0 for a missing
            // file, which formats as the epoch.
            final File file = new File(item.getAbsolutePath());
            mHolder.txtFileName.setText(item.getName());
            mHolder.txtSize.setText(Utils.humanReadableByteCount(file.length(), true));
            mHolder.textDate.setText(formatFileDate(file));

            mHolder.progressBar.setVisibility(View.GONE);

            // Dropbox items override the size and date with the values stored on the item.
            if ((item.type == Type.DROPBOX)) {
                mHolder.txtSize.setText(Utils.humanReadableByteCount(item.fileSize, true));
                mHolder.textDate.setText(formatDate(item.modified));
            }

            // The busy indicator is created once per holder, so a recycled row does not add a
            // second one to frameImage.
            if (mHolder.mBusyIndicator == null) {
                mHolder.mBusyIndicator = new ProgressBar(Utils.mApps);
                mHolder.mBusyIndicator.setIndeterminate(true);
                mHolder.mBusyIndicator.setBackgroundResource(R.drawable.busy_white);
                mHolder.frameImage.addView(mHolder.mBusyIndicator);
            }

            // Files that need conversion, and Dropbox items, get no PDF thumbnail. Images load a
            // gallery thumbnail by item id. Other files cancel any pending PDF load on this
            // recycled view, so a stale thumbnail cannot appear, and then show a type icon.
            if (Utils.needConvert(item.getName()) || item.type == Type.DROPBOX) {
                mHolder.mBusyIndicator.setVisibility(View.GONE);

                if (item.type == Type.IMAGE) {
                    ImageProviderForGallery.getInstance(Utils.mApps).loadImage(mHolder.imageView, item.id, null);
                } else {
                    ImageProviderForMuPdf.getInstance(Utils.mApps).cancel(mHolder.imageView);

                    int fileType = Utils.getFileType(item.getName());
                    if ((fileType >= iconIds.length) || (fileType <= 0)) {
                        mHolder.imageView.setImageResource(R.drawable.icon_file_default);
                    } else {
                        mHolder.imageView.setImageResource(iconIds[fileType]);
                    }
                }
            } else {
                // Otherwise the spinner stays visible while ImageProviderForMuPdf renders a
                // thumbnail from the file path into the row.
                mHolder.mBusyIndicator.setVisibility(View.VISIBLE);
                ImageProviderForMuPdf.getInstance(Utils.mApps).loadImage(mHolder.imageView, item.getAbsolutePath(), mHolder.mBusyIndicator);
            }

            // The position is stored in the tag and read back at click time, so a recycled button
            // always refers to its current row.
            mHolder.btnDelete.setTag(position);
            mHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    SelectedItem selectedItem = (SelectedItem) getItem(position);
                    // Removal edits selectedItemsMap, which the manager holds.
                    // refreshSelectedView then updates the summary and refetches the list.
                    select(selectedItem.category, selectedItem.type, selectedItem.path, false);
                    refreshSelectedView();
                }
            });

            return convertView;
        }

        /**
         * SimpleDateFormat uses the default locale and time zone, and a new one is built per call.
         */
        private String formatFileDate(File file) {
            Date date = new Date(file.lastModified());
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        }

        private String formatDate(Date date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        }

        class ViewHolder {
            public ImageButton btnDelete;
            public FrameLayout frameImage;
            public ImageView imageView;
            public TextView txtFileName;
            public TextView txtSize;
            public TextView textDate;
            public ProgressBar progressBar;
            public ProgressBar mBusyIndicator;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        /**
         * Changes selectedItemsMap directly. A new entry has size 0, and removing a path that is
         * not present does nothing.
         */
        public void select(int category, Type type, String path, boolean selected) {
            HashMap<String, SelectedItem> selectedItemAtCategory = getMap(category);
            if (selected) {
                selectedItemAtCategory.put(path, new SelectedItem(category, type, path, 0L));
            } else {
                selectedItemAtCategory.remove(path);
            }
        }

        /**
         * Creates the category map the first time it is asked for, so a removal can leave an empty
         * category map behind.
         */
        public HashMap<String, SelectedItem> getMap(int category) {
            HashMap<String, SelectedItem> selectedItemAtCategory = selectedItemsMap.get(category);
            if (null == selectedItemAtCategory) {
                selectedItemAtCategory = new HashMap<String, SelectedItem>();
                selectedItemsMap.put(category, selectedItemAtCategory);
            }
            return selectedItemAtCategory;
        }
    }
}
