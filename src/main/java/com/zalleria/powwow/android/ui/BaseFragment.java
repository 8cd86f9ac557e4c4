/*
 * Base fragment that gives subclasses one shared progress spinner, toast helpers and small queries
 * on the host activity. ShowWait and HideWait share the progressDialogs field: showing again first
 * hides the old spinner, and onDestroy hides it before the fragment goes away. Each UI helper
 * checks getActivity() first and logs or does nothing when the fragment is detached.
 */
package com.zalleria.powwow.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.zalleria.powwow.android.ui.widget.ProgressDialogs;
import com.zalleria.powwow.android.util.Utils;

class BaseFragment extends Fragment{

	/**
	 * Holds the spinner currently shown, or null; HideWait clears it only while an activity is
	 * attached.
	 */
	private ProgressDialogs progressDialogs = null;
	
	
	protected Context getContext()
	{
		return this.getActivity().getApplicationContext();
	}
	
	public void ShowWait(final String message)
	{
		if(getActivity() == null)
		{
			Log.w("BaseFragment","View not attached to window manager");
		}else
		{
			if(progressDialogs != null){
				HideWait();
			}
			progressDialogs = new ProgressDialogs(getActivity());
			progressDialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialogs.setMessage(message);
			progressDialogs.show();
		}

	}

	public void ShowWait(final int id){
		ShowWait( Utils.mApps.getResources().getString(id));
	}

	public void HideWait()
	{
		if(getActivity() == null)
		{
			Log.w("BaseFragment","View not attached to window manager");
		}else
		{
			if(progressDialogs != null){
				progressDialogs.hide();
				// dismiss() can throw IllegalArgumentException when the dialog's window is no
				// longer attached; it is logged rather than rethrown so teardown continues.
				try{
					progressDialogs.dismiss();	
				} catch(IllegalArgumentException ee) {
					ee.printStackTrace();
					Log.w("BaseFragment", ee.toString());
				} 
				
			}
			progressDialogs = null;
		}

	}	
	
	public void invalidateOptionsMenu()
	{
		if(getActivity() != null)
		{
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	public void writeDPI()
	{
	}
	public boolean isLand()
	{
		int ori = getResources().getConfiguration().orientation;
		return ori == Configuration.ORIENTATION_LANDSCAPE;
	}

	public void ShowMessage(final String message)
	{
		if(getActivity()!= null)
		{
			Toast.makeText(getActivity(), message,Toast.LENGTH_LONG).show();
		}
	}	
	public void ShowMessage(final int id)
	{
		ShowMessage(getResources().getString(id));
	}

	@Override
	public void onDestroy()
	{
		// Runs before super.onDestroy() so the spinner is closed while the activity still exists.
		HideWait();
		super.onDestroy();
	}

	BaseFragment()
	{
	}
}
