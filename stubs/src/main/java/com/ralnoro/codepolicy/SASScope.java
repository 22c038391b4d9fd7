/* Stand-in for the vendor platform's code-policy annotation marking the audience of an API element (see README, "Stand-ins"). */
package com.ralnoro.codepolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the audience of an API element; "ALL" means public to every caller. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SASScope {
	String value() default "";
}
