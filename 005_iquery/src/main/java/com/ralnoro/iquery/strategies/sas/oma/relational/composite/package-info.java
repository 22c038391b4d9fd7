/**
 * The SQL strategy packages.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.codepolicy.CodeSet;
