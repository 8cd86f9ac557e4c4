/*
 * Application subclass that holds process-wide state and feature switches: a debug flag, the
 * server info object, and getters that report which features and build strings apply.
 * requestKillProcess ends the process, and onLowMemory releases the image caches.
 */
package com.zalleria.powwow.android.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.androidquery.callback.BitmapAjaxCallback;
import com.zalleria.android.wenote.client.model.ServerInfos;
import com.zalleria.powwow.android.util.ImageProvider;

public class GlobalApp extends Application {
    public static int vers = Build.VERSION.SDK_INT;
    /**
     * Starts false, and nothing in this class sets it; getAppType returns the debug type only when
     * it is true.
     */
    public boolean debuggable = false;
    /**
     * Created along with the application object, so it is non-null unless some code reassigns this
     * public field.
     */
    public ServerInfos mServerInfo = new ServerInfos();
    
    /**
     * On releases before Froyo the ActivityManager restarts the package at once; on later releases
     * a background thread waits for the process to leave the foreground before asking the system
     * to kill it.
     */
    public void requestKillProcess(final Context context) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
	        manager.restartPackage(getPackageName());
    	}
    	else{
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
	                String packageName = getApplicationInfo().processName;
	                while (true) {
	                    // Each pass scans the running processes for this app's process name; while
	                    // that process is still more important than background, the thread yields
	                    // and scans again.
	                    for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
	                        if (procInfo.processName.equals(packageName)) {
	                             // Importance values grow as priority falls, so >= BACKGROUND
	                             // matches background or less important processes, which are the
	                             // only ones killBackgroundProcesses acts on.
	                             if (procInfo.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
	                                 am.killBackgroundProcesses(getPackageName());
	                                 break;
	                             } else {
	                                 Thread.yield();
	                                 break;
	                             }
	                        }
	                    }
	                }
	            }
	        }, "Process Killer").start();
    	}
        return;
    }
    
    @Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops the app's ImageProvider cache and AQuery's shared bitmap cache so that their
		// memory can be reclaimed.
		ImageProvider.getInstance(this).clearCache();
		BitmapAjaxCallback.clearCache();
		Log.e("GlobalApp", "onLowMemory");
	}
    
	@Override
	public void onTerminate() {
		Log.d("GlobalApp", "onTerminate");
		super.onTerminate();
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
    
    public String getAppType() {
    	if(debuggable) {
    		return "android.debug";
    	}
    	else
    	{
    		return "android";
    	}
    }
    
    public String getUseType() {
    	return "0";
    }
    
    public boolean isForceUpdate() {
    	return true;
    }
    /**
     * 음성 채팅 시 다자간 지연현상 최적화 여부
     */
    public boolean useVoiceMultiUser() {
    	return true;
    }
    
    /**
     * Pooled MediaCodec 사용 여부
     */
    public boolean usePooledMediaCodec() {
    	return true;
    }
    
    public boolean useInviteByKakaoTalk() {
    	return true;
    }
    
    public boolean useInviteByEmail() {
    	return true;
    }
    
    public boolean useLoginPassword() {
    	return true;
    }
    
    public boolean useGroup() {
    	return true;
    }
    
    public boolean useDropBox() {
    	return true;
    }
    
    public boolean useAppShare() {
    	return true;
    }
    
    public boolean useInviteByKakao() {
    	return true;
    }
    
    public boolean usePublicNote() {
    	return true;
    }
    
    public boolean useLocalUpdate() {
    	return false;
    }
    
    public boolean useViewOption() {
    	return true;
    }
    
    public boolean useConnectWithGoogle() {
    	return false;
    }
    
    public boolean useOtherDocs() {
    	return true;
    }
    
    public boolean useHwpDoc() {
    	return false;
    }
    
    public boolean useSocketIO() {
    	return true;
    }
    
    public boolean useGoToRoom() {
    	return true;
    }
    
    public boolean useSingleMode() {
    	return true;
    }
    
    public boolean useBanner() {
    	return true;
    }
    
    public boolean useAutoRotateScreen() {
    	return true;
    }
    
    public boolean useACRA() {
    	if(debuggable) {
    	}
    	
    	return true;
    }
    
    public boolean useStartNote() {
    	return true;
    }
    
    public boolean useIndividual() {
    	return true;
    }
}
