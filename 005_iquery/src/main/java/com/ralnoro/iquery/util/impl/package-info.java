/**
 * Tags every class in this package with the CodeSet annotation "sas.platform".
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.util.impl;

import com.ralnoro.codepolicy.CodeSet;
