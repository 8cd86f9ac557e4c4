/*
 * Shows a tabbed pager of file sources for picking files, with a selected-count label and Cancel
 * and Select buttons that forward to the host activity's Callbacks. SubMenuListAdapter supplies
 * the tabs, and initFolderlist fills it from the task type, top menu and Dropbox flag that
 * newInstance stores in the arguments. Selection changes arrive as FileSelectedItemChangedEvent
 * through the EventBus, which is registered in onCreate and unregistered in onDestroy. Each event
 * updates one tab's count and the summary text. getCurrentFragment finds the visible page by
 * rebuilding the adapter's fragment tag through reflection.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.events.FileSelectedItemChangedEvent;
import com.zalleria.powwow.android.ui.widget.MarqueeTextView;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FilesSelectFragment extends BaseFragment {

    public static final String TAG = FilesSelectFragment.class.getSimpleName();

    private int taskType;
    private int topMenu;

    Button cancelButton;
    Button selectButton;

    PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    MarqueeTextView selectedItemsCountText;

    private boolean useDropbox;

    private Callbacks callbacks;
    private FragmentActivity activity = null;

    public SubMenuListAdapter mSubMenuAdapter;

    /**
     * The argument keys written here must match the ones read in onCreate and onAttach. Keeping
     * them in the arguments bundle lets them survive recreation by the fragment manager.
     */
    public static FilesSelectFragment newInstance(int taskType, int topMenu, boolean useDropbox) {
        FilesSelectFragment fragment = new FilesSelectFragment();
        Bundle extras = new Bundle();
        extras.putInt("task_type", taskType);
        extras.putInt("top_menu", topMenu);
        extras.putBoolean("useDropbox", useDropbox);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskType = getArguments().getInt("task_type");
        topMenu = getArguments().getInt("top_menu");
        useDropbox = getArguments().getBoolean("useDropbox");
        // A retained instance keeps fields such as mSubMenuAdapter across configuration changes,
        // which is why onViewCreated builds the adapter only when it is still null.
        setRetainInstance(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.anew_fragment_fileselect_pager, container, false);
    }

    /**
     * Every tab shares this fragment's topMenu and an empty fifth argument, and its label is
     * resolved from the string resource.
     */
    private void addMenuItem(int menuId, int viewType, int labelResId, boolean isSelectionMode) {
        mSubMenuAdapter.addItem(menuId, topMenu, viewType, getResources().getString(labelResId), "", isSelectionMode);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        selectedItemsCountText = (MarqueeTextView) rootView.findViewById(R.id.txtSelectedItemsCount);

        if (null == mSubMenuAdapter){
            // The child fragment manager nests the page fragments inside this fragment rather than
            // in the activity.
            mSubMenuAdapter = new SubMenuListAdapter(getChildFragmentManager(), topMenu, taskType);
        }
        // The adapter is filled before setAdapter, so the pager and tab strip see the complete tab
        // list on first layout.
        initFolderlist(false);

        viewPager.setAdapter(mSubMenuAdapter);
        tabStrip.setViewPager(viewPager);

        // The listener is set on the tab strip, which gets the pager's events after setViewPager.
        // The options menu is refreshed on every scroll step and page change, so it tracks the
        // visible tab.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                invalidateOptionsMenu();
            }

            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
        // There are at most four tabs, so a limit of 3 keeps every page alive: from any position,
        // all other pages are within three.
        viewPager.setOffscreenPageLimit(3);

        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        selectButton = (Button) rootView.findViewById(R.id.btnSelect);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != callbacks) {
                    callbacks.onCancel();
                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != callbacks) {
                    callbacks.onSelect();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // onAttach runs before onCreate, so taskType and topMenu are also read here. useDropbox is
        // read only in onCreate.
        taskType = getArguments().getInt("task_type");
        topMenu = getArguments().getInt("top_menu");

        // A host that does not implement Callbacks fails here with ClassCastException. The cast
        // below also requires a FragmentActivity.
        if (!(activity instanceof FilesSelectFragment.Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        this.activity = (FragmentActivity) activity;
        callbacks = (Callbacks) this.activity;
        // Asks SelectedItemsManager to post its status through Utils.RunOnUIThread with a delay
        // argument of 500, after attachment has finished.
        Utils.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                SelectedItemsManager.getInstance().postStatus();
            }
        }, 500);
    }

    /**
     * The host activity implements these to receive the Cancel and Select button presses.
     */
    public interface Callbacks {
        void onCancel();

        void onSelect();
    }

    /**
     * Clears the adapter and adds the tabs again, so repeated calls rebuild the list instead of
     * appending to it. Three tabs are always added, plus a fourth when useDropbox is set.
     */
    public void initFolderlist(boolean swipeForceUpdate) {
        mSubMenuAdapter.clear();

        addMenuItem(401, 3, R.string.my_files, true);
        addMenuItem(405, 3, R.string.device_storage, true);
        addMenuItem(406, 3, R.string.images, true);

        if (useDropbox) {
            addMenuItem(403, 3, R.string.dropbox, true);
        }
    }

    public Fragment getCurrentFragment() {
        return getCurrentFragment(viewPager, mSubMenuAdapter);
    }

    /**
     * Returns null when no page is found. Any page that is found must implement IMenuInfo, or the
     * cast throws ClassCastException.
     */
    public IMenuInfo getCurrentMenuInfo() {
        Fragment f = getCurrentFragment(viewPager, mSubMenuAdapter);
        if (null == f) {
            return null;
        }
        return (IMenuInfo) f;
    }

    public Fragment getCurrentFragment(ViewPager viewPager, SubMenuListAdapter adapter) {
        try {
            // makeFragmentName and mFragmentManager are looked up on the adapter's direct
            // superclass and made accessible, because they are not public.
            Method mMakeFragmentName = adapter.getClass().getSuperclass().getDeclaredMethod("makeFragmentName", int.class, long.class);
            Field fragmentManagerField = adapter.getClass().getSuperclass().getDeclaredField("mFragmentManager");
            fragmentManagerField.setAccessible(true);
            FragmentManager fragmentManager = (FragmentManager) fragmentManagerField.get(adapter);
            mMakeFragmentName.setAccessible(true);
            // The tag is built from the pager's view id and the current index widened to long, the
            // same inputs the adapter superclass used to name the page. The null receiver requires
            // a static method. Any caught exception ends in the null return below.
            String tag = (String) mMakeFragmentName.invoke(null, viewPager.getId(), (long) viewPager.getCurrentItem());
            return fragmentManager.findFragmentByTag(tag);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        System.gc();

        super.onDestroy();
        // This pairs with the register in onCreate. Because the instance is retained, it runs only
        // on real destruction, not on rotation.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The MainThread suffix makes the EventBus deliver this on the UI thread, so views can be
     * updated directly. The tab strip is notified last so it redraws the titles with the new
     * count.
     */
    public void onEventMainThread(FileSelectedItemChangedEvent event) {
        mSubMenuAdapter.setCount(event.category, event.selectedCount);
        selectedItemsCountText.setText(String.format(Utils.getString(R.string.select_something_file), event.totalSelectedCount));
        tabStrip.notifyDataSetChanged();
    }
}
