package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.resourceutil.physical.BasicResourceReplacementMediator2;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.ArrayList;
import java.util.List;

/**
 * The mediators of one resource replacement, as lists: each list is the chain of mediators of
 * one resource of the model, from its highest container (a server) down to the resource itself.
 */
public class MediatedResourceManager2 {

	private final List<List<BasicResourceReplacementMediator2>> _mediatedResources;

	/**
	 * @param mediatedResources the mediator chains, each non-empty and ordered from the highest
	 *            container down
	 */
	public MediatedResourceManager2(List<List<BasicResourceReplacementMediator2>> mediatedResources) {
		_mediatedResources = new ArrayList<List<BasicResourceReplacementMediator2>>(mediatedResources);
	}

	/**
	 * @return the mediator chains (a copy of the list)
	 */
	public List getMediatedResourceList() {
		return new ArrayList<List<BasicResourceReplacementMediator2>>(_mediatedResources);
	}

	/**
	 * @param lowestType a kind of resource
	 * @return the mediator chains whose lowest mediator replaces a resource of that kind
	 */
	public List getListOfReplacementHierarchyByLowestType(ExternalResourceType lowestType) {
		List<List<BasicResourceReplacementMediator2>> out = new ArrayList<List<BasicResourceReplacementMediator2>>();
		for (List<BasicResourceReplacementMediator2> chain : _mediatedResources) {
			if (!chain.isEmpty() && lowestType.equals(chain.get(chain.size() - 1).getObjectType())) {
				out.add(chain);
			}
		}
		return out;
	}
}
