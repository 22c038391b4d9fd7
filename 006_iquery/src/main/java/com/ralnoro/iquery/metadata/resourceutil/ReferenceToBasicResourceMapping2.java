/*
 * Contract stored by the mapping manager: lists of reference objects and basic resources, lookups
 * in both directions between them, a main pair, and a mediator.
 */
package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.resourceutil.physical.ReplacementMediator2;

import java.util.List;

public interface ReferenceToBasicResourceMapping2  {

	public List getReferenceObjects();

	public List getBasicResources();

	public Object getReferenceObject(BasicResource br);

	public BasicResource getBasicResource(Object reference);

	public Object getMainReferenceObject();

	public BasicResource getMainBasicResource();

	public ReplacementMediator2 getMediator();

}
