/*
 * Renders the first page of PDF files into thumbnails through MuPDFCore and shows them in
 * ImageViews, keeping bitmaps in an in-memory LRU cache sized from the device memory class.
 * loadImage looks up the key url@sampleSize, and on a miss starts an ImageLoaderTask that renders
 * page 0 off the UI thread, caches it under that key and then sets it on the view. Each
 * ImageView's tag points at its pending task, so a newer load or cancel can stop the earlier one,
 * and onPostExecute only applies a result whose task is still the tag. getInstance creates one
 * shared instance lazily; file-based decode and store helpers work on plain paths alongside.
 */
package com.zalleria.powwow.android.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.util.RatioDrawable;
import com.artifex.mupdf.MuPDFCore;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProviderForMuPdf {
	private static ImageProviderForMuPdf _instance;

	protected static final String TAG = "ImageProvider";
	private static final String DISK_CACHE_SUBDIR = "pt";
	private static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
	private static final int IMAGE_QUALITY = 98;
	/**
	 * 1024 * 1024 * 100 = 104,857,600 bytes.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 100;
	private static final int DISK_CACHE_VALUCOUNT = 128;

	private Context mContext;
	private ImageCache mCache;
	private float mScale;

	private String mCacheDir;
	private DiskLruCache mDiskCache = null;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public ImageProviderForMuPdf(Context context) throws IOException {
		// Keeps the application context rather than the caller's, so this long-lived instance does
		// not hold on to an Activity.
		mContext = context.getApplicationContext();
		mScale = context.getResources().getDisplayMetrics().density;
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		int memClass = am.getMemoryClass();

		// For a memory class of 64 this is 67,108,864 bytes, and dividing by 15 gives a cache
		// limit of 4,473,924 bytes, measured in the same byte units that ImageCache.sizeOf
		// returns.
		int size = 1024 * 1024 * memClass;

		mCache = new ImageCache(size / 15);

		// createDirectories creates this path before storeImage writes.
		mCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
				+ context.getPackageName() + "/files";

		if (Utils.isICSOrHigher()) {
			// Every onTrimMemory call empties the whole cache, whatever the level, while
			// onLowMemory only logs.
			context.registerComponentCallbacks(new ComponentCallbacks2() {
				public void onTrimMemory(int level) {
					Log.v(TAG, "evicting entire thumbnail cache");
					mCache.evictAll();
				}

				public void onLowMemory() {
					Log.v(TAG, "onLowMemory()");
				}

				public void onConfigurationChanged(Configuration newConfig) {
				}
			});

		}

	}

	// Returns a unique subdirectory of the designated app cache directory. Tries to use external
	// but if not mounted, falls back on internal storage.
	public static File getCacheDir(Context context, String uniqueName) {
		// Check if media is mounted or storage is built-in, if so, try and use external cache dir
		// otherwise use internal cache dir
		final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
				!Environment.isExternalStorageRemovable() ? context.getExternalCacheDir().getPath() :
				context.getCacheDir().getPath();

		// The result is the chosen cache path, then the package name, then uniqueName, joined with
		// the platform separator; nothing here creates the directory.
		return new File(cachePath + File.separator + context.getPackageName() + File.separator + uniqueName);
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance; the context only
	 * matters on that first call, and null is returned if the constructor throws IOException.
	 */
	public static synchronized ImageProviderForMuPdf getInstance(Context context) {
		try {
			if (_instance == null)
				_instance = new ImageProviderForMuPdf(context.getApplicationContext());
			return _instance;
		} catch (IOException e) {
			return null;
		}
	}

	// This is typically called on background thread to get image from
	// memory or external storage
	private Bitmap getImage(String url) throws InterruptedException {
		Bitmap bitmap = null;

		if (TextUtils.isEmpty(url))
			return bitmap;

		// Looks up the bare url, whereas loadImage and ImageLoaderTask store under url@sampleSize,
		// so their entries are not found here.
		bitmap = mCache.get(url);

		if (bitmap == null) {
			bitmap = getImageFromExternalStorage(url, 1);
		}

		return bitmap;
	}

	/**
	 * Returns null if reading fails or the data cannot be decoded.
	 */
	public static Bitmap decodeFile(String imgPath, int w, int h) {
		Bitmap bitmap = null;
		try {
			File f = new File(imgPath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(boundsStream, null, options);
			} finally {
				boundsStream.close();
			}
			int size = 1;
			// Doubles the sample size while both halved dimensions still reach the target. For a
			// 4000x3000 image and w=h=500 the size goes 1, 2, 4, then stops because 3000/4/2 = 375
			// < 500, so the decoded bitmap is 1000x750.
			while (options.outWidth / size / 2 >= w && options.outHeight / size / 2 >= h) {
				size *= 2;
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = size;
			FileInputStream decodeStream = new FileInputStream(f);
			try {
				bitmap = BitmapFactory.decodeStream(decodeStream, null, options2);
			} finally {
				decodeStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void loadImage(ImageView iv, String url, float ratio, float anchor, ProgressBar loadingIndicator) {
		// Uses a sample size of 4 for these calls.
		loadImage(iv, url, 4, ratio, anchor, loadingIndicator);
	}

	public void loadImage(ImageView iv, String url, ProgressBar loadingIndicator) {
		// Sample size 12, ratio 1 (bitmap set directly) and anchor 0.
		loadImage(iv, url, 12, 1, 0, loadingIndicator);
	}

	private void setImageBitmap(ImageView iv, Bitmap bitmap, float ratio, float anchor) {
		// Clears the old image before the new bitmap or drawable is applied.
		iv.setImageBitmap(null);

		// Only a ratio of exactly 1 skips wrapping; other ratios go through makeDrawable.
		if (ratio == 1) {
			iv.setImageBitmap(bitmap);
		} else {
			Drawable drawable = makeDrawable(iv, bitmap, ratio, anchor);

			iv.setImageDrawable(drawable);
		}
	}

	public void cancel(ImageView imageView) {
		if (imageView != null) {
			Object obj = imageView.getTag();

			if (obj != null && obj instanceof ImageLoaderTask) {
				ImageLoaderTask task = (ImageLoaderTask) obj;

				// cancel(false) does not interrupt a running render; AsyncTask then calls
				// onCancelled instead of onPostExecute, so the result is never applied to the
				// view, though it is still cached.
				task.cancel(false);
			}
		}

	}

	public void loadImage(ImageView iv, String url, int sampleSize, float ratio, float anchor, ProgressBar indicator) {
		if (TextUtils.isEmpty(url))
			return;

		if (iv != null) {
			Object obj = iv.getTag();

			if (obj != null && obj instanceof ImageLoaderTask) {
				ImageLoaderTask task = (ImageLoaderTask) obj;

				task.cancel(false);
			}
		}

		// The sample size is part of the key, so "a.pdf@4" and "a.pdf@12" are cached separately.
		Bitmap bitmap = mCache.get(url + "@" + sampleSize);

		if (bitmap != null) {
			if (iv != null) {
				setImageBitmap(iv, bitmap, ratio, anchor);

				if (indicator != null)
					indicator.setVisibility(View.GONE);
			}
		} else {
			Log.v(TAG, "Pyhical Load Bitmap" + url);
			// With a null ImageView the task still renders and fills the cache, so a later call
			// finds the bitmap.
			ImageLoaderTask task = new ImageLoaderTask(iv, ratio, anchor, indicator);
			task.setInSampleSize(sampleSize);

			if (iv != null) {
				// Set before execute so that a load started right after can find and cancel this
				// task.
				iv.setTag(task);
			}

			task.execute(url);
		}

	}

	public void clearCache() {
		Log.v(TAG, "evicting entire thumbnail cache");
		mCache.evictAll();
	}

	// Waits up to 20 seconds for the file to appear
	public File getImageFile(String imageUrl) throws InterruptedException {
		// Blocks the calling thread in 100 ms steps, for 200 tries, and returns null on timeout;
		// imageUrl is treated as a local file path.
		for (int i = 0; i < 200; i++) {
			File file = new File(imageUrl);

			if (file.exists()) {
				return file;
			}
			Thread.sleep(100);

			Log.v(TAG, "Wait for convertiong image : " + i);
		}

		return null;
	}

	public void pubBitmap(Bitmap bitmap, String url) {
		// Stores under the key exactly as given, with no @sampleSize suffix.
		mCache.put(url, bitmap);
	}

	private Bitmap getImageFromExternalStorage(String url, int sampleSize) throws InterruptedException {
		Bitmap bitmap = null;

		File file = getImageFile(url);

		if (file != null && file.exists() && Utils.isExtStorageAvailable()) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inSampleSize = sampleSize;

				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

				// A failed decode is retried once after a GC request and a 500 ms pause.
				if (bitmap == null) {
					System.gc();
					Thread.sleep(500);
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				}

				Log.w(TAG, "Image(Bitmap) Size : " + Utils.getSizeInBytes(bitmap));

				if (bitmap == null) {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception empties the whole memory cache before giving up.
				clearCache();
				System.gc();
				Log.w("" + this, e.toString());
				return null;
			}

			mCache.put(url, bitmap);

			// LruCache evicts an entry larger than its whole limit right after put, so a null here
			// means the bitmap was too big to keep and the method returns null.
			Object obj = mCache.get(url);

			if (obj == null) {
				bitmap = null;
			}
		}

		return bitmap;
	}

	private void createDirectories() {
		File dir = new File(mCacheDir);

		dir.mkdirs();
	}

	// This is typically called on background thread to store image on external storage
	public void storeImage(String url, Bitmap bitmap) throws InterruptedException {
		if (Utils.isExtStorageAvailable()) {
			createDirectories();
			// The url is used directly as the target file path, not a name inside mCacheDir.
			File file = new File(url);

			try {
				file.createNewFile();
				FileOutputStream ostream = new FileOutputStream(file);

				try {
					// Written as JPEG at quality 98, so any alpha channel is lost.
					bitmap.compress(IMAGE_FORMAT, IMAGE_QUALITY, ostream);
				} finally {
					ostream.close();
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private Drawable makeDrawable(ImageView iv, Bitmap bitmap, float ratio, float anchor) {
		Drawable drawable;

		// A ratio of zero or less gives a plain BitmapDrawable.
		if (ratio > 0) {
			drawable = new RatioDrawable(iv.getResources(), bitmap, iv, ratio, anchor);
		} else {
			drawable = new BitmapDrawable(iv.getResources(), bitmap);
		}

		return drawable;
	}

	public static class ImageCache extends LruCache<String, Bitmap> {
		public ImageCache(int maxSize) {
			super(maxSize);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// getByteCount exists from API 12; earlier versions compute rows times height, for
			// example 400 row bytes x 200 rows = 80,000 bytes for a 100x200 ARGB_8888 bitmap.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				return bitmap.getByteCount();

			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	} // ImageCache

	public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView mImageView;
		private float mScaleRate;
		private float mAnchor;
		private ProgressBar mLoadingIndicator;

		private int mInSampleSize;

		private MuPDFCore core=null;

		public ImageLoaderTask(ImageView iv, float ratio, float anchor, ProgressBar loadingIndicator) {
			mImageView = iv;
			mScaleRate = ratio;
			mAnchor = anchor;
			mLoadingIndicator = loadingIndicator;
		}

		public void setInSampleSize(int sampleSize) {
			mInSampleSize = sampleSize;
		}

		@Override
		protected void onPreExecute() {
			if (mImageView != null) {
				// Runs on the UI thread, claiming the view again and clearing it while the render
				// is pending.
				mImageView.setTag(this);
				mImageView.setImageBitmap(null);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];

			try {
				// If opening fails, core stays null and the task returns null.
				core = new MuPDFCore(Utils.mApps, url);
			} catch (Exception e) {
				System.out.println(e);
			}

			Bitmap bitmap=null;

			if(core!=null){
				core.countPages();

				PointF pf = core.getPageSize(0);

				// A 612x792 page with sample size 4 gives a 153x198 bitmap; the cast truncates
				// fractions.
				int actualWidth = (int) (pf.x / mInSampleSize);
				int actualHeight = (int) (pf.y / mInSampleSize);

				// Render the first page scaled down by the sample size
				bitmap = core.drawPage(0, actualWidth, actualHeight, 0, 0, actualWidth, actualHeight);

				// Cached under the same url@sampleSize key that loadImage checks first.
				if(bitmap!=null)
					mCache.put(url + "@" + mInSampleSize, bitmap);
			}

			// A new core is opened for every task and released here after rendering.
			if(core!=null)
				core.onDestroy();

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The indicator is hidden even when rendering failed.
			if (mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.GONE);
			}

			// A view whose tag now points at a newer task keeps that task's image; clearing the
			// tag stops a later cancel from targeting this finished task.
			if (mImageView != null && mImageView.getTag() == this) {
				if (bitmap != null) {
					setImageBitmap(mImageView, bitmap, mScaleRate, mAnchor);
				}

				mImageView.setTag(null);
			}
		}
	}
}
