/*
 * Loads bitmaps from file paths into ImageViews and keeps them in one process-wide in-memory LRU
 * cache, keyed by file path or by a page/index string. A loadImage call cancels the task stored in
 * the view's tag. It then shows a cached bitmap at once, or clears the view, tags it with a new
 * ImageLoaderTask and runs that task. The task waits for the file, decodes it subsampled, caches
 * it, and sets it only if the view still carries that same task. The view tag is the shared state
 * that ties each view to its latest request. storeImage writes bitmaps out as JPEG, and a
 * registered memory callback empties the cache on any trim request.
 */
package com.zalleria.powwow.android.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProvider {
    protected static final String TAG = "ImageProvider";
    
    private static ImageProvider _instance;
    
    /**
     * Shared by every request: file paths are the keys for loadImage, pubBitmap and
     * getImageFromExternalStorage, and "F<page>P<index>" strings are the keys for putImage and
     * getImage.
     */
    private ImageCache mCache;
    private Context mContext;
    /**
     * Only createDirectories reads this; storeImage writes to whatever path it is given.
     */
    private String mCacheDir;
    
    private float mScale;
    
    private DiskLruCache mDiskCache = null;

	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 100; // 100MB
    private static final String DISK_CACHE_SUBDIR = "pt";
    private static final int DISK_CACHE_VALUCOUNT = 128;
    private static final CompressFormat IMAGE_FORMAT = CompressFormat.JPEG;
    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes in storeImage.
     */
    private static final int IMAGE_QUALITY = 98;
    
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public ImageProvider(Context context) throws IOException {
        super();
        // The application context is kept so the long-lived singleton does not hold on to a
        // caller's Activity.
        mContext = context.getApplicationContext();
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        mScale = dm.density;
        
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Use 1/15th of the available memory for this memory cache.
        int cacheSize = 1024 * 1024 * memClass / 15;

        mCache = new ImageCache(cacheSize);
        
        mCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files"; 
        
        // registerComponentCallbacks with ComponentCallbacks2 needs API 14, so on older devices
        // nothing ever trims the cache automatically.
        if (Utils.isICSOrHigher()) { // API 14 
            context.registerComponentCallbacks(new ComponentCallbacks2() {
				@Override
				public void onLowMemory() {
					Log.v(TAG, "onLowMemory()");
				}

				@Override
				public void onConfigurationChanged(Configuration newConfig) {
				}

				// Every trim level, even a mild one, empties the whole memory cache; onLowMemory
				// above only logs.
				@Override
				public void onTrimMemory(int level) {
                    Log.v(TAG, "evicting entire thumbnail cache");
                    mCache.evictAll();					
				}            	
            });
        }
    }
	
    public static File getCacheDir(Context context, String cacheSubDir) {
        // Uses the external cache dir when media is mounted or external storage is built in, and
        // the internal cache dir otherwise, then appends the package name and the sub-directory.
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir()
                .getPath() : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + context.getPackageName() + File.separator + cacheSubDir);
    }
	
    /**
     * Synchronized so concurrent first calls build a single instance; on IOException it returns
     * null and leaves _instance unset, so a later call tries again.
     */
    public synchronized static ImageProvider getInstance(Context context) {
        try {
            if (_instance == null) {
                _instance = new ImageProvider(context.getApplicationContext());
            }

            return _instance;
        }
        catch(IOException e) {
            return null;
        }
    }
    
    /**
     * Checks memory first, then decodes from disk at full size; the disk path can block the
     * calling thread for up to about 20 seconds while getImageFile polls.
     */
    private Bitmap getImage(String path) throws InterruptedException {
        if(TextUtils.isEmpty(path)) return null;
        
        // 1. Memory Cache
        Bitmap bitmap = mCache.get(path);
        if(bitmap != null) {
            return bitmap;
        }
        
        // 2. Physical Storage
        bitmap = getImageFromExternalStorage(path, 1);
        if(bitmap != null) {
            return bitmap;
        }

        return null;
    }

    /**
     * An inSampleSize of 1 decodes at full resolution.
     */
    public void loadImage(ImageView imageView, String path) {
    	loadImage(imageView, path, 1);
    }
    
    /**
     * Get image from ImageCache 
     */
    public Bitmap getImage(int page, int csIndx) {
        // Page 3 and index 2 give the key "F3P2"; only the memory cache is consulted, so a miss
        // returns null.
        String key = String.format("F%dP%d", page, csIndx);
        Log.e(TAG,"getImage => key : " +key);
        Bitmap bitmap = mCache.get(key);
        if(bitmap != null)			// image exists in ImageCache
            return bitmap;
        else
            return null;
    }

    public void putImage(int page, int csIndx, Bitmap image) {
        String key = String.format("F%dP%d", page, csIndx);
        Log.e(TAG,"putImage => key : " +key);
        // Null images are skipped because LruCache.put throws on a null value.
        if(image != null)
            mCache.put(key, image);
    }
    
    /**
     * Two-pass decode: it reads the bounds first, then decodes with a power-of-two inSampleSize. A
     * 1600x1200 file requested at 400x300 takes scale 1 to 2 to 4, since 1600/2/2 = 400 and
     * 1200/2/2 = 300 still meet the request. It stops at 4 because 1600/4/2 = 200 falls short, so
     * the result is 400x300. A missing or unreadable file gives null.
     */
    public static Bitmap decodeFile(String fileName, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            File imgFile = new File(fileName);

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream stream = new FileInputStream(imgFile);
            BitmapFactory.decodeStream(stream, null, o);
            stream.close();

            int scale = 1;
            int param = 2;
            // Doubles the scale only while one more halving still keeps both dimensions at or
            // above the request, so the decoded image is never smaller than requested.
            while( o.outWidth/scale/param >= reqWidth && o.outHeight/scale/param >= reqHeight) {
                scale *= param;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            stream = new FileInputStream(imgFile);
            bitmap = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Works out the sample size on the calling thread by reading the file header, then passes
     * twice that to the task. With the 1600x1200 example at 400x300, scale 4 becomes inSampleSize
     * 8 and the view gets a 200x150 bitmap. If the file is missing, the exception is caught before
     * any task starts and the view is left as it was.
     */
    public void loadImage(ImageView imageView, String path, int reqWidth, int reqHeight) {
    	if(TextUtils.isEmpty(path)) return;
    	        
        // The view's tag must be null or an ImageLoaderTask, because it is cast before any type
        // check.
        ImageLoaderTask oldTask = (ImageLoaderTask)imageView.getTag();
        if(oldTask != null && oldTask instanceof ImageLoaderTask) {
            // cancel(false) lets a running decode finish, but AsyncTask skips onPostExecute for
            // cancelled tasks, so the old result never reaches this view.
            oldTask.cancel(false);
        }
        
        // 1. Memory Cache
        Bitmap bitmap = mCache.get(path);
        if(bitmap != null) {
            imageView.setImageBitmap(null);
            imageView.setImageBitmap(bitmap);
        } else {
            // 2. Physical Storage
            try {

                File imgFile = new File(path);

                //Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                FileInputStream stream = new FileInputStream(imgFile);
                BitmapFactory.decodeStream(stream, null, o);

                int scale = 1;
                int param = 2;
                while( o.outWidth/scale/param >= reqWidth && o.outHeight/scale/param >= reqHeight) {
                    scale *= param;
                }
                stream.close();

                // not exist, then send task to get.
                Log.v(TAG, "Pyhical Load Bitmap" + path);

                ImageLoaderTask task = new ImageLoaderTask(imageView);
                task.setInSampleSize(scale * 2);
                // Clears the old picture while loading, and tags the view so the task's
                // onPostExecute can tell it is still the current request.
                imageView.setImageBitmap(null);
                imageView.setTag(task);
                Utils.executeAsyncTask(task, path);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unlike the size-based overload, this one does no file access on the calling thread; the
     * caller picks the subsample factor directly.
     */
    public void loadImage(ImageView imageView, String path, int inSampleSize) {
        if(TextUtils.isEmpty(path)) return;


        ImageLoaderTask oldTask = (ImageLoaderTask)imageView.getTag();
        if(oldTask != null && oldTask instanceof ImageLoaderTask) {
            oldTask.cancel(false);
        }

        // 1. Memory Cache
        Bitmap bitmap = mCache.get(path);
        if(bitmap != null) {
            imageView.setImageBitmap(null);
            imageView.setImageBitmap(bitmap);
        } else {
            // 2. Physical Storage
            // not exist, then send task to get.
            Log.v(TAG, "Pyhical Load Bitmap" + path);

            ImageLoaderTask task = new ImageLoaderTask(imageView);
            task.setInSampleSize(inSampleSize);
            imageView.setImageBitmap(null);
            imageView.setTag(task);
            Utils.executeAsyncTask(task, path);

        }
    }

    public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
        
        private ImageView mImageView;
        /**
         * Defaults to 1, which means full resolution, if setInSampleSize is never called.
         */
        private int mInSampleSize = 1;
        
        public ImageLoaderTask(ImageView imageView) {
            mImageView = imageView;
        }
        
        public void setInSampleSize(int inSampleSize)
        {
        	mInSampleSize = inSampleSize;
        }
        
        @Override
        protected void onPreExecute() {
            mImageView.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String path = params[0];
            Bitmap bitmap = null;
            try {
                // Blocks this worker thread while getImageFile waits for the file; on success the
                // bitmap is also cached under the path.
                bitmap = getImageFromExternalStorage(path, mInSampleSize);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            // A view that has since been reused for another path carries a different tag, so a
            // stale result is dropped. A null result leaves the view blank but still clears the
            // tag.
            if(mImageView.getTag() == this) {
                if(result != null) {
                    mImageView.setImageBitmap(null);
                    mImageView.setImageBitmap(result);
                }
                mImageView.setTag(null);
            }
        }
    }
    
    
    /**
     * Entries are weighed in bytes, so maxSize is a byte budget rather than an entry count.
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

    public void clearCache() {
        Log.v(TAG, "evicting entire thumbnail cache");
        mCache.evictAll();
    }
    
    /**
     * Polls up to 200 times at 100 ms intervals, about 20 seconds, for the file to appear. i
     * reaches times only when the loop never broke, and then the result is null.
     */
    public File getImageFile(String file) throws InterruptedException {
        File fp = null;
        int i = 0, times = 200;
        
        // lets wait for images converting...
        for(i=0; i < times; i++) {
            fp = new File(file); 
            if(fp.exists()) {
                break;
            }
            
            Thread.sleep(100);
            Log.v(TAG, "Wait for convertiong image : " + i);
        }
        
        if(i == times) {
            fp = null;
        }
        return fp;
    }

    /**
     * Stores under the path key that loadImage looks up, so a later load of that path is served
     * from memory.
     */
    public void pubBitmap(Bitmap bitmapFrame, String path) {
        mCache.put(path, bitmapFrame);
    }
    
    /**
     * Decodes with the given sample size and, if that yields null, retries once after a GC and a
     * 500 ms pause. Any exception empties the whole memory cache and returns null. The cache key
     * leaves out inSampleSize, so whichever sample size is decoded first for a path is what later
     * memory hits return.
     */
    private Bitmap getImageFromExternalStorage(String file, int inSampleSize) throws InterruptedException {
        Bitmap bitmap = null;
        
        File fp = getImageFile(file);
        if(fp == null || !fp.exists()) {
            return null;
        }
            
        if(!Utils.isExtStorageAvailable()) {
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize; 

            bitmap = BitmapFactory.decodeFile(fp.getAbsolutePath(), options);
            if(bitmap == null) {
                System.gc();
                Thread.sleep(500);
                bitmap = BitmapFactory.decodeFile(fp.getAbsolutePath(), options);        	
            }
            Log.w(TAG, "Image(Bitmap) Size : " + Utils.getSizeInBytes(bitmap));
            if(bitmap == null)
                return null;

        } catch (Exception e) {
            e.printStackTrace();
            clearCache();
            System.gc();
            Log.w("" + this, e.toString());
            return null;
        }
        


        // still null, assume failed
        mCache.put(file, bitmap);
        
        return bitmap;
    }
    
    private void createDirectories() {
        File fp = new File(mCacheDir);
        fp.mkdirs();
    }
    
    /**
     * Returns silently when external storage is unavailable, and only logs I/O errors. It creates
     * mCacheDir first, and the finally block closes the stream even if compress throws.
     */
    public void storeImage(String file, Bitmap bitmap) throws InterruptedException {
        if(!Utils.isExtStorageAvailable()) {
            return;
        }

        createDirectories();
        
        File outputFile = new File(file);
        try {
            outputFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outputFile);
            
            try {
                bitmap.compress(IMAGE_FORMAT, IMAGE_QUALITY, fos);
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
