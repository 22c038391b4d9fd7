package com.ralnoro.iquery.strategies.sas.oma.olap.step;

/**
 * The member filter MDX for the first MDX generator; built by
 * com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter.
 */
public class MemberFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter {
}
