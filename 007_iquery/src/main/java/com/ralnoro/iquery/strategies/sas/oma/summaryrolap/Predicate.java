package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

/**
 * A test on an object, which {@link CollectionUtil#filter} uses to select elements.
 */
public interface Predicate
{
	/**
	 * @param object the object to test
	 * @return true if the object passes the test
	 */
	boolean evaluate(Object object);
}
