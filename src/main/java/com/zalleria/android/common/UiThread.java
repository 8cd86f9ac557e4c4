package com.zalleria.android.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface UiThread {

	// Milliseconds passed to Handler.postDelayed. Zero or less means no delay.
	long delay() default 0;

	enum Propagation {
		/**
		 * a new Runnable is enqueue each time the annotation is called.
		 */
		ENQUEUE,

		REUSE
	};

	Propagation propagation() default Propagation.ENQUEUE;

}
