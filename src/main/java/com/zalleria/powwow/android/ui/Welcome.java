/*
 * Runs the app's welcome and login screen: a four-page intro pager with crossfading icons above
 * buttons for sign-up, guest entry, login, server settings and a direct connect code. onCreate
 * builds the views and calls fetchServerInfo, which starts a callback chain: server info (when the
 * app uses it), then Wenote.loadData, then registerDevice, then proceedAfterRegister. That last
 * step opens Main for guests, logs in through a stored cookie or session, or reveals the login
 * controls. A successful login loads the user's groups and opens Main. The connect-code path looks
 * up rooms, confirms in a dialog, then creates or reuses a DataTask, fetches its files and opens
 * DownActivity. Progress is shared through the global Utils.mApps object and four retry budgets
 * held in fields.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.zalleria.android.common.Preference;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.FileInfo;
import com.zalleria.android.wenote.client.model.MyGroup;
import com.zalleria.android.wenote.client.model.RoomInfo;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.WenoteCallbacks;
import com.zalleria.powwow.android.app.GlobalApp;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.ui.widget.ScrollViewEx;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Receives dialog results through onDialogResult and credentials from the login and sign-up dialog
 * fragments through onLoginRequest and onSignupRequest.
 */
public class Welcome extends BaseActivity implements View.OnClickListener, DialogResultListener, LoginDialogFragmentPhone.LoginListener, SignUpDialogFragmentPhone.SignupListener
{
	private FrameLayout rootView = null;
	private ScrollViewEx scrollViewRoot = null;

	private ViewPager introViewPager;
	private ViewGroup bottomPages;
	private ImageView iconImage1, iconImage2;
	private View loginSplash;
    private ImageButton settingsButton;
    private ImageButton settingsButton2;
    private AutoCompleteTextView directCodeInput;
    private Button retryButton;
    /**
     * Index of the last page the icon crossfade ran for, so each page change animates only once;
     * also indexes loginImageIds.
     */
    private int currentPage = 0;
	/**
	 * Each of these three arrays holds four entries, one per intro page, matching
	 * IntroPagerAdapter.getCount.
	 */
	private int[] loginImageIds;
	private int[] titleResIds;
	private int[] messageResIds;

	/**
	 * Read from the launching intent's "RequestCode" extra (-1 when absent) and forwarded to Main
	 * in openMain.
	 */
	private int requestCode = -1;
	/**
	 * Attempt budgets, each tested with a post-decrement, so a value of 5 allows five attempts
	 * before the guarded call stops; fetchServerInfo(true) and registerDevice both draw from
	 * initRetries. The retry button, signInAsGuest and onLoginRequest reset all four to 5.
	 */
	private int connectRetries = 5;
	private int loginRetries = 5;
	private int initRetries = 5;
	private int groupRetries = 5;
    /**
     * When true, loadInitialData skips data loading and onStart opens the sign-up dialog once,
     * then clears the flag.
     */
    private boolean signupAction;
    /**
     * Null means server info is unknown; showServerSettingIfNeeded then opens the settings dialog
     * instead of letting the user continue.
     */
    WenoteService.GetServerInfoWrapper serverInfo;
    
	/**
	 * Returns -1 when the extra is missing; setRequestCode writes the same key.
	 */
	private int readRequestCode(final Intent intent) {
		return intent.getIntExtra("RequestCode", -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("Welcome", "onCreate");
		super.onCreate(savedInstanceState);

		// On Google TV orientation is left free; other devices are locked to portrait unless they
		// count as extra-large tablets.
		if (this.getPackageManager().hasSystemFeature("com.google.android.tv")) {
            Log.d("TV Test", "Running on Google TV!");
		} else {
			if(!Utils.isXlargeTabletDevice(this))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Utils.isTabletDevice(this);
		Utils.mApps.isGuestLogin = false;
		
        Intent intent = getIntent();

        requestCode = readRequestCode(intent);
        Utils.mApps.isGuestLogin = false;
        boolean bLogout = intent.getBooleanExtra("isLogoutAction", false);
        signupAction = intent.getBooleanExtra("isSignupAction", false);

		// When the process is already running with a logged-in user and this is not a logout, the
		// activity closes at once, and none of the layout, views or listeners below are set up.
		if(Utils.isRunningProcess() && !bLogout && Utils.mApps.isLogin)
        {
			finish();
		}
        else
        {

			setContentView(R.layout.welcome);

			loginImageIds = new int[] {
					R.drawable.android_img_login_01, R.drawable.android_img_login_02, R.drawable.android_img_login_03, R.drawable.android_img_login_04
			};

			titleResIds = new int[] {
					R.string.welcome_title1, R.string.welcome_title2, R.string.welcome_title3, R.string.welcome_title4
			};
            // The appliance app type swaps only the third intro message.
            if( Utils.mApps.getAppType().equals("android.appliance")){
                messageResIds = new int[] {
                        R.string.welcome_msg1, R.string.welcome_msg2, R.string.welcome_msg3_ap, R.string.welcome_msg4
                };
            }else{
                messageResIds = new int[] {
                        R.string.welcome_msg1, R.string.welcome_msg2, R.string.welcome_msg3, R.string.welcome_msg4
                };
            }


			introViewPager = (ViewPager) findViewById(R.id.intro_view_pager);
			iconImage1 = (ImageView) findViewById(R.id.icon_image1);
			iconImage2 = (ImageView) findViewById(R.id.icon_image2);
			bottomPages = (ViewGroup) findViewById(R.id.bottom_pages);
			iconImage2.setVisibility(View.GONE);
			introViewPager.setAdapter(new IntroPagerAdapter());
			introViewPager.setPageMargin(0);
			introViewPager.setOffscreenPageLimit(1);
			introViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					// Acting on SETTLING starts the fade as soon as a fling settles; the
					// currentPage check stops a later IDLE for the same page from fading again.
					if(state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING)
					{
						if(currentPage != introViewPager.getCurrentItem())
						{
							currentPage = introViewPager.getCurrentItem();
							ImageView fadeOutView, fadeInView;
							// The two icon views take turns: whichever is visible fades out and
							// the other fades in with the new page's image.
							if(iconImage1.getVisibility() == View.VISIBLE)
							{
								fadeOutView = iconImage1;
								fadeInView = iconImage2;
							}
							else
							{
								fadeOutView = iconImage2;
                                fadeInView = iconImage1;
							}
							// Raising the incoming view keeps it drawn above the outgoing one
							// while both animate.
							fadeInView.bringToFront();
                            fadeInView.setImageResource(loginImageIds[currentPage]);
                            // Clearing both views cancels any fade still running from a quick
                            // earlier swipe before new animations start.
                            fadeInView.clearAnimation();
                            fadeOutView.clearAnimation();
                            
							Animation fadeOut = AnimationUtils.loadAnimation(Welcome.this, R.anim.icon_anim_fade_out);
							fadeOut.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									// Hiding the outgoing view once its fade ends is what makes
									// the visibility test above choose the right pair on the next
									// page change.
									fadeOutView.setVisibility(View.GONE);
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							Animation fadeIn = AnimationUtils.loadAnimation(Welcome.this, R.anim.icon_anim_fade_in);
							fadeIn.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
									// The incoming view turns visible at the start of its fade, so
									// both icons show while the fade runs.
									fadeInView.setVisibility(View.VISIBLE);
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
								}
							});
							fadeOutView.startAnimation(fadeOut);
                            fadeInView.startAnimation(fadeIn);
						}
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageSelected(int arg0) {
				}
			});

			scrollViewRoot = (ScrollViewEx)findViewById(R.id.scrollViewRoot);
			rootView = (FrameLayout)findViewById(R.id.rootView);

			// Fires after every layout pass, such as the keyboard opening or views changing
			// visibility, so the scroll view is pushed back to the bottom each time.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// scroll to bottom
					scrollToBottom();
				}
			});

			((Button)findViewById(R.id.btnSignUp)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// loginSplash is assigned further down; this check reads it only when clicked,
					// and ignores clicks while the splash covers a login in progress.
					if(loginSplash.getVisibility() != View.VISIBLE)
						showSignUpDialog();
				}
			});
			Button guestBtn = (Button)findViewById(R.id.btnSigninAsGuest);
			guestBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(loginSplash.getVisibility() != View.VISIBLE)
						signInAsGuest();
				}
			});
			Button loginBtn = (Button)findViewById(R.id.btnLogin);
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(loginSplash.getVisibility() != View.VISIBLE)
						showLoginDialog();
		        }
			});
            // Appliance builds hide the guest and sign-up buttons, which leaves only login and the
            // connect code.
            if(Utils.mApps.getAppType().equals("android.appliance")){
                guestBtn.setVisibility(View.GONE);
                Button signupBtn = (Button)findViewById(R.id.btnSignUp);
                signupBtn.setVisibility(View.GONE);
            }

			final Button goBtn = (Button)findViewById(R.id.btnGo);
			goBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// If the server-settings dialog opened, the click stops there; otherwise an
					// empty code shows an alert and a non-empty code starts the room lookup. The
					// field is cleared in both branches.
					if(!showServerSettingIfNeeded(false)){
						if(directCodeInput.getText().toString().trim().isEmpty()){
							Utils.ShowMessage(R.string.alert_input_connect_code);
							directCodeInput.setText("");
						}
						else{
							getRoomInfoByConnectCode(directCodeInput.getText().toString().trim());
							directCodeInput.setText("");
						}
					}
				}
			});

			// The watcher below enables Go only while the code field holds at least one character.
			goBtn.setEnabled(false);

			directCodeInput = (AutoCompleteTextView)findViewById(R.id.inputDirectCode);
			loginSplash = findViewById(R.id.login_splash);

			directCodeInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
					if(directCodeInput.getText().toString().length() > 0)
						goBtn.setEnabled(true);
					else
						goBtn.setEnabled(false);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			// The code field stays disabled until hideLoginSplash enables it, which happens when
			// no automatic login is under way.
			directCodeInput.setEnabled(false);

			retryButton = (Button)findViewById(R.id.btnRetry);
			// Retry restores every budget and restarts at the cookie login, not at server info or
			// device registration.
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					connectRetries = 5;
					loginRetries = 5;
					initRetries = 5;
					groupRetries = 5;
					loginWithCookie();
				}
			});

			settingsButton = (ImageButton)findViewById(R.id.btnSettings);
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showServerSettingIfNeeded(true);
				}
			});

			settingsButton2 = (ImageButton)findViewById(R.id.btnSettings2);
			settingsButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showServerSettingIfNeeded(true);
				}
			});
			
            // The settings buttons show only when the app is set up to use init server info, the
            // same condition showServerSettingIfNeeded checks.
            if(Utils.mApps.useInitServerInfo()) {
            	settingsButton.setVisibility(View.VISIBLE);
            	settingsButton2.setVisibility(View.VISIBLE);
            }
            
			// Starts the startup chain using any cached server info instead of querying the
			// server.
			fetchServerInfo(false);            
            
			
		}
	}
	
	
	/**
	 * With a pending sign-up, only the controls are revealed (onStart opens the dialog); otherwise
	 * data is loaded and device registration follows whatever the load returns.
	 */
	private void loadInitialData() {
        if(signupAction) {
        	hideLoginSplash();
        	// move sign-up
        } else {
        	Wenote.loadData(1000, new WenoteApiAsyncTask.Callback() {
    			@Override
    			public void onResponse(WenoteService.BasicResultWrapper result) {
    				registerDevice(true);
    			}
    		});        	
        }		
	}

	private void showLoginDialog() {
        if(!showServerSettingIfNeeded(false)){
        	LoginDialogFragmentPhone.show("", "", "", this);
        }
	}
	
	/**
	 * Returns true only when the settings dialog was opened, and callers carry on only on false.
	 * Without init server info it never opens; otherwise it opens when force is set or serverInfo
	 * is still null.
	 */
	private boolean showServerSettingIfNeeded(boolean force) {
		boolean shown = false;
		if(Utils.mApps.useInitServerInfo())
		{
			if(serverInfo == null || force){
				DialogServerSetting.show(this, RequestCodes.SHOW_SERVER_SETTINGS, "");
				shown = true;
			}
		}
		return shown;
	}

	/**
	 * Guest entry drops any selected group and sets the guest flag before registering, so
	 * proceedAfterRegister opens Main directly.
	 */
	private void signInAsGuest() {
        if(!showServerSettingIfNeeded(false)){
            Utils.HideKeyBoard(directCodeInput);

    		//connect
    		connectRetries = 5;
    		loginRetries = 5;
    		initRetries = 5;
    		groupRetries = 5;
    		
    		Utils.mApps.isGuestLogin = true;
    		Utils.mApps.myGroup = null;
    		registerDevice(true);
        }
	}
	
	/**
	 * With retry false it uses the cached server info, or asks the user for settings when none is
	 * cached. With retry true, which the settings dialog's OK triggers, it queries the server,
	 * saves a good answer and continues to loadInitialData, and reopens settings on a null answer
	 * or once initRetries runs out.
	 */
	private void fetchServerInfo(final boolean retry) {
		if(Utils.mApps.useInitServerInfo()) {
			//server setting
			serverInfo = Wenote.getServerInfo();
			if(retry) {
				if(initRetries-- > 0) {
					Wenote.getServerInfo(new WenoteApiAsyncTask.Callback() {
						public void onResponse(WenoteService.BasicResultWrapper result) {
							if(result == null) {
								if(retry) {
									showServerSettingIfNeeded(true);
								} else {
									showRetryButton();
								}
							} else {
								serverInfo = (WenoteService.GetServerInfoWrapper) result;
								Wenote.setServerInfo(serverInfo);
								loadInitialData();
							}
						}
					});
				} else {
					showServerSettingIfNeeded(true);
				}
			} else {
				if(serverInfo != null) {
					Wenote.setServerInfo(serverInfo);
					loadInitialData();
				} else {
					showServerSettingIfNeeded(true);
				}
			}
		} else {
			loadInitialData();
		}
	}	
	
	/**
	 * Spends one initRetries attempt; once the budget is gone it shows the retry button. Every
	 * caller in this class passes force true, so install is called each time. The device is marked
	 * registered only on a non-null answer with a non-empty token, but the chain goes on either
	 * way.
	 */
	private void registerDevice(boolean force) {
		if(initRetries-- > 0) {
	        final String registrationId = Utils.mApps.getDeviceToken();
	        if(force || !GCMRegistrar.isRegisteredOnServer(Utils.mApps)) {
		        Wenote.install(registrationId, new WenoteApiAsyncTask.Callback() {
		    		@Override
		    		public void onResponse(WenoteService.BasicResultWrapper result)
		    		{
		            if (result!=null && !registrationId.equals(""))
		            	GCMRegistrar.setRegisteredOnServer(Utils.mApps, true);
		            proceedAfterRegister();
		    		}
		    	});
	        } else {
	        	proceedAfterRegister();
	        }	
		} else {
			showRetryButton();
		}
	}	
	
    /**
     * Guests get an empty user id and go to Main. With a stored cookie, a requireCookieAuth value
     * below 1 connects the session and any other value logs in with the cookie. Without a cookie
     * the login controls are revealed.
     */
    private void proceedAfterRegister() {
		if(Utils.mApps.isGuestLogin) {
			Utils.mApps.setUserId("");
			openMain();
        } else if(Wenote.existCookie()) {
    		if(Utils.mApps.requireCookieAuth < 1) {
    			connectSession();
    		} else {
    			loginWithCookie();
    		}
        } else {
    		hideLoginSplash();
        }    	
    }
		
    /**
     * Spends one loginRetries attempt and shows the splash. result.result must be a numeric
     * string, or parseInt throws. -104 clears requireCookieAuth and switches to connectSession;
     * -105 repeats registration; -8012 drops the cookies and asks for credentials; any other code
     * counts as success and the result is cast to UsersWrapper. A null answer shows the retry
     * button.
     */
    private void loginWithCookie() {
    	if(loginRetries-- > 0) {
    		retryButton.setVisibility(View.GONE);
        	showLoginSplash();
    		Wenote.login(new WenoteApiAsyncTask.Callback() {
    			@Override
    			public void onResponse(WenoteService.BasicResultWrapper result)
    			{
    		  	    if(result != null) {
    		  	    	int errcode = Integer.parseInt(result.result);
    		  	    	if(errcode == -104) {
    		  	    		Utils.mApps.requireCookieAuth = 0;
        			    	connectSession();
    		  	    	} else if(errcode == -105) {
    		  	    		registerDevice(true);
    		  	    	} else if(errcode == -8012) {
    		  	    		WenoteService.cookies = null;
    		  	    		hideLoginSplash();
    		  	    		showLoginDialog();
        			    } else {
    		            	WenoteService.UsersWrapper userWrapper = (WenoteService.UsersWrapper)result;
        			    	Utils.mApps.setLoginResult(userWrapper.map);
    		            	loadMyGroups();
        			    }
    		  	    } else {
    		  	    	showRetryButton();
    		  	    }
    			}
    		});
    	} else {
    		showRetryButton();
    	}	
    }
    
    /**
     * Unlike loginWithCookie, a null answer here goes to the login dialog instead of the retry
     * button, and an exhausted budget only hides the splash.
     */
    private void connectSession() {
    	if(connectRetries-- > 0) {
        	showLoginSplash();
            Wenote.connect("",  new WenoteApiAsyncTask.Callback() {
    			@Override
    			public void onResponse(WenoteService.BasicResultWrapper result)
    			{
    		  	    if(result != null) {
    		  	    	int errcode = Integer.parseInt(result.result);
    		  	    	if(errcode == -105) {
    		  	    		registerDevice(true);
    		  	    	} else if(errcode == -8012 || errcode == -104) { // -104: expired session, no user map
    		  	    		WenoteService.cookies = null;
    		  	    		hideLoginSplash();
    		  	    		showLoginDialog();
        			    } else {
        			    	// The analytics hit is sent only on a successful connect, before the
        			    	// user data is stored.
        			    	Utils.mApps.sendEventHitForAnalytics("SignInView", "로그인-로그인 Request", "로그인 횟수");
    		            	WenoteService.UsersWrapper userWrapper = (WenoteService.UsersWrapper)result;
    			        	Utils.mApps.setLoginResult(userWrapper.map);
    		            	loadMyGroups();
        			    }
    		  	    } else {
    		  	    	hideLoginSplash();
                        showLoginDialog();
    		  	    }
    			}
    		});
    	} else {
    		hideLoginSplash();
    	}	
    }
    
    /**
     * Without a current group it picks and saves the first group that passes checkEndDate; for
     * example, with [expired A, valid B] it saves B. With a current group it replaces it with the
     * fresh entry that has the same groupno, and clears it if that entry has no end date or fails
     * the check. A group missing from the list is kept unchanged. Main opens in every non-null
     * case; a null answer retries until groupRetries runs out.
     */
    private void loadMyGroups() {
		Wenote.getMyGroupList(new WenoteApiAsyncTask.Callback() {			
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				if(result != null) {
					WenoteService.MyGroupListWrapper grouplistWrapper = (WenoteService.MyGroupListWrapper)result;
					List<MyGroup> grouplist = grouplistWrapper.list;
					// The count covers all groups returned, including expired ones.
					Utils.mApps.myGroupCount = grouplist.size();
					for(int nIdx = 0; nIdx < grouplist.size(); nIdx++) {
						if(Utils.mApps.myGroup == null){
							if(Wenote.checkEndDate(grouplist.get(nIdx))){
								saveMyGroup(grouplist.get(nIdx));
								break;
							}
						}else{
							if(Utils.mApps.myGroup != null)
							{
								if(Utils.mApps.myGroup.groupno.equals(grouplist.get(nIdx).groupno)) {
									Utils.mApps.myGroup = grouplist.get(nIdx);
									
									if(Utils.mApps.myGroup != null){
										if(Utils.mApps.myGroup.enddate != null){
											if(!Wenote.checkEndDate(Utils.mApps.myGroup))
												Utils.mApps.myGroup = null;										
										}else{
											Utils.mApps.myGroup = null;	
										}
									}
									break;
								}

							}
						}
						
					}
					openMain();
				} else {
					if(groupRetries-- > 0) {
						loadMyGroups();
					} else {
						showRetryButton();
					}
				}
			}
		});    	
    }
    
    /**
     * Keeps the group in memory and saves it as JSON under the "MyGroup" preference; the refreshed
     * group set in loadMyGroups is kept only in memory.
     */
    private void saveMyGroup(MyGroup mgroup) {
    	Utils.mApps.myGroup = mgroup;
    	new Preference(Utils.mApps, "MyGroup", 0).putPrefrenceData("MyGroup", Utils.toJson(Utils.mApps.myGroup)); 
    }
    
    private void showSignUpDialog() {
        if(!showServerSettingIfNeeded(false)){
        	SignUpDialogFragmentPhone.show("", "", "", this);
        }
    }

    /**
     * The sign-up dialog opens once, because the flag is cleared. When onCreate reaches
     * loadInitialData directly, it reads the flag before this clears it.
     */
    @Override
    public void onStart()
    {
        Log.d("Welcome", "onStart");
        super.onStart();

        if(signupAction)
        {
            signupAction = false;
            showSignUpDialog();
        }

        Utils.mApps.sendScreenHitForAnalytics("Welcome");
    }

    /**
     * Drawables under the root view are unbound before the superclass teardown so their bitmaps
     * can be reclaimed.
     */
    @Override
    public void onDestroy()
    {
        Log.d("Welcome", "onDestroy");
        
        // Unbind Drawables
        Utils.unbindDrawables(findViewById(R.id.rootView));
        System.gc();
        
        super.onDestroy();
    }

	@Override
	public void onClick(View arg0) {

	}

    /**
     * Forwards the request code and any deep-link data URI to Main, then finishes so Welcome does
     * not stay on the back stack.
     */
    private void openMain() {
		Uri data = getIntent().getData();
		Intent intent = new Intent(getApplicationContext(), Main.class);
		Main.setRequestCode(intent, requestCode);
		if(data!=null) {
			intent.setData(data);
		}
		startActivity(intent);
        finish();    	
    }
	
    /**
     * On back pressed 
     */
    @Override
	public void onBackPressed()
    {    	
    	// The cast requires the application object to be a GlobalApp; the process kill is
    	// requested before normal back handling.
    	GlobalApp app = (GlobalApp) getApplicationContext();
    	app.requestKillProcess(this);        	    	
    	super.onBackPressed();
    }

    /**
     * After a successful sign-up it logs in with the same email and password. After a failure it
     * reopens the sign-up dialog with the entered values filled in.
     */
    @Override
    public void onSignupRequest(final String email, final String name, final String password)
    {
    	Utils.ShowWait(this, R.string.wait_for_signup);
        Wenote.signup(email, name, password, new WenoteCallbacks() {
    		@Override
            public void onSuccess(String msg) {
            	Utils.mApps.sendEventHitForAnalytics("SignUpView", "회원가입-가입 Request", "회원 가입 횟수");
        		Utils.HideWait();
        		onLoginRequest(email, password);
        		Utils.ShowMessageLong(msg);
            }
    		@Override
            public void onError(String msg) {
        		Utils.HideWait();
        		SignUpDialogFragmentPhone.show(email, name, password, Welcome.this);
            }
        });
    }

	/**
	 * Rotation is re-enabled for every result, but only positive-button results trigger an action,
	 * chosen by the request code.
	 */
	@Override
	public void onDialogResult(int requestCode, int resultCode, Bundle data) {
		
		DialogFragmentHelper.enableRotation(this); 
		switch (resultCode) {
		case DialogInterface.BUTTON_POSITIVE:
			switch(requestCode){
			case RequestCodes.LOGIN:
				doAuth(data);
				break;
			case RequestCodes.CONFERENCE_NEW:
				Intent intent = new Intent(this, UploadActivity.class);
				UploadActivity.setSelectTopMenu(intent, TopMenu.CONFERENCE_LECTURE);
				startActivity(intent);
				break;
			case RequestCodes.DIRECT_CONNECT_ROOM: // join meeting room
				joinConference(this, "");
				break;
            // OK in the settings dialog queries the server for fresh info through
            // fetchServerInfo(true).
            case RequestCodes.SHOW_SERVER_SETTINGS:
                Utils.HideKeyBoard(this);
                fetchServerInfo(true);
                break;
			}
		}
	}
	
	//login
	public void doAuth(Bundle data) {
        onLoginRequest(
        		ArgUtils.getUserId(data), ArgUtils.getPassword(data)
        		);
	}
	
	/**
	 * Resets all budgets, leaves guest mode and saves auto-login plus the credentials in the
	 * private "wenote" preferences; commit writes synchronously before connectSession starts. A
	 * null password keeps whatever password was stored before.
	 */
	@Override
    public void onLoginRequest(final String email, final String password)
    {
		//connect
		connectRetries = 5;
		loginRetries = 5;
		initRetries = 5;
		groupRetries = 5;
		Utils.mApps.isGuestLogin = false;
		
        Utils.mApps.isAutoLogin = true;
        Utils.mApps.setUserId(email);
        if(password!=null) Utils.mApps.setPassword(password);
		
		SharedPreferences pref = getSharedPreferences("wenote",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("autologin",true);
		edit.putString("userid",Utils.mApps.getEffectiveUserId());
		edit.putString("userpass",Utils.mApps.getPassword());
		edit.commit();
		
        connectSession();
    }

	/**
	 * joinConference runs before the guest flags are set at 721, so the join starts while the
	 * previous login state is still in place.
	 */
	public void showInputName()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(Utils.getString(R.string.join_meeting_room)); 
	    final EditText input = new EditText(this);
	    input.setHint(R.string.hint_input_name);
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
	    builder.setView(input);
	    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        { 
	            guestName = input.getText().toString();
	            Utils.mApps.guestName = guestName;
	            joinConference(Welcome.this, "");
				Utils.mApps.isGuestLogin = true;
				Utils.mApps.myGroup = null;
	        }
	    });
	    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	            dialog.cancel();
	        }
	    });
	    builder.show();	
	}

	/**
	 * guestName comes from showInputName; connectCode holds the last code looked up so
	 * ShowConnectCodeInputDlg can show it.
	 */
	private String guestName = "";
	private String connectCode = "";
	/**
	 * On a non-null answer it stores the room list, switches to guest mode and shows the
	 * confirmation dialog; a null answer only hides the wait dialog.
	 */
	public void getRoomInfoByConnectCode(final String code)
	{
		Utils.ShowWait(this, R.string.getting_room_info);
		Wenote.getRoomInfoByConnectCode(code, new WenoteApiAsyncTask.Callback()
		{
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result)
			{
				Utils.HideWait();
				if(result != null){
					WenoteService.RoomListWrapper roomWrapper = (WenoteService.RoomListWrapper) result;
					Utils.mApps.resultRoomList = roomWrapper.list;
					Utils.mApps.isGuestLogin = true;
					Utils.mApps.myGroup = null;
					connectCode = code;
					ShowConnectCodeInputDlg();
				}
			}
		});
	}

	/**
	 * Repeats the lookup in getRoomInfoByConnectCode without changing the guest flags, storing the
	 * code in the field that has the same name as the parameter.
	 */
	public void enterConference(final FragmentActivity activity, final String username, final String connectCode)
	{
		Utils.ShowWait(this, R.string.getting_room_info);
		Wenote.getRoomInfoByConnectCode(connectCode, new WenoteApiAsyncTask.Callback()
		{
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result)
			{
				Utils.HideWait();
				if(result != null){
					Utils.mApps.resultRoomList = ((WenoteService.RoomListWrapper)result).list;
					Welcome.this.connectCode = connectCode;
					ShowConnectCodeInputDlg();
				}
			}
		});
	}

	public void ShowConnectCodeInputDlg(){
		DiretConnectRoomDialog.show(this, RequestCodes.DIRECT_CONNECT_ROOM, connectCode);
	}
	/**
	 * First looks for an existing task whose task_comment matches a room id of the same task type,
	 * removes that room from the list, selects the task and applies its server address. Otherwise
	 * it creates one task per room with ids baseIdx+nIdx and selects the last one; for two rooms
	 * with baseIdx 1000 the ids are 1000 and 1001, and 1001 is selected. An empty room list leaves
	 * selectTaskIdx at 0.
	 */
	@SuppressWarnings("unchecked")
	private void joinConference(final FragmentActivity activity, final String username)
	{
		boolean bExistTask = false;
		for (Iterator<Long> itr = Utils.mApps.tasklist.keySet().iterator(); itr.hasNext();)
		{
			DataTask dbtask =  Utils.mApps.tasklist.get(itr.next());
			int roomIdLength = dbtask.task_comment.length();
			// Tasks with an empty room id can never match a room, so they are skipped.
			if(roomIdLength == 0)continue;

			for (int nIdx = 0; nIdx < Utils.mApps.resultRoomList.size(); nIdx++)
			{
				RoomInfo rinfo = Utils.mApps.resultRoomList.get(nIdx);
				if(dbtask.task_type == Utils.getTaskType(rinfo.type))
				{
					if(dbtask.task_comment.equals(rinfo.roomid))
					{
						bExistTask = true;
						// Removing at nIdx is followed straight away by the break, so the loop
						// never reads past the removed element.
						Utils.mApps.resultRoomList.remove(nIdx);
						Utils.mApps.selectTaskIdx = dbtask.task_idx;
						Utils.mApps.setRoomServerInfo(rinfo.svrip, rinfo.portno, rinfo.protocol);
						break;
					}					
				}
			}
			if(bExistTask)break;

		}
		if(!bExistTask)
		{
			long taskIdx = 0;
			long baseIdx = System.currentTimeMillis();
			for (int nIdx = 0; nIdx < Utils.mApps.resultRoomList.size(); nIdx++)
			{
				taskIdx = (baseIdx + nIdx);
				RoomInfo rinfo = Utils.mApps.resultRoomList.get(nIdx);
				String year, month, day, hour, minute, seconds, date;
				// cdatetime must hold at least 14 digits in year, month, day, hour, minute, second
				// order, or substring throws; the pieces are rejoined as "yyyy-MM-dd HH:mm:ss".
				year = rinfo.cdatetime.substring(0, 4);
				month = rinfo.cdatetime.substring(4, 6);
				day = rinfo.cdatetime.substring(6, 8);
				hour = rinfo.cdatetime.substring(8, 10);
				minute = rinfo.cdatetime.substring(10, 12);
				seconds = rinfo.cdatetime.substring(12, 14);
				date = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + seconds;
				DataTask dbtask = new DataTask(taskIdx, rinfo.title, rinfo.usernm, Utils.getTaskType(rinfo.type), "", date, (long) 1, rinfo.roomid, rinfo.svrip, rinfo.portno,
						rinfo.thumbnail, rinfo.chatopt, rinfo.dcodeopt, rinfo.groupno);

				if(rinfo.isPasswdReq())
					dbtask.task_secret = 1;
				if(rinfo.isSecretFile())
					dbtask.task_secure = 1;
				
				Utils.mApps.putTask(taskIdx, dbtask);
				
				// Called for every new room in turn, so the server info of the last room is the
				// one that stays set.
				Utils.mApps.setRoomServerInfo(Utils.mApps.resultRoomList.get(nIdx).svrip, Utils.mApps.resultRoomList.get(nIdx).portno,
						Utils.mApps.resultRoomList.get(nIdx).protocol);
				
			}
			Utils.mApps.selectTaskIdx = taskIdx;
		}
		// The room list is cleared once tasks are resolved, so each lookup result is used only
		// once.
		Utils.mApps.resultRoomList.clear();
		downloadRoomFiles(activity, username);
	}	

	/**
	 * Fetches the file list of the selected task's room and opens DownActivity. The task is
	 * fetched again after the async call, since it may have been removed meanwhile. It creates a
	 * directory named by the task index and, if another task already has the same room id, moves
	 * that task's directory and database index over to the current task.
	 */
	private void downloadRoomFiles(final FragmentActivity activity, final String username)
	{		
		final DataTask task = Utils.mApps.getTask(Utils.mApps.selectTaskIdx);
		if (task == null)
		{
			ShowMessage(R.string.alert_can_not_find_conference_info);
			return;
		}
		
		Utils.ShowWait(activity, R.string.getting_room_info);

		Wenote.getRoomFileList(task.task_comment, username, new WenoteApiAsyncTask.Callback()
		{
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result)
			{
				Utils.HideWait();
				if(result != null){
					if (Utils.mApps.getTask(Utils.mApps.selectTaskIdx) == null)
						return;
	
					Utils.mApps.roomFileList = ((WenoteService.FileListWrapper)result).list;
	
					File taskDir = new File(Utils.mApps.HOME_PATH + "/" + Utils.mApps.getTask(Utils.mApps.selectTaskIdx).task_idx);
					if(!taskDir.exists())
						taskDir.mkdir();
					DataTask curTask = Utils.mApps.getTask(Utils.mApps.selectTaskIdx);
					for (Iterator<Long> itr = Utils.mApps.tasklist.keySet().iterator(); itr.hasNext();)
					{
						long taskKey = itr.next();
						if(taskKey == curTask.task_idx)
							continue;
						DataTask checkTask = Utils.mApps.getTask(taskKey);			
						boolean sameRoom = checkTask.task_comment.equals(curTask.task_comment);
						if (sameRoom)
						{
							String oldTaskIdx = checkTask.task_idx + "";
							File oldTaskDir = new File(Utils.mApps.HOME_PATH + "/" + oldTaskIdx);
							// File.delete removes only an empty directory; clearing the freshly
							// made target lets renameTo move the old directory onto its path.
							if (taskDir.exists())
								taskDir.delete();
							// If the old directory is missing the task is merged anyway; if the
							// rename fails the old task is left in place.
							if (!oldTaskDir.exists() || oldTaskDir.renameTo(taskDir)) {
								DataManager.updateTaskIdx(checkTask.task_idx, curTask.task_idx);
								Utils.mApps.removeTask(checkTask.task_idx);
							}
							// Only the first other task for the same room is merged.
							break;
						}
					}
					if (activity != null)
					{
						// Type 4 tasks keep the full file list; other types are cut down to the
						// first file. Both open DownActivity from this activity.
						if (task.task_type==4)
						{
							Intent intent = new Intent(activity, DownActivity.class);
							startActivity(intent);
						}
						else
						{
							if (!Utils.mApps.roomFileList.isEmpty())
							{
								FileInfo filinfo = Utils.mApps.roomFileList.get(0);
								Utils.mApps.roomFileList.clear();
								Utils.mApps.roomFileList.add(filinfo);
							}

							Intent intent = new Intent(activity, DownActivity.class);
							startActivity(intent);
						}
					}
				}
			}
		});
	}	
	
	/**
	 * Writes the extra that readRequestCode reads, with the same key.
	 */
	public static void setRequestCode(final Intent intent, final int requestCode) {
		intent.putExtra("RequestCode", requestCode);
	}
	
	private void scrollToBottom() {
		
		// The 100 ms delay lets the layout pass that triggered this finish before scrolling to the
		// end.
		scrollViewRoot.postDelayed(new Runnable() {
	        public void run() {
	        	scrollViewRoot.fullScroll(View.FOCUS_DOWN);
	        }
	    }, 100);
	}
	
	private void showRetryButton() {
		retryButton.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * The splash and the code field always change together; the splash's visibility also blocks
	 * the sign-up, guest and login buttons.
	 */
	private void showLoginSplash() {
		directCodeInput.setEnabled(false);
		loginSplash.setVisibility(View.VISIBLE);
	}
	
	private void hideLoginSplash() {
		directCodeInput.setEnabled(true);
		// INVISIBLE keeps the splash's space in the layout, so revealing the controls does not
		// move the other views.
		loginSplash.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Supplies the intro pages; the page count must match the length of the three resource arrays,
	 * which it indexes by position.
	 */
	private class IntroPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = View.inflate(container.getContext(), R.layout.welcome_view, null);
			TextView title = (TextView) view.findViewById(R.id.header_text);
			TextView message = (TextView) view.findViewById(R.id.message_text);
			// The page is added at index 0 of the container and returned as its own key, which
			// isViewFromObject compares by equality.
			container.addView(view, 0);
			title.setText(getString(titleResIds[position]));
			// Message strings are parsed as HTML, so markup in them shows as styled text.
			message.setText(Html.fromHtml(getString(messageResIds[position])));
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Each child of bottomPages is an indicator for one page: the current one turns black and
		 * the rest gray. An indicator past page 3 would never be current.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			int c = bottomPages.getChildCount();
			for(int i = 0; i < c; i++) {
				View view = bottomPages.getChildAt(i);
				if(i == position) {
					view.setBackgroundColor(Color.BLACK);
				} else {
					view.setBackgroundColor(0xffaaaaaa);
				}
			}
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores anything passed in.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}	
	
}
