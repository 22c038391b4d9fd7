package com.ralnoro.iquery.metadata.resourceutil;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The replacements chosen so far: each source resource of the model to the resource that
 * replaces it, and back. A source has at most one replacement.
 */
public class BasicResourceReplacementMapping {

	private final Map<BasicResource, BasicResource> _sourceToTarget = new IdentityHashMap<BasicResource, BasicResource>();

	private final Map<BasicResource, BasicResource> _targetToSource = new IdentityHashMap<BasicResource, BasicResource>();

	/**
	 * Records target as the replacement of source, in place of any earlier one.
	 */
	public void addMapping(BasicResource source, BasicResource target) {
		removeMapping(source);
		_sourceToTarget.put(source, target);
		if (target != null) {
			_targetToSource.put(target, source);
		}
	}

	/**
	 * Forgets the replacement of source.
	 */
	public void removeMapping(BasicResource source) {
		BasicResource target = _sourceToTarget.remove(source);
		if (target != null && _targetToSource.get(target) == source) {
			_targetToSource.remove(target);
		}
	}

	/**
	 * @return the replacement of source, or null if none was chosen
	 */
	public Object getTargetObject(BasicResource source) {
		return _sourceToTarget.get(source);
	}

	/**
	 * @return the source that target replaces, or null if it replaces none
	 */
	public Object getSourceObject(BasicResource target) {
		return _targetToSource.get(target);
	}
}
