package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;

public class BasicResourceUnresolvedTarget2 {
	
    /** The basic resource replacement mediator */
    private BasicResourceReplacementMediator2 _brrm = null;
    /** The target parent */
    private PhysicalResource _targetParent = null;
    /** The source */
    private PhysicalResource _source = null;
    /** The target, if it is unresolved */
    private PhysicalResource _target = null;
    /** The physical source of the mediator's parent */
    private PhysicalResource _sourceParent = null;
    
    
    /**
     * Constructs the BasicResourceUnresolvedTarget.
     * 
     * @param brrm the brrm
     * @param targetParent the target parent
     *  
     * @throws MetadataException
     */
    public BasicResourceUnresolvedTarget2(BasicResourceReplacementMediator2 brrm, PhysicalResource targetParent)
            throws MetadataException {
        _brrm = brrm;
        _targetParent = targetParent;
        // The source and the source parent are captured once, at construction. A parent mediator
        // attached later is not reflected in equality or hash.
        _source = brrm.getPhysicalSourceObject();
        if (_brrm.getParent() != null) {
            _sourceParent = _brrm.getParent().getPhysicalSourceObject();
        }
    }
    
    
    /**
     * Returns the resource for this basic resource.  This will return
     * an unresolved target.
     * 
     * @return the resource for this basic resource
     * 
     * @throws MetadataException
     */
    public PhysicalResource getResource() throws MetadataException {
        // The unresolved resource is created lazily on first request, from the mediator's object
        // type, and the same instance is returned afterwards.
        if (_target == null) {
            ExternalResourceType type = _brrm.getObjectType();
            _target = type.createUnresolvedPhysicalResource();
        }
        
        return _target;
    }
    
    
    /**
     * Returns the hash code for this basic resource.
     * 
     * @return the hash code for this basic resource
     */
    @Override
    public int hashCode() {
        // Hash codes are summed, so the result does not depend on the order of the fields.
        // Identical fields give equal sums, which keeps this consistent with the identity-based
        // equals.
        int h = 17;
        if (_targetParent != null) {
            h += _targetParent.hashCode();
        }
        if (_source != null) {
            h += _source.hashCode();
        }
        if (_sourceParent != null) {
            h += _sourceParent.hashCode();
        }

        return h;
    }
    
    
    /**
     * Returns true if the object passed in is equal to this.
     * 
     * @param obj the object to check for equality
     * @return true if the object passed in is equal to this
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        boolean returnValue = false;
        
        if (obj instanceof BasicResourceUnresolvedTarget2) {
            BasicResourceUnresolvedTarget2 t = (BasicResourceUnresolvedTarget2)obj;
            // Equality is identity of the source, target parent and source parent. The mediator
            // and the cached target play no part in it.
            if (t._source == this._source && t._targetParent == this._targetParent
                    && t._sourceParent == this._sourceParent) {
                returnValue = true;
            }
        }
                
        return returnValue;
    }
    
    
    /**
     * Returns the object as a string.
     * 
     * @return the object as a string
     */
    @Override
    public String toString() {
        String returnValue = "BRUT";
        
        // Nothing beyond "BRUT" is shown when there is no physical source.
        if (_source != null) {
            returnValue = returnValue + "={ BRRM: "+_brrm;
            returnValue = returnValue + " , TargetParent: "
                    + (_targetParent != null ? _targetParent.getIdentityString() : null);
            returnValue = returnValue + "}";
        }        
        
        return returnValue;
    }
}
