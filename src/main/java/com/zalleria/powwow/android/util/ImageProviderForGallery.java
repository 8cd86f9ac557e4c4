/*
 * Loads MediaStore image thumbnails by image id into ImageViews and caches them in memory under
 * the id's decimal string. loadImage cancels the task held in the view's tag, then either sets a
 * cached thumbnail at once or starts an ImageLoaderTask. That task fades the view out, fetches the
 * MINI_KIND thumbnail in the background and caches it. It fades the thumbnail in only if the view
 * still carries that task, so the tag links each view to its latest request.
 */
package com.zalleria.powwow.android.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;

public class ImageProviderForGallery {
    protected static final String TAG = "ImageProviderForGallery";

    private static ImageProviderForGallery _instance;
    
    private ImageCache mCache;
    private Context mContext;
    
    public synchronized static ImageProviderForGallery getInstance(Context context) {
        try {
            if (_instance == null) {
		        _instance = new ImageProviderForGallery(context.getApplicationContext());
            }

            return _instance;
        }
        catch(IOException e) {
            return null;
        }
    }
    
	/**
	 * init must run here because every load path reads mCache.
	 */
	public ImageProviderForGallery(Context context) throws IOException {
        super();
        this.mContext = context;
        init();
	}

	/**
	 * Calling init again replaces the cache with an empty one. A memory class of 48 gives 1048576
	 * * 48 / 15 = 3355443 bytes.
	 */
	public void init() {
		int memClass = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Use 1/15th of the available memory for this memory cache.
        int cacheSize = 1024 * 1024 * memClass / 15;
        mCache = new ImageCache(cacheSize);
	}

    public class ImageLoaderTask extends AsyncTask<Long, Void, Bitmap> {		
        private ImageView mImageView;
        
        public ImageLoaderTask(ImageView imageView, ProgressBar  bar) {
            mImageView = imageView;
        }
        
        @Override
        protected void onPreExecute() {
        	// The view may be null; the thumbnail is then still fetched and cached, just not
        	// shown.
        	if (mImageView != null) {
        		mImageView.setTag(this);
        		mImageView.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
        		mImageView.setImageBitmap(null);		// Remove Previous Image
        	}
        }

        
        @Override
        protected Bitmap doInBackground(Long... params) {
            long id = params[0];
            // getThumbnail can return null, and only non-null bitmaps are cached because LruCache
            // rejects null values.
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if(bitmap != null)
                mCache.put(id + "", bitmap);
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
        		// Only the view's current request may set the image, so a view reused for another
        		// id ignores this result.
        		if (mImageView != null && mImageView.getTag() == this) {
                if(result != null) {
                		mImageView.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
                    mImageView.setImageBitmap(result);
                }
                mImageView.setTag(null);
            } 
        }
    }
    
    public void loadImage(ImageView imageView, long id, ProgressBar  bar) {
        // cancel previous task, if exist.
        if(imageView != null) {
	        ImageLoaderTask oldTask = (ImageLoaderTask)imageView.getTag();
	        if(oldTask != null && oldTask instanceof ImageLoaderTask) {
	            oldTask.cancel(false);
	        }
        }
        
        // check in-memory cache
        Bitmap bitmap = mCache.get(id+"");
        if(bitmap != null) {
        	if (imageView != null) {
        		imageView.setImageBitmap(null);
        		imageView.setImageBitmap(bitmap);
        	}
        } else {
        	Log.v(TAG, "Pyhical Load Bitmap" + id);
            // No tag is set here because execute runs onPreExecute on the calling thread before
            // returning, so a quick second loadImage still finds this task and cancels it.
            new ImageLoaderTask(imageView, bar).execute(id);
        }
    }
    
    /**
     * Weighs entries in bytes, matching the byte budget computed in init.
     */
    public static class ImageCache extends LruCache<String, Bitmap> {
        public ImageCache(int maxSize) {
            super(maxSize);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bitmap.getByteCount();
            }
            // Pre HC-MR1
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
