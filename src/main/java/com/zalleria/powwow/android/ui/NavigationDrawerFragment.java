/*
 * Runs the app's navigation drawer: a list of five top-menu entries between a profile header and
 * an ad-banner footer, plus the profile-image flow of pick or capture, then crop, then upload. The
 * host activity must implement NavigationDrawerCallbacks and must call setUp after the view
 * exists, because the drawer layout and toggle are only bound there. Selections, opens and closes
 * are reported to the activity through those callbacks. The image flow goes from the popup menu to
 * startActivityForResult and then to onActivityResult. Every step of that flow reads and writes
 * captureUri, which is saved with the instance state.
 */
package com.zalleria.powwow.android.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalleria.android.wenote.client.model.MyGroup;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.WenoteCallbacks;
import com.zalleria.powwow.android.ui.widget.MarqueeTextView;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends SherlockFragment implements AdapterView.OnItemSelectedListener  {

	/**
	 * Holds the selected list position; it is restored in onCreate and saved in
	 * onSaveInstanceState.
	 */
	private TopMenu topMenu = new TopMenu();
	public ListView mDrawerListView;
    private View drawerContainer;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
	private NavigationDrawerCallbacks drawerCallbacks;
	/**
	 * drawerLearned mirrors a persisted preference. restored is true when state came back from a
	 * Bundle, and it stops setUp from opening the drawer automatically.
	 */
	private boolean drawerLearned, restored;
	private TopMenuListAdapter menuAdapter;
	private AQuery aQuery;
	View headerView;
	MarqueeTextView userNameView;
	MarqueeTextView userIdView;
    ImageView adBannerView;
    ImageView avatarView;
    FrameLayout profileImageFrame;
    /**
     * File URI shared by the capture, crop and upload steps. It must survive recreation, because
     * the camera and crop activities return to a possibly new fragment instance.
     */
    private Uri captureUri;
    public ProgressBar mBusyIndicator; 
    List<MyGroup> groupList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Reads the flag before any view exists, so setUp can decide whether to open the drawer
        // for a first-time user.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if(savedInstanceState != null) {
        	topMenu.setMenu(savedInstanceState.getInt("selected_navigation_drawer_position"));
        	restored = true;
        	// Restores the pending image URI so that a crop or upload result arriving after
        	// recreation still has a target.
        	captureUri = savedInstanceState.getParcelable("capture_uri");
        }
        
	    // Lets this fragment take part in the options menu, which the drawer callbacks invalidate
	    // on open and close.
	    setHasOptionsMenu(true);
   
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    mDrawerListView = (ListView) inflater.inflate(R.layout.anew_fragment_navigation_drawer, container, false);
	    mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // The position is the ListView position, which counts the header row added further
	            // down in this method.
	            selectItem(position);
	        }
	    });
	    // Re-checks the restored or default selection before the adapter is set.
	    mDrawerListView.setItemChecked(topMenu.getMenu(), true);
	    
	    // Rooted at the list, so that refreshProfile's lookups of R.id.avatar and R.id.progress
	    // search inside this view tree.
	    aQuery = new AQuery(mDrawerListView);
	
	    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
	    // Header and footer are inflated without a parent because ListView supplies the layout
	    // params when they are added.
	    headerView = layoutInflater.inflate(R.layout.anew_cell_top_menu_header, null, false);
	    View footerView = layoutInflater.inflate(R.layout.anew_cell_top_menu_footer, null, false);
        userNameView = (MarqueeTextView)headerView.findViewById(R.id.userName);
        userIdView = (MarqueeTextView)headerView.findViewById(R.id.userId);
        avatarView = (ImageView)headerView.findViewById(R.id.avatarDefault);
        profileImageFrame = (FrameLayout)headerView.findViewById(R.id.frameImage);
	    
        userNameView.setText(Utils.mApps.getUserName());
        // Guest sessions have no user id to show, so the id line is removed from layout rather
        // than left blank.
        if(Utils.mApps.isGuestLogin) {
        	userIdView.setVisibility(View.GONE);
        } else {
	        userIdView.setText(Utils.mApps.getEffectiveUserId());
        }
        
	    adBannerView = (ImageView)footerView.findViewById(R.id.ad_banner);
        adBannerView.setOnClickListener(new View.OnClickListener() {

     	    @Override
 			public void onClick(View v) {
     	    	Intent intent = new Intent(getActivity(), PremiumPurchaseActivity.class);
     	        startActivity(intent);
 			}
	    });
        
        // Ad Banner
        refreshAdBanner();
        
	    // Header and footer are added before setAdapter, which older platform versions require for
	    // ListView.
	    mDrawerListView.addHeaderView(headerView);
	    mDrawerListView.addFooterView(footerView);
	    headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHeaderClicked();
			}
	    });
	    
	    menuAdapter = new TopMenuListAdapter(getActivity());
	    // Create the menu list
	    menuAdapter.addItem(new TopMenuItem(getString(R.string.conference_or_lecture), R.drawable.ic_action_left_01_01) );
	    menuAdapter.addItem(new TopMenuItem(getString(R.string.note), R.drawable.ic_action_left_02_01) );
	    menuAdapter.addItem(new TopMenuItem(getString(R.string.file_storage), R.drawable.ic_action_left_03_01) );
	    menuAdapter.addItem(new TopMenuItem(getString(R.string.public_note), R.drawable.ic_action_left_04_00) );
	    menuAdapter.addItem(new TopMenuItem(getString(R.string.public_notes_together), R.drawable.ic_action_left_05_00) );
	
	    mDrawerListView.setAdapter(menuAdapter);
	    	    
	    // Reports the initial selection to the activity. drawerCallbacks is already set by
	    // onAttach, which runs before onCreateView.
	    selectItem(topMenu.getMenu());
	    return mDrawerListView;
	}

	private void refreshAdBanner() {
	    // Called both from onCreateView and on every drawer open. The banner is visible only when
	    // the group number is exactly "0"; any other group hides it.
	    if(adBannerView != null)
	        if(Utils.mApps.getGroupNo().equals("0"))
	        	adBannerView.setVisibility(View.VISIBLE);
	        else 
	        	adBannerView.setVisibility(View.GONE);
	}
	
	public boolean isDrawerOpen() {
	    // False before setUp has run, because drawerLayout is still null.
	    return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
	    // Looks up the fragment's container in the activity layout, so the activity's content view
	    // must already be set.
	    drawerContainer = getActivity().findViewById(fragmentId);
	    this.drawerLayout = drawerLayout;
	
	    // set a custom shadow that overlays the main content when the drawer opens
	    this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
	
	    ActionBar actionBar = findActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
	
	    // ActionBarDrawerToggle ties together the proper interactions
	    // between the navigation drawer and the action bar app icon.
	    drawerToggle = new ActionBarDrawerToggle(
	        getActivity(),                    /* host Activity */
	        this.drawerLayout,                    /* DrawerLayout object */
	        R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
	        R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
	        R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
	    ) {
	        @Override
	        public void onDrawerClosed(View drawerView) {
	            super.onDrawerClosed(drawerView);
	            // Drawer events can arrive after the fragment is detached, when getActivity()
	            // would be null; the guard skips all further work in that case.
	            if (!isAdded()) {
	                return;
	            }
	
	            getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
	            if(drawerCallbacks != null) {
	            	drawerCallbacks.onDrawerClosed();
	            }
	        }
	
	        @Override
	        public void onDrawerOpened(View drawerView) {
	            super.onDrawerOpened(drawerView);
	            if (!isAdded()) {
	                return;
	            }
	
	            // Persists the flag once, on the first open, so that later launches no longer
	            // auto-open the drawer.
	            if (!drawerLearned) {
	                drawerLearned = true;
            		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
	            }
	            
	            // Each open re-checks the profile image on the server and refreshes the name and
	            // id shown in the header.
	            refreshProfile();
	            userNameView.setText(Utils.mApps.getUserName());
			    userIdView.setText(Utils.mApps.getEffectiveUserId());

	            getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
	            if(drawerCallbacks != null) {
	            	drawerCallbacks.onDrawerOpened();
	            }
               
	            refreshAdBanner();
	        }
	    };
	
	    // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
	    if (!drawerLearned && !restored) {
	        // Skipped when state was restored, so a rotation does not reopen a drawer the user has
	        // already seen.
	        openDrawer();
	    }
	
	    // Defer code dependent on restoration of previous instance state.
	    this.drawerLayout.post(new Runnable() {
	        @Override
	        public void run() {
	            // Posted so that the toggle icon syncs only after the drawer layout has restored
	            // its open or closed state.
	            drawerToggle.syncState();
	        }
	    });
	
	    this.drawerLayout.setDrawerListener(drawerToggle);
	}

	private void refreshProfile() {
		// The avatar display depends on the result of checkProfile. On error, the image at
		// getAvataUrl() is loaded into R.id.avatar with both caches off, so a freshly uploaded
		// image is fetched anew, and the default avatar is hidden. On success, the default avatar
		// is shown.
		Wenote.checkProfile(Utils.mApps.getUserNo(), new WenoteCallbacks() {

			@Override
			public void onError(String message) {
				BitmapAjaxCallback avatarCallback = new BitmapAjaxCallback();
				avatarCallback.url(Utils.mApps.getAvataUrl()).fileCache(false).memCache(false);
				aQuery.id(R.id.avatar).progress(R.id.progress).image(avatarCallback);
				avatarView.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(String result) {
				avatarView.setVisibility(View.VISIBLE);
			}
			
		});
	}
	
	public void openDrawer() {
	    // Requires setUp to have run, since drawerLayout and drawerContainer are bound there.
	    drawerLayout.openDrawer(drawerContainer);
	}
	
	public void closeDrawer() {
	    drawerLayout.closeDrawer(drawerContainer);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void selectItem(int position) {
	    // Records the position first, so that onSaveInstanceState saves it even when the view or
	    // drawer is not yet available.
	    topMenu.setMenu(position);

		if (mDrawerListView != null) {
	        mDrawerListView.setItemChecked(position, true);
	    }
	    // drawerLayout is still null when onCreateView calls this, before the activity has run
	    // setUp.
	    if (drawerLayout != null) {
	        drawerLayout.closeDrawer(drawerContainer);
	    }
	    if (drawerCallbacks != null) {
	        drawerCallbacks.onNavigationDrawerItemSelected(position);
	    }
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// The cast fails fast at attach time, so a host that does not implement the callbacks
	    	// is reported immediately instead of at the first selection.
	    	drawerCallbacks = (NavigationDrawerCallbacks) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
	    }
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	    // Cleared so that late drawer events do not call into a detached activity.
	    drawerCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("selected_navigation_drawer_position", topMenu.getMenu());
	    // captureUri may be null when no image flow has started; it is stored as is.
	    outState.putParcelable("capture_uri", captureUri);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Forward the new configuration the drawer toggle component.
	    drawerToggle.onConfigurationChanged(newConfig);
	}

	private ActionBar findActionBar() {
		return getActivity().getActionBar();
	}
	
	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
	    /**
	     * Called when an item in the navigation drawer is selected.
	     */
	    void onNavigationDrawerItemSelected(int position);
	    void onDrawerOpened();
	    void onDrawerClosed();
	}

	private void onHeaderClicked() {
		if (Utils.mApps.debuggable) {
            // Both branches open the same profile popup anchored to the header.
            showPopupMenu(headerView);
        } else {
            showPopupMenu(headerView);
        }
	}

    public void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        // The profile menu offers register, capture and delete. The listener returns false, so the
        // click is not marked as consumed.
        menuInflater.inflate(R.menu.profile, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_image_reg) {
                    pickImage();
				} else if (item.getItemId() == R.id.menu_image_capture) {
					captureImage();
				} else if (item.getItemId() == R.id.menu_image_del) {
					removeProfileImage();
				}
                return false;
            }
        });
        popupMenu.show();
    }
	    
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image straight to this file. The same URI is then cropped in
        // place and uploaded.
        captureUri = createTempImageUri();    
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        // Capture, gallery pick and crop results are all handled in onActivityResult.
        startActivityForResult(intent, RequestCodes.ACTION_IMAGE_FROM_CAPTURE);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Asks for any app that can pick from an image directory. The chosen item's content URI
        // comes back in the result intent's data.
        intent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(intent, RequestCodes.ACTION_IMAGE_FROM_ALBUM);
    }
    
    private Uri createTempImageUri() {
    	// The name is unique per millisecond, for example "tmp_1000.jpg" when currentTimeMillis is
    	// 1000. The file lives in the external storage root.
    	String fileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg" ;
    	return Uri.fromFile(new File(Environment.getExternalStorageDirectory(),fileName));
    }
        
    private File getPathFromUri(Uri uri) {
        String[] projection = new String[] { MediaStore.Images.Media.DATA };

        // With no URI, the query runs over all external images sorted newest-modified first, so
        // the first row is the most recently modified image.
        if (uri == null) uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // Returns null on a null or empty cursor, closing the cursor when there is one. The caller
        // then drops the pick.
        if(cursor == null || cursor.getCount() < 1) {
            if (cursor != null) cursor.close();
            return null;
        }

        String path;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read, which is the picked item for a single-item URI.
            cursor.moveToFirst();

            path = cursor.getString(column_index);
        } finally {
            cursor.close();
        }
        return new File(path);
    }
    
    /**
     * Returns true only when the source opened and copyStream finished. Any IOException, including
     * a missing source, yields false.
     */
    public static boolean copyFile(File src, File dst) {
        boolean ret = false;
        try {
            InputStream in = new FileInputStream(src);
            try {
                if (copyStream(in, dst)) ret = true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ret = false;
        }
        return ret;
    }

	private static boolean copyStream(InputStream input, File dst) {

		boolean ret = false;
		try {
			OutputStream output = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[4096];
				int count = 0;
				// Copies in 4 KB chunks until read returns -1 at end of stream. The output is
				// closed even on error, and an IOException leaves the result false.
				while ((count = input.read(buffer)) >= 0) {
					output.write(buffer, 0, count);
				}
			} finally {
				output.close();
			}
			ret = true;
		} catch (IOException e) {}
		return ret;
	}    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step ends the flow, and captureUri keeps its last value.
		if (resultCode != Activity.RESULT_OK) return;
		
		switch (requestCode) {
		case RequestCodes.ACTION_IMAGE_FROM_ALBUM: {
	        // The picked content URI is copied to a new temp file so that the crop step gets a
	        // plain file URI it can read and overwrite.
	        captureUri = data.getData();
	        File file = getPathFromUri(captureUri);
	        if (file == null) return;
	        captureUri = createTempImageUri();
	        // There is no break here, so a successful copy falls through into the crop case with
	        // the new temp URI.
	        if (!copyFile(file, new File(captureUri.getPath()))) return;
		}
		// picked images go on to the crop step as well
		case RequestCodes.ACTION_IMAGE_FROM_CAPTURE: {
			// The crop reads and writes the same captureUri.
			Intent intent = new Intent("com.android.camera.action.CROP");
	        // The crop reads the image from captureUri and writes its output back to the same
	        // file, which the next case then uploads.
	        intent.setDataAndType(captureUri, "image/*");
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
	        startActivityForResult(intent, RequestCodes.ACTION_CROP_FROM_CAMERA);
		}
			break;
		case RequestCodes.ACTION_CROP_FROM_CAMERA:
			// Crop done: uploads the file now at captureUri.
			uploadProfile(captureUri.getPath());
			break;
		}
    }
      
    private void uploadProfile(String path) {
    
    	try {
			File file = new File(path);
			// A missing file throws into the empty catch below, so the method ends without an
			// upload or a message.
			if(!file.exists()) throw new Exception();
	
			// The spinner is created once and placed over the profile image frame. Later uploads
			// only toggle its visibility.
			if(mBusyIndicator == null ) {
			    mBusyIndicator = new ProgressBar(Utils.mApps);
				mBusyIndicator.setIndeterminate(true);
				mBusyIndicator.setBackgroundResource(R.drawable.busy_transparent);
				profileImageFrame.addView(mBusyIndicator);
			}
			mBusyIndicator.setVisibility(View.VISIBLE);
		    // Both callbacks hide the spinner. Success re-runs refreshProfile, so the header shows
		    // the new image.
		    Wenote.uploadProfile(Utils.mApps.getUserNo(), file, new WenoteCallbacks() {
	
				@Override
				public void onError(String message) {
					Utils.ShowMessage(message);
					mBusyIndicator.setVisibility(View.GONE);
				}
	
				@Override
				public void onSuccess(String result) {
					refreshProfile();
					mBusyIndicator.setVisibility(View.GONE);
				}
				
			});
    	} catch (Exception e) {}
	}
    
	private void removeProfileImage() {
		// Does nothing while the default avatar is visible, so the server is asked to remove an
		// image only while the loaded image is displayed.
		if(avatarView.isShown())
			return;
		Wenote.removeProfile(Utils.mApps.getUserNo(), new WenoteCallbacks() {

			@Override
			public void onError(String message) {
				Utils.ShowMessage(message);
			}

			@Override
			public void onSuccess(String result) {
				// Refreshes the header after removal so that the avatar display reflects the
				// server's state.
				refreshProfile();
			}
			
		});
	}
	
}
