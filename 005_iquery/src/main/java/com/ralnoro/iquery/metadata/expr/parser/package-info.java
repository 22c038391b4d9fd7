/**
 * Annotates the parser package as a whole with a CodeSet value.
 */
@CodeSet("sas.platform")
package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.codepolicy.CodeSet;
