/*
 * Base for the app's alert-style dialog fragments. A static show adds the fragment under a tag,
 * first removing any fragment that already holds that tag, and passes a Bundle from
 * createArguments with requestCode, title and message. createDialog turns those arguments into a
 * cancelable AlertDialog, and cancelling reports result 0 through onResult, which passes the
 * stored requestCode, the result and the arguments to a listener. dismiss and
 * dismissAllowingStateLoss are deferred while no activity is attached and replayed in onStart, and
 * static helpers lock rotation, unlock it and hide a dialog by tag.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.zalleria.powwow.android.util.Utils;

public abstract class DialogFragmentHelper extends DialogFragment implements
        DialogInterface.OnClickListener {

	/**
	 * Receiver of results; when it is null, onResult falls back to the hosting activity if that
	 * activity implements DialogResultListener.
	 */
	private DialogResultListener listener = null;

	/**
	 * Records which kind of dismiss onStart should replay; it only matters while dismissPending is
	 * true.
	 */
	private boolean dismissAllowingStateLoss;
	private boolean dismissPending;

	public DialogFragmentHelper() {
		this.dismissAllowingStateLoss = false;
		this.dismissPending = false;
	}

	public DialogFragmentHelper(DialogResultListener listener) {
		this.dismissAllowingStateLoss = false;
		this.dismissPending = false;

		this.listener = listener;
	}

	public void setListner(DialogResultListener listener) {
		this.listener = listener;
	}

	public static boolean isLand(FragmentActivity activity) {
		if (activity == null)
			return false;

		Configuration configuration = activity.getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Locks the activity to its current orientation, and on FROYO and later picks the reverse
	 * variant from the display rotation; for example, landscape at ROTATION_270 requests
	 * SCREEN_ORIENTATION_REVERSE_LANDSCAPE, while ROTATION_0 or ROTATION_90 request plain
	 * landscape. A null activity or another orientation leaves the request unchanged.
	 */
	public static void disableRotation(FragmentActivity activity) {
		if (activity == null)
			return;

		Configuration cfg = activity.getResources().getConfiguration();
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getOrientation();

		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else {
				// In portrait, rotation 90 or 180 is locked as reverse portrait. Below FROYO, only
				// the plain orientation is requested.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else {
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}

	/**
	 * Releases the lock after 100 ms by requesting SCREEN_ORIENTATION_UNSPECIFIED, except for a
	 * ViewerActivity with auto-rotate turned off, which keeps its lock. The no-argument Handler
	 * posts to the calling thread's Looper, so this must run on a thread that has one.
	 */
	public static void enableRotation(final FragmentActivity activity) {
		if (activity == null)
			return;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				if (activity instanceof ViewerActivity
						&& !Utils.mApps.useAutoRotateScreen())
					return;

				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}, 100);
	}

	/**
	 * Removal and addition happen in one transaction, so the new dialog replaces the one with the
	 * same tag rather than stacking on it; commitAllowingStateLoss lets this run even after the
	 * activity has saved its state.
	 */
	protected static void show(FragmentActivity activity,
			DialogFragmentHelper dlgFrag, Bundle args, String TAG) {

		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(TAG);

		// Make all previous dialogs are removed before new one is created.
		if (prev != null)
			ft.remove(prev);

		dlgFrag.setArguments(args);
		ft.add(dlgFrag, TAG);

		ft.commitAllowingStateLoss();
	}

	protected static Bundle createArguments(String title, String message,
			int requestCode) {
		Bundle args = new Bundle();

		args.putInt("requestCode", requestCode);
		args.putString("title", title);
		args.putString("message", message);

		return args;
	}

	/**
	 * Reading requestCode back from the arguments lets one listener tell several dialogs apart;
	 * with null arguments no result is delivered.
	 */
	protected void onResult(int resultCode) {
		if (listener == null && getActivity() instanceof DialogResultListener) {
			DialogResultListener activitylistener = (DialogResultListener) getActivity();
			if (activitylistener != null)
				listener = activitylistener;
		}

		if (listener != null) {
			Bundle args = getArguments();
			if (args != null)
				listener.onDialogResult(args.getInt("requestCode"), resultCode,
						args);
		}
	}

	/**
	 * Needs the arguments set by show; without them getArguments returns null and this throws.
	 */
	protected String getTitle() {
		return getArguments().getString("title");
	}

	protected String getMessage() {
		return getArguments().getString("message");
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onResult(0);
	}

	/**
	 * When the dialog closes while the fragment is still attached to a manager, this removes the
	 * fragment through DialogFragment.dismiss and bypasses this class's deferred dismiss.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (getFragmentManager() != null)
			super.dismiss();
	}

	public AlertDialog createDialog() {
		AlertDialog dialog = LightAlertDialog.create(getActivity());
		dialog.setTitle(getTitle());
		dialog.setMessage(getMessage());
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);

		return dialog;
	}

	/**
	 * Any button closes the dialog; subclasses call this first and then handle the button.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Completes a dismiss that was requested while no activity was attached, using the kind
	 * recorded at that time.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (dismissPending)
			if (dismissAllowingStateLoss) {
				dismissAllowingStateLoss();
			} else {
				dismiss();
			}
	}

	@Override
	public void dismiss() {
		if (getActivity() != null) {
			dismissPending = false;
			super.dismiss();

		} else {
			dismissPending = true;
			dismissAllowingStateLoss = false;
		}
	}

	@Override
	public void dismissAllowingStateLoss() {
		if (getActivity() != null) {
			dismissPending = false;
			super.dismissAllowingStateLoss();

		} else {
			dismissPending = true;
			dismissAllowingStateLoss = true;
		}
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			// Clear the dismiss message of a retained dialog before its view is destroyed.
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The fragment under the tag must be a DialogFragmentHelper or the cast throws; a missing
	 * fragment is ignored.
	 */
	public static void hide(FragmentActivity activity, String TAG) {
		FragmentManager fm = activity.getSupportFragmentManager();

		DialogFragmentHelper dlgFrag = (DialogFragmentHelper) fm
				.findFragmentByTag(TAG);
		if (dlgFrag != null)
			dlgFrag.dismissAllowingStateLoss();
	}
}
