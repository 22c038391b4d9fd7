/**
 * Tags the whole metadata implementation package with the codepolicy CodeSet annotation.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.codepolicy.CodeSet;
