/*
 * Runs the bodies of methods marked with UiThread on the Android main thread. AspectJ weaves
 * proceedInUiThread around each such method, which wraps the original body in a Runnable and hands
 * it to runInUiThread. That method runs the body inline, posts it, or posts it after the
 * annotation's delay. The advice itself returns nothing, and failures inside the body are logged
 * rather than thrown.
 */
package com.zalleria.android.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AspectBackgroundAnnotation {
	public static AspectBackgroundAnnotation perSingletonInstance = null;

	/**
	 * Holds whatever the static initializer threw, so aspectOf can report it as the cause.
	 */
	private static Throwable initFailureCause;
	static {
		try {
			initSingleton();
		} catch (Throwable throwable) {
			initFailureCause = throwable;
		}
	}

	private Handler uiHandler = new Handler(Looper.getMainLooper());

	private static void initSingleton() {
		perSingletonInstance = new AspectBackgroundAnnotation();
	}

	public static AspectBackgroundAnnotation aspectOf() {
		if (AspectBackgroundAnnotation.perSingletonInstance == null) {
			throw new NoAspectBoundException("com.zalleria.android.common.AspectBackgroundAnnotation", initFailureCause);
		}
		return AspectBackgroundAnnotation.perSingletonInstance;
	}

	public static boolean hasAspect() {
		return AspectBackgroundAnnotation.perSingletonInstance != null;
	}

	@Around("@annotation(uithread) && execution(@com.zalleria.android.common.UiThread * *.*(..))")
	public void proceedInUiThread(final ProceedingJoinPoint joinPoint, UiThread uithread) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					// When posted, this runs after the advised call has returned, so exceptions
					// cannot reach the original caller and are logged instead.
					joinPoint.proceed();
				} catch (Throwable e) {
					Log.e("AspectBackgroundAnnotation", "UI thread method failed: " + joinPoint.getSignature(), e);
				}
			}
		};
		runInUiThread(runnable, uithread.delay());
	}

	/**
	 * run on ui thread, after the given delay when it is positive
	 */
	private void runInUiThread(Runnable runnable, long delay) {
		// A zero or negative delay runs inline on the main thread and is queued from any other
		// thread. A positive delay such as 500 always queues for at least 500 ms, even from the
		// main thread.
		if (delay <= 0) {
			boolean isUiThread = Looper.getMainLooper().getThread() == Thread.currentThread();
			if (isUiThread) {
				runnable.run();
			} else {
				uiHandler.post(runnable);
			}
		} else {
			uiHandler.postDelayed(runnable, delay);
		}
	}

}
