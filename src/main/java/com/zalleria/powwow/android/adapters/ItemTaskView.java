/*
 * Shows one task as a list cell, with its title, owner name, date, thumbnail, avatar, secure
 * marker and an edit-mode checkbox. The constructor inflates the cell layout, finds its child
 * views and binds an AQuery to this view. init then fills those views from an ItemTask, but only
 * when no item was given to the constructor or the new item's mIdx differs from that one. The
 * thumbnail comes from a local snap.bg file if one exists, otherwise from a PDF render or a shared
 * default bitmap when the item has no thumbnail URL, otherwise from that URL over the network. The
 * default bitmap is static, so every cell shares one decoded copy.
 */
package com.zalleria.powwow.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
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
import com.zalleria.powwow.android.ui.widget.CircularImageView;
import com.zalleria.powwow.android.ui.widget.MarqueeTextView;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;

public class ItemTaskView extends LinearLayout {
    public View mShowLay = null;
    public ImageView mBack = null;
    public MarqueeTextView mTitle = null;
    public TextView mName = null;
    public TextView mDate = null;
    public ImageView mOnAir = null;
    public ImageView mSecure = null;
    private ImageView mCheckedAlpha = null;
    private LinearLayout mFrameTaskItem = null;
    public ImageView mImgCheckBox = null;
    private CircularImageView mAvatar;

    public int parentWidth;
    /**
     * Passed as the ratio to the AQuery thumbnail loads and to RatioDrawable, so loaded and
     * default thumbnails are shaped the same way.
     */
    float mRatio = 0.69375f;
    public GlobalApps mApps;
    public ItemTask aItem;
    /**
     * Decoded on first need and then reused by every ItemTaskView instance, so later cells skip
     * the decode.
     */
    private static Bitmap defaultBitmap = null;

    /**
     * Bound to this view, so aq.id(...) lookups resolve against this cell's children.
     */
    protected AQuery aq;

    /**
     * The item passed here is kept in aItem and is what init compares against; init never replaces
     * it.
     */
    public ItemTaskView(Context context, ItemTask aItem) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.cell_main_task_list, this, true);

        // Assumes the application object is a GlobalApps; HOME_PATH and isEditTaskList are read
        // from it in init.
        mApps = (GlobalApps) context.getApplicationContext();
        this.aItem = aItem;

        mBack = (ImageView) findViewById(R.id.task1);
        mShowLay = findViewById(R.id.show_lay1);
        mSecure = (ImageView) findViewById(R.id.secure1);
        mCheckedAlpha = (ImageView) findViewById(R.id.checked_alpha);
        mFrameTaskItem = (LinearLayout) findViewById(R.id.frameTaskItem);

        mTitle = (MarqueeTextView)findViewById(R.id.onetitle1);
        mName = (TextView) findViewById(R.id.onename1);
        mDate = (TextView) findViewById(R.id.onedate1);

        mImgCheckBox = (ImageView) findViewById(R.id.imgCheckbox);
        mAvatar = (CircularImageView) findViewById(R.id.imgAvatar);

        mTitle.setSelected(true);
        mTitle.setEnabled(true);
        mTitle.setFocusable(false);
        aq = new AQuery(this);
    }

    /**
     * A positive ratio gives a RatioDrawable fitted to the view at that ratio and anchor; zero or
     * a negative ratio gives a plain BitmapDrawable with no reshaping.
     */
    private Drawable createDrawable(final ImageView view, final Bitmap source, float ratio, float anchor) {
        if (ratio > 0)
            return new RatioDrawable(view.getResources(), source, view, ratio, anchor);
        else
            return new BitmapDrawable(view.getResources(), source);
    }

    /**
     * item must be non-null because its mIdx is read at once. Every binding step is skipped when
     * item.mIdx equals the constructor item's mIdx. isScroller only gates the image, secure-marker
     * and avatar block; text and checkbox are still bound when it is false.
     */
    public void init(Context context, final ItemTask item, boolean isScroller) {
        if (aItem == null || aItem.mIdx != item.mIdx) {
            // An mIdx of 0 hides the show_lay1 group and also skips all image loading below, which
            // requires mIdx > 0.
            if (item.mIdx == 0) {
                mShowLay.setVisibility(View.GONE);
            } else {
                mShowLay.setVisibility(View.VISIBLE);
            }

            mTitle.setText(item.mTitle);
            mName.setText(item.mName);
            mDate.setText(item.getFormatedDate());
            mBack.setVisibility(View.VISIBLE);

            // Marquee settings are applied 300 ms later by startMarquee, not immediately.
            startMarquee(mTitle);

            if (item.mIdx > 0 && isScroller) {
                try {
                    BitmapAjaxCallback bitmapCallback = new BitmapAjaxCallback();
                    String thumbPath;
                    bitmapCallback.anchor(1);
                    long idx = item.mIdx;
                    // For example, mIdx 42 checks HOME_PATH + "/42/snap.bg"; a local snapshot wins
                    // over any thumbnail URL.
                    thumbPath = mApps.HOME_PATH + "/" + idx + "/snap.bg";
                    File file = new File(thumbPath);
                    if (file.exists()) {
                        bitmapCallback.fileCache(true).memCache(true).targetWidth(getWidth()).ratio(mRatio).animation(AQuery.FADE_IN_FILE).url(thumbPath);
                        aq.id(R.id.task1).progress(R.id.progress).image(bitmapCallback);
                    } else if (item.getThumbnailUrl().equals("")) {
                        if (item.mType == 9) {
                            // The title names a file under HOME_PATH that ImageProviderForMuPdf
                            // renders into mBack, at the same ratio as the other thumbnails.
                            if (!Utils.needConvert(item.mTitle)) {
                                String srcPath = Utils.mApps.HOME_PATH + "/" + item.mTitle;
                                ImageProviderForMuPdf.getInstance(Utils.mApps).loadImage(mBack, srcPath, mRatio, 1.0f, null);
                            } else {
                                // mBack is cleared only while the shared bitmap is first decoded;
                                // later cells go straight to wrapping the cached bitmap.
                                if (defaultBitmap == null) {
                                    mBack.setImageBitmap(null);
                                    if (item.mType == 0) {
                                        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_img);
                                    } else {
                                        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_img);
                                    }
                                }
                                // Wrapping the default image in a RatioDrawable keeps its shape
                                // the same as network thumbnails loaded at mRatio.
                                Drawable drawable = createDrawable(mBack, defaultBitmap,  mRatio, AQuery.ANCHOR_DYNAMIC);
                                mBack.setImageDrawable(drawable);
                            }
                        } else {
                            if (defaultBitmap == null) {
                                mBack.setImageBitmap(null);
                                if (item.mType == 0) {
                                    defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_img);
                                } else {
                                    defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_img);
                                }
                            }
                            Drawable drawable = createDrawable(mBack, defaultBitmap,  mRatio, AQuery.ANCHOR_DYNAMIC);
                            mBack.setImageDrawable(drawable);
                        }

                    } else {
                        // AQuery treats this as milliseconds, so a cached thumbnail younger than
                        // 9,000,000 ms (150 minutes) is reused instead of fetched again.
                        bitmapCallback.expire(9000000);
                        bitmapCallback.fileCache(true).memCache(true).targetWidth(getWidth()).ratio(mRatio).animation(AQuery.FADE_IN_NETWORK).url(item.getThumbnailUrl());
                        aq.id(R.id.task1).progress(R.id.progress).image(bitmapCallback);
                    }

                    // Only mSecret == 1 shows the marker; any other value hides it, which also
                    // clears a marker left by a reused cell.
                    if (item.mSecret == 1) {
                        mSecure.setVisibility(View.VISIBLE);
                    }else{
                        mSecure.setVisibility(View.GONE);
                    }

                    // Avatar image
                    BitmapAjaxCallback callback = new BitmapAjaxCallback();
                    // Avatar cache entries last 900,000 ms, that is 15 minutes, far shorter than
                    // thumbnails.
                    callback.expire(900000);
                    callback.fileCache(true).memCache(true).animation(AQuery.FADE_IN_NETWORK).url(item.avataUrl);
                    aq.id(R.id.imgAvatar).progress(R.id.progress).image(callback);
                    Log.e("ItemTaskView", String.format("%s, %s, %s", item.avataUrl, item.mName, item.mThumbnail));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            // The checkbox state comes from item.isChecked, but it is shown only while the
            // app-wide isEditTaskList flag is set.
            if(mApps.isEditTaskList){
                if(item.isChecked){
                    mImgCheckBox.setBackgroundResource(R.drawable.input_check);
                } else{
                    mImgCheckBox.setBackgroundResource(R.drawable.input_uncheck);
                }
                mImgCheckBox.setVisibility(View.VISIBLE);
            }else{
                mImgCheckBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null view does nothing. Otherwise the settings run 300 ms later on the view's message
     * queue, and a repeat limit of -1 makes the marquee scroll without end.
     */
    public void startMarquee(final TextView textView) {
        if (textView != null) {
            textView.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         textView.setHorizontallyScrolling(true);
                                         textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                         textView.setSelected(true);
                                         textView.setSingleLine(true);
                                         textView.setMarqueeRepeatLimit(-1);
                                     }
                                 }
                    , 300);
        }
    }

    /**
     * Updates only the visible title; aItem is not changed.
     */
    public void setTitle(String member){
        if(mTitle != null) {
            mTitle.setText(member);
        }

    }
}
