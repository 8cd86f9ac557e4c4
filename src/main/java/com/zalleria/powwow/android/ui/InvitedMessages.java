/*
 * Shows an incoming invitation, delivered as a VIEW intent whose URI carries title, message,
 * connect code and badge as query parameters, in an alert that can appear over the lock screen and
 * wake the display. A CPU wake lock is taken one second after creation and released by a
 * five-second timer, by either dialog button, by the dialog's dismissal, and in onDestroy, so it
 * never outlives the activity. Attending either joins through the running main screen and brings
 * the app's task to the front, or starts Welcome with the same URI when no main screen exists. Any
 * other intent action finishes the activity straight away.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.PushWakeLock;
import com.zalleria.powwow.android.util.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InvitedMessages extends Activity {

	Dialog dialog;
	Timer timer;
	Handler handler;

	public InvitedMessages() {
		super();
		dialog = null;
		timer = null;
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * Moves to the front every running task whose base activity name contains the app's package,
	 * keeping the home screen behind it; below Honeycomb it does nothing.
	 */
	protected void moveToFront() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(Integer.MAX_VALUE);
			for (int i = 0; i < runningTaskInfos.size(); i++) {
				Log.d("Executed app", "Application executed : "
						+ runningTaskInfos.get(i).baseActivity.toShortString()
						+ "\t\t ID: " + runningTaskInfos.get(i).id + "");
				if (runningTaskInfos.get(i).baseActivity.toShortString().indexOf("com.zalleria.powwow.android") > -1) {
					am.moveTaskToFront(runningTaskInfos.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
				}
			}
		}
	}

	private void handleIntent(Intent intent) {
		final Uri uri = intent.getData();
		String title = uri.getQueryParameter("title");
		final String connectCode = uri.getQueryParameter("connectCode");
		String msg = uri.getQueryParameter("msg");

		String badge = uri.getQueryParameter("badge");
		// The badge parameter is optional; when present it must parse as an integer, or parseInt
		// throws NumberFormatException before the dialog is built.
		if (badge != null) {
			updateBadgeCount(Integer.parseInt(badge));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(R.drawable.ic_launcher);

		builder.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						PushWakeLock.releaseCpuLock();

						finishActivity();
					}
				});
		// The Attend button is offered only if no file viewer is running when the invitation
		// arrives, and the check repeats at click time in case one has started since.
		if (!FileViewerActivity.isRunning) {
			builder.setNegativeButton(R.string.attend,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (FileViewerActivity.isRunning) {
								Utils.ShowMessage(R.string.alert_already_attending_another_room);
							} else if (Utils.mApps.main == null) {
								Intent i = new Intent(InvitedMessages.this,
										Welcome.class);
								i.setData(uri);
								startActivity(i);
							} else {
								Utils.mApps.main.enterConference(connectCode);
								moveToFront();
							}

							PushWakeLock.releaseCpuLock();

							finishActivity();
						}
					});
		}
		builder.setTitle(title);
		builder.setMessage(msg);
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				PushWakeLock.releaseCpuLock();

				finishActivity();
			}
		});
		// Touches outside the dialog are ignored, so it closes only through its buttons, each of
		// which also finishes the activity.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The theme has to be chosen before super.onCreate for it to apply to the window.
		if (PushWakeLock.isLockScreen(this)) {
			setTheme(R.style.Theme_Wenote_Black);
		}
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			handleIntent(intent);
			TimerTask releaseCPULockTask = new TimerTask() {
				@Override
				public void run() {

					PushWakeLock.releaseCpuLock();

				}
			};
			timer = new Timer();
			timer.schedule(releaseCPULockTask, 5000);
		} else {
			finishActivity();
		}

		// The acquire is posted even when the activity is finishing; onDestroy removes it if it
		// has not yet run.
		handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				PushWakeLock.acquireCpuWakeLock(InvitedMessages.this);
			}
		};

		handler.postDelayed(r, 1000);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		PushWakeLock.releaseCpuLock();
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Back presses are swallowed so the invitation can only be closed through the dialog; exit()
	 * still performs the normal back action.
	 */
	@Override
	public void onBackPressed() {
	}

	public void exit() {
		super.onBackPressed();
	}

	/**
	 * Broadcasts the new count together with this activity's package and class names as extras of
	 * a BADGE_COUNT_UPDATE intent.
	 */
	public void updateBadgeCount(int badge) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", badge);
		intent.putExtra("badge_count_package_name", getComponentName()
				.getPackageName());
		intent.putExtra("badge_count_class_name", getComponentName()
				.getClassName());
		sendBroadcast(intent);
	}

}
