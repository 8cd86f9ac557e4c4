/*
 * Unpacks the five-slot state array that Main.replaceFragment builds (activity, boxed container
 * id, fragment, tag, join point) and calls Main.performReplaceFragment with those values when the
 * UiThread aspect proceeds. It returns null because the target method is void.
 */
package com.zalleria.powwow.android.ui;

import android.support.v4.app.Fragment;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Main$AjcClosure1 extends AroundClosure {

	public Main$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		{
			Main main = (Main) state[0];
			int containerViewId = Conversions.intValue(state[1]);
			Fragment fragment = (Fragment) state[2];
			String tag = (String) state[3];
			JoinPoint thisJoinPoint = (JoinPoint) state[4];
			Main.performReplaceFragment(main, containerViewId, fragment, tag, thisJoinPoint);
		}
		return null;
	}
}
