/*
 * Hosts a tab strip over a ViewPager whose pages are the sub-menus of one top-menu section, chosen
 * by the "top_menu" argument. initFolderlist fills the SubMenuListAdapter with fixed items for
 * that section and, for note and conference sections, with the app's folders. The instance is
 * retained, so the adapter survives recreation and is only rebound to the new pager. The current
 * page's fragment is found by reflection into the adapter's superclass, using the tag under which
 * that superclass registers fragments.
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

import com.astuetz.PagerSlidingTabStrip;
import com.zalleria.android.wenote.client.model.Category;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.DataFolder;
import com.zalleria.powwow.android.models.ItemFolder;
import com.zalleria.powwow.android.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PageSlidingTabStripFragment extends BaseFragment {

	public static final String TAG = PageSlidingTabStripFragment.class.getSimpleName();

	public PagerSlidingTabStrip mTabs;
	public SubMenuListAdapter mSubMenuAdapter;
    
	private int taskType, topMenuType;

	private ViewPager pager;
	private FragmentActivity fragmentActivity = null;

	/**
	 * Arguments are the only way the type values reach the fragment, so they survive recreation by
	 * the framework.
	 */
	public static PageSlidingTabStripFragment newInstance(int taskType, int topMenuType) {
		PageSlidingTabStripFragment pageSlidingTabStripFragment = new PageSlidingTabStripFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("task_type", taskType);
        bundle.putInt("top_menu", topMenuType);
        pageSlidingTabStripFragment.setArguments(bundle);
        return pageSlidingTabStripFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Also read in onAttach, which runs first. Reading them here keeps the fields set when
		// attach is skipped for a retained instance.
		taskType =  getArguments().getInt("task_type");
		topMenuType = getArguments().getInt("top_menu");
		// Retained across configuration changes, which is why onViewCreated reuses an existing
		// adapter.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pager, container, false);
	}
	
	private void addResourceMenuItem(int id, int viewType, int resID) {
		// Fixed items are tagged with this fragment's topMenuType.
		mSubMenuAdapter.addItem(id, topMenuType, viewType, getResources().getString(resID),  "", false);
	}

	private void addMenuItem(int id, int viewType, String tabName, String categoryID) {
		// Category items are tagged with the app-wide selectTopMenu, not with topMenuType.
		mSubMenuAdapter.addItem(id, Utils.mApps.selectTopMenu, viewType, tabName,  "", categoryID, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTabs = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
		pager = (ViewPager)view.findViewById(R.id.pager);
		
		if (mSubMenuAdapter == null) {
			// Uses the child fragment manager, so page fragments belong to this fragment.
			// getCurrentFragment reads that manager back by reflection.
			mSubMenuAdapter = new SubMenuListAdapter(getChildFragmentManager(), topMenuType, this.taskType);
		} 

		initFolderlist(false);
		pager.setAdapter(mSubMenuAdapter);
		mTabs.setViewPager(pager);
		mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		
			@Override
			public void onPageSelected(int position) {						
				// The options menu is rebuilt on selection and on every scroll step, so the menu
				// items follow the visible page.
				invalidateOptionsMenu();
			}
		
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				invalidateOptionsMenu();
			}
		
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
    }

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
	    
		if (Utils.mApps.isAutoLogin) {
			if (!Utils.mApps.isLogin) {
			}
		}

		taskType =  getArguments().getInt("task_type");
		topMenuType = getArguments().getInt("top_menu");

		// The host must be the Main activity. It is told which section is attached, using the type
		// read from the arguments just above.
		fragmentActivity = (FragmentActivity)activity;
		((Main)fragmentActivity).onSectionAttached(topMenuType);
	}

	public void initFolderlist(boolean isReload) {
		// Rebuilds the list from scratch on each call, so repeated calls do not duplicate tabs.
		mSubMenuAdapter.clear();
		switch(topMenuType) {
		case TopMenu.NOTE:
			addResourceMenuItem(101, 3, R.string.my_notes);
			break;
		case TopMenu.CONFERENCE_LECTURE:
			addResourceMenuItem(301, 3, R.string.ongoing_meetings);
			addResourceMenuItem(302, 3, R.string.ended_meetings);
			addResourceMenuItem(303, 3, R.string.my_meetings);
			break;
		case TopMenu.FILE_STORATE:
			addResourceMenuItem(401, 3, R.string.my_files);
			addResourceMenuItem(404, 3, R.string.recorded_file_box);
			addResourceMenuItem(403, 3, R.string.dropbox);
			addResourceMenuItem(405, 3, R.string.device_storage);
			break;
		case TopMenu.PUBLIC_NOTE:
			addResourceMenuItem(900, 3, R.string.all);
			int i=0;
			for(Category category: Utils.mApps.categoryList) {
				// Category ids follow 900 ("all") in list order: three categories get 901, 902 and
				// 903.
				addMenuItem(901+ i++, 3, category.name, category.code);
			}
			break;
		case TopMenu.PUBLIC_NOTE_TOGETHER:
			addResourceMenuItem(10000, 3, R.string.public_notes_together_sub);
			break;
		}

		// Folder tabs depend on the app-wide selectTopMenu, not on this fragment's own type. Each
		// folder is keyed by its folder_idx.
		if(Utils.mApps.selectTopMenu==TopMenu.NOTE || Utils.mApps.selectTopMenu==TopMenu.CONFERENCE_LECTURE) {
			for(Long x: Utils.mApps.folderlist.keySet()){
				DataFolder folder = Utils.mApps.folderlist.get(x);
				mSubMenuAdapter.addItem(folder.folder_idx, 
						new ItemFolder(folder.folder_idx, Utils.mApps.selectTopMenu, 3, folder.folder_name, "", false));
			}
		}
		mSubMenuAdapter.notifyDataSetChanged();
	}
	
	public Fragment getCurrentFragment() {
		return getCurrentFragment(pager, mSubMenuAdapter);
	}

	public IMenuInfo getCurrentMenuInfo() {
		Fragment currentFragment = getCurrentFragment(pager, mSubMenuAdapter);
		if(currentFragment == null) return null;
		// The cast assumes every page fragment implements IMenuInfo.
		return (IMenuInfo)currentFragment;
	}
	
	public Fragment getCurrentFragment(ViewPager pager, SubMenuListAdapter adapter) {
		
		Fragment fragment = null;
		try {
		
			// look up the fragment the pager adapter registered under its generated tag
			Method makeFragmentNameMethod = adapter.getClass().getSuperclass().getDeclaredMethod("makeFragmentName", int.class, long.class);

			Field fieldFragmentManager = adapter.getClass().getSuperclass().getDeclaredField("mFragmentManager");
			fieldFragmentManager.setAccessible(true);
			FragmentManager fragmentManager = (FragmentManager)fieldFragmentManager.get(adapter);

			makeFragmentNameMethod.setAccessible(true);
			// The null receiver works because the method is static. The current position is passed
			// as the item id, so the lookup matches only when the adapter's item id equals its
			// position.
			String fragmentTag = (String)makeFragmentNameMethod.invoke(null, pager.getId(), (long) pager.getCurrentItem());
			fragment = fragmentManager.findFragmentByTag(fragmentTag);

		} catch(NoSuchMethodException e) {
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

		// Every reflection failure or null pointer is printed and leaves the result null, the same
		// as when no fragment carries the tag.
		return fragment;
	}
}
