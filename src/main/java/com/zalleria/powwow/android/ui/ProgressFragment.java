package com.zalleria.powwow.android.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Base of the list pages: a progress indicator shown while loading, and a content area filled by
 * setContentView(layoutId) once the activity is created. Pages in the tab strips are found through
 * IMenuInfo.
 */
public abstract class ProgressFragment extends BaseFragment implements IMenuInfo {

	private View mProgressContainer;
	private FrameLayout mContentContainer;
	private View mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(inflater.getContext());

		FrameLayout progressContainer = new FrameLayout(inflater.getContext());
		ProgressBar progressBar = new ProgressBar(inflater.getContext());
		progressBar.setIndeterminate(true);
		progressContainer.addView(progressBar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		progressContainer.setVisibility(View.GONE);

		FrameLayout contentContainer = new FrameLayout(inflater.getContext());

		root.addView(progressContainer, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(contentContainer, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mProgressContainer = progressContainer;
		mContentContainer = contentContainer;
		return root;
	}

	@Override
	public void onDestroyView() {
		mContentView = null;
		mContentContainer = null;
		mProgressContainer = null;
		super.onDestroyView();
	}

	/**
	 * Inflates the layout into the content area, replacing any earlier content.
	 */
	public void setContentView(int layoutResId) {
		View view = LayoutInflater.from(getActivity()).inflate(layoutResId, mContentContainer, false);
		if (mContentView != null) {
			mContentContainer.removeView(mContentView);
		}
		mContentContainer.addView(view);
		mContentView = view;
	}

	public View getContentView() {
		return mContentView;
	}

	/**
	 * true shows the content, false the progress indicator.
	 */
	public void setContentShown(boolean shown) {
		if (mContentContainer == null || mProgressContainer == null) {
			return;
		}
		if (shown) {
			mProgressContainer.setVisibility(View.GONE);
			mContentContainer.setVisibility(View.VISIBLE);
		} else {
			mProgressContainer.setVisibility(View.VISIBLE);
			mContentContainer.setVisibility(View.INVISIBLE);
		}
	}

}
