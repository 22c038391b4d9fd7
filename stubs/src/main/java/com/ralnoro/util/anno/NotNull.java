/* Stand-in for the vendor platform's nullness annotation (see README, "Stand-ins"). */
package com.ralnoro.util.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotated element is never null. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
