/**
 * Assigns the cache package to the named code set for package-wide policy.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.metadata.impl.cache;

import com.ralnoro.codepolicy.CodeSet;
