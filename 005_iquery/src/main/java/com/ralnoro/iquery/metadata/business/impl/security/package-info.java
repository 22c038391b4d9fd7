/**
 * Tags the security package as a whole with a CodeSet annotation value.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.codepolicy.CodeSet;
