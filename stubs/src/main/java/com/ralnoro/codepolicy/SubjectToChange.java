/* Stand-in for the vendor platform's code-policy annotation marking an API element that may change (see README, "Stand-ins"). */
package com.ralnoro.codepolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an API element that may change in a later release. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SubjectToChange {
}
