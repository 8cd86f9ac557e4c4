/*
 * Holds a fragment and a join point given at construction and, when run, passes them to
 * MainListFragment.reloadTasks, then returns null.
 */
package com.zalleria.powwow.android.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MainListFragment$AjcClosure1  extends AroundClosure {  public MainListFragment$AjcClosure1(Object[] args) {
	super(args);
     }
     public Object run(Object[] args) {
	 Object[] state = this.state;
	 MainListFragment.reloadTasks(
	     (MainListFragment) state[0], 
	     (JoinPoint) state[1]
	     );
	 return null;
	}
}
