/*
 * Builds a list cell for a task and binds an ItemTask to its title, name, date, background image,
 * secure icon, avatar and edit-mode checkbox. The constructor inflates cell_main_task_list into
 * the view and caches its children. init then fills them in, and does nothing if the task index
 * equals the one it bound last time. The background comes from the first source that applies: a
 * cached snap.bg file in the task's folder under HOME_PATH; if the thumbnail URL is empty, a MuPdf
 * page render for type 9 titles that need no conversion, otherwise a shared default bitmap; and if
 * the URL is set, that thumbnail loaded over the network by AQuery.
 */
package com.zalleria.powwow.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.RatioDrawable;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.models.ItemTask;
import com.zalleria.powwow.android.ui.widget.MarqueeTextView;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;

public class ItemTaskView extends LinearLayout {
	public GlobalApps mApps;

	public View mShowLay = null;
	public ImageView mBack = null;
	public MarqueeTextView mTitle = null;
	public TextView mName = null;
	public TextView mDate = null;
	public ImageView mOnAir = null;
	public ImageView mSecure = null;
	private ImageView checkbox = null;
	/**
	 * Bound to this view, so aq.id(...) looks up children inside this cell only.
	 */
	protected AQuery aq;

	public ItemTask aItem;
	/**
	 * The last task that init bound; it is used only for the same-index shortcut.
	 */
	private ItemTask mBoundItem = null;

	public ItemTaskView(Context context, ItemTask item) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cell_main_task_list, this, true);

		mApps = (GlobalApps) context.getApplicationContext();
		aItem = item;

		mBack = (ImageView) findViewById(R.id.task1);
		mShowLay = findViewById(R.id.show_lay1);
		mSecure = (ImageView) findViewById(R.id.secure1);
		mTitle = (MarqueeTextView) findViewById(R.id.onetitle1);
		mName = (TextView) findViewById(R.id.onename1);
		mDate = (TextView) findViewById(R.id.onedate1);
		checkbox = (ImageView) findViewById(R.id.imgCheckbox);

		// The title has to be selected for its marquee to scroll, and it is made non-focusable so
		// it does not take focus.
		mTitle.setSelected(true);
		mTitle.setEnabled(true);
		mTitle.setFocusable(false);

		aq = new AQuery(this);
	}

	/**
	 * Static, so it is decoded once and shared by every ItemTaskView in the process; both branches
	 * below decode the same resource.
	 */
	private static Bitmap defaultBitmap = null;
	/**
	 * Passed as the image ratio both to AQuery callbacks and to RatioDrawable.
	 */
	float ratio = 0.69375f;

	private Drawable createDrawable(ImageView iv, Bitmap bitmap, float ratioWidth,
			float anchor) {
		// A positive ratioWidth gives a RatioDrawable that scales to iv at that ratio; zero or a
		// negative value gives a plain BitmapDrawable.
		if (ratioWidth > 0)
			return new RatioDrawable(iv.getResources(), bitmap, iv, ratioWidth,
					anchor);
		else
			return new BitmapDrawable(iv.getResources(), bitmap);
	}

	public void init(Context context, final ItemTask item) {

		// skip rebinding when the view already shows this task
		if (mBoundItem != null && mBoundItem.mIdx == item.mIdx) {
			// Only mIdx is compared, so a task with a new title, date or check state but the same
			// index keeps the old display until another task is bound.
			return;
		}
		mBoundItem = item;
		aItem = item;

		// Index 0 hides the detail layout, and the check below also skips every image load for it.
		if (item.mIdx == 0) {
			mShowLay.setVisibility(View.GONE);
		} else {
			mShowLay.setVisibility(View.VISIBLE);
		}

		mTitle.setText(item.mTitle);
		mName.setText(item.mName);
		mDate.setText(item.getFormatedDate());
		mBack.setVisibility(View.VISIBLE);

		startMarquee(mTitle);

		// Images, the secure icon and the avatar are set only for positive indices.
		if (item.mIdx > 0) {
			try {
				BitmapAjaxCallback cb = new BitmapAjaxCallback();
				cb.anchor(1.0f);
				long idx = item.mIdx;
				File bgfile = new File(
						mApps.HOME_PATH + "/" + idx + "/snap.bg");
				if (bgfile.exists()) {
					// The cached background is read from the local file path with a file fade-in,
					// scaled to the width the view has right now.
					cb.fileCache(true).memCache(true).targetWidth(getWidth()).ratio(ratio).animation(AQuery.FADE_IN_FILE)
							.url(mApps.HOME_PATH + "/" + idx + "/snap.bg");
					aq.id(R.id.task1).progress(R.id.progress).image(cb);
				} else {
					// A null thumbnail throws here and ends in the catch below, which skips the
					// secure icon and avatar for this bind.
					if (item.mThumbnail.equals("")) {
						if (item.mType == 9 && !Utils.needConvert(item.mTitle)) {
							String path = Utils.mApps.HOME_PATH + "/" + item.mTitle;
							ImageProviderForMuPdf.getInstance(Utils.mApps)
							.loadImage(mBack, path, ratio, 1.0f, null);
						} else {
							// The resource is decoded only on the first fallback in the process;
							// later cells reuse the bitmap.
							if (defaultBitmap == null) {
								mBack.setImageBitmap(null);

								if (item.mType == 0) {
									defaultBitmap = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.default_img);
								} else {
									defaultBitmap = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.default_img);
								}
							}

							Drawable drawable = createDrawable(mBack, defaultBitmap, ratio, AQuery.ANCHOR_DYNAMIC);

							mBack.setImageDrawable(drawable);
						}
					} else {
						// The thumbnail's cache entry expires after 9,000,000 ms, that is 2.5
						// hours; the avatar below uses 900,000 ms, 15 minutes.
						cb.expire(9000000);
						cb.fileCache(true).memCache(true).targetWidth(getWidth()).ratio(ratio).animation(AQuery.FADE_IN_NETWORK)
								.url(item.mThumbnail);
						aq.id(R.id.task1).progress(R.id.progress).image(cb);
					}
				}

				if (item.mSecret == 1) {
					mSecure.setVisibility(View.VISIBLE);
				} else {
					mSecure.setVisibility(View.GONE);
				}

				BitmapAjaxCallback avatarCallback = new BitmapAjaxCallback();
				avatarCallback.expire(900000).fileCache(true).memCache(true).animation(AQuery.FADE_IN_NETWORK)
						.url(item.avataUrl);
				aq.id(R.id.imgAvatar).progress(R.id.progress).image(avatarCallback);

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		// Edit mode is a single app-wide flag, so every cell shows or hides its checkbox together;
		// the drawable follows item.isChecked.
		if (mApps.isEditTaskList) {
			if (item.isChecked) {
				checkbox.setBackgroundResource(R.drawable.input_check);
			} else {
				checkbox.setBackgroundResource(R.drawable.input_uncheck);
			}
			checkbox.setVisibility(View.VISIBLE);
		} else {
			checkbox.setVisibility(View.GONE);
		}

	}

	public void startMarquee(final TextView textView) {
		if (textView != null) {
			// The marquee settings are applied 300 ms after posting; a repeat limit of -1 makes
			// the text scroll without end.
			textView.postDelayed(new Runnable() {
				public void run() {
					textView.setHorizontallyScrolling(true);
					textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					textView.setSelected(true);
					textView.setSingleLine(true);
					textView.setMarqueeRepeatLimit(-1);
				}
			}, 300);
		}
	}
	
	public void setTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
		
	}
}
