/*
 * Answers OLAP metadata queries from the MetadataCache given at construction. Each plural getter
 * for schemas, cubes, dimensions, hierarchies, levels and measures copies one kind of cached
 * object into an insertion-ordered set. A null filter keeps all of them; otherwise schemas are
 * tested by MetadataFilterApiCompliant and the others by MetadataFilterSasmdxCompliant. The
 * singular getters return the first match or null. getMembers gathers members level by level,
 * expands them along the filter's tree-operator bits and pages the result by start and count.
 * Connection and locale are only stored, and both property lookups throw.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class Metadata implements MetadataInterface {

    private Locale _locale;
    private Object _connection;
    
    /**
     * Every query below reads from this cache; nothing in this class writes to it.
     */
    private MetadataCache _metadataCache;


    public Metadata(MetadataCache metadataCache) {
    	
    	_metadataCache = metadataCache;   
    }

    
    @Override
    public CubeInterface[] getCubes(Filter filter) throws OLAPException {

    	Collection<CubeInterface> returnList;
        
        if (filter == null) {
        	// LinkedHashSet keeps the cache's iteration order and drops entries that are equal, so
        	// each object is returned once; the same pattern runs through the other filtered
        	// getters.
        	returnList = new LinkedHashSet<CubeInterface>(_metadataCache.getCubes());
        }
        else{
        	returnList = new LinkedHashSet<CubeInterface>();
        	for(CubeInterface cube: _metadataCache.getCubes()){
    			boolean matches = MetadataFilterSasmdxCompliant.isCompatible(cube, filter);
    			if(matches){
    				returnList.add(cube);
    	            }
            }
        }
        return returnList.toArray(new CubeInterface[0]);
    }

    
    @Override
    public DimensionInterface[] getDimensions(Filter filter)  throws OLAPException{
    	
    	Collection<DimensionInterface> returnList;
        
        if (filter == null) {
        	returnList = new LinkedHashSet<DimensionInterface>(_metadataCache.getDimensions());
        }
        else{
        	returnList = new LinkedHashSet<DimensionInterface>();
        	for(DimensionInterface dimension: _metadataCache.getDimensions()){
    			boolean matches = MetadataFilterSasmdxCompliant.isCompatible(dimension, filter);
    			if(matches){
    				returnList.add(dimension);
    	            }
            }
        }
        return returnList.toArray(new DimensionInterface[0]);
        
    }


    @Override
    public HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException {

    	Collection<HierarchyInterface> returnList;
        
        if (filter == null) {
        	returnList = new LinkedHashSet<HierarchyInterface>(_metadataCache.getHierarchies());
        }
        else{
        	returnList = new LinkedHashSet<HierarchyInterface>();
        	for(HierarchyInterface hierarchy: _metadataCache.getHierarchies()){
    			boolean matches = MetadataFilterSasmdxCompliant.isCompatible(hierarchy, filter);
    			if(matches){
    				returnList.add(hierarchy);
    	            }
            }
        }
        return returnList.toArray(new HierarchyInterface[0]);
    }


    @Override
    public LevelInterface[] getLevels(Filter filter) throws OLAPException {

    	Collection<LevelInterface> returnList;
        
        if (filter == null) {
        	returnList = new LinkedHashSet<LevelInterface>(_metadataCache.getLevels());
        }
        else{
	        returnList = new LinkedHashSet<LevelInterface>();
        	for(LevelInterface level: _metadataCache.getLevels()){
    			boolean matches = MetadataFilterSasmdxCompliant.isCompatible(level, filter);
    			if(matches){
    				returnList.add(level);
    	            }
            }
        }
        return returnList.toArray(new LevelInterface[0]);
     
    }


    @Override
    public MeasureInterface[] getMeasures(Filter filter) throws OLAPException {

    	Collection<MeasureInterface> returnList;
        
        if (filter == null) {
        	returnList = new LinkedHashSet<MeasureInterface>(_metadataCache.getMeasures());
        }
        else{
        	returnList = new LinkedHashSet<MeasureInterface>();
	        for(MeasureInterface measure: _metadataCache.getMeasures()){
    			boolean matches = MetadataFilterSasmdxCompliant.isCompatible(measure, filter);
    			if(matches){
    				returnList.add(measure);
	            }
            }
        }
        return returnList.toArray(new MeasureInterface[0]);
    }
 
    @Override
    public MemberInterface[] getMembers(Filter filter, int start, int count) throws OLAPException {
    	    
        Collection<MemberInterface> returnList = new ArrayList<MemberInterface>();
        
    	for(LevelInterface level: _metadataCache.getLevels()){
    		
    		// The level test runs even when filter is null, so with no filter the levels kept are
    		// those isCompatible accepts for a null filter.
    		boolean matches = MetadataFilterSasmdxCompliant.isCompatible(level, filter); 
    		if(matches && filter != null){
		    		// A level number of -1 accepts any depth; otherwise the level's depth must
		    		// match exactly, so a level number of 2 keeps only levels whose getDepth() is
		    		// 2.
		    		int levelDepth = filter.getLevelNumber();
		    		if( levelDepth!= -1){
		    			matches = levelDepth == level.getDepth();
		    	}
    		}
			if(matches) {
				List<MemberInterface> members = _metadataCache.getLevelMembers(level);
				// A level with no member list in the cache adds nothing.
				if (members != null) {
    				for(MemberInterface member: members){
    					if (filter != null) {
    						// Null entries in a level's member list are kept without calling
    						// isCompatible, so the filter is never asked to judge a null member.
    						if (member != null) {
	    						matches = MetadataFilterSasmdxCompliant.isCompatible(member, filter);
	    						if (matches) {
	    							returnList.add(member);
	    						}
    						}
    						else {
    							// null members are kept without checking the filter
    							returnList.add(member);
    						}
    					}
    					else {
    						// With no filter, every member of each matching level is kept.
    						returnList.add(member);
    					}
	    			}
    			}
    		}
    	}
        
		// With no filter the operator is 0, and both 0 and SELF alone leave the gathered members
		// exactly as they are.
		int treeOperator = filter == null ? 0 : filter.getTreeOperator();
    	
    	// if just self - no need to process further
		if ((treeOperator != Filter.SELF_TREE_OPERATOR) && (treeOperator != 0)) {
			
			// The operator is a bit set: SELF combined with CHILDREN yields each member followed
			// by its children.
			boolean getAncestors = (treeOperator & Filter.ANCESTORS_TREE_OPERATOR) != 0;
			boolean getChildren = (treeOperator & Filter.CHILDREN_TREE_OPERATOR) != 0;
			boolean getDescendents = (treeOperator & Filter.DESCENDENTS_TREE_OPERATOR) != 0;
			boolean getParent = (treeOperator & Filter.PARENT_TREE_OPERATOR) != 0;
			// If SELF is not among the bits, the original members are dropped; CHILDREN alone
			// replaces each member with its children.
			boolean getSelf = (treeOperator & Filter.SELF_TREE_OPERATOR) != 0;
			boolean getSiblings = (treeOperator & Filter.SIBLINGS_TREE_OPERATOR) != 0;

			// The gathered members are read from input while the expanded result is built in a new
			// list, so members added during expansion are not expanded again.
			Collection<MemberInterface> input = returnList;
			returnList = new ArrayList<MemberInterface>();
			

			for(MemberInterface member: input) {
				
				if (getSelf) {
					returnList.add(member);
				}

				// ANCESTORS follows getParentMember up to the root, nearest parent first, and
				// takes precedence over PARENT, which adds only the direct parent when there is
				// one.
				if (getParent || getAncestors) {
					MemberInterface parentMember = member.getParentMember();
					if (getAncestors) {
						while(parentMember != null) {
							returnList.add(parentMember);
							parentMember = parentMember.getParentMember();
						}
					}
					else if (parentMember != null) {
						returnList.add(parentMember);
					}
				}
				
				// siblings are not implemented

				if ( getChildren || getDescendents) {
					// Children come from the cache's member-to-members mapping, not from the
					// member object itself.
					List<MemberInterface> children = _metadataCache.getMemberMembers(member);
					if (children != null && children.size() > 0) {
						// Descendants are visited breadth-first: all children first, then all
						// grandchildren, and so on until no cached children remain.
						if (getDescendents) {
							// breadth-first walk over all descendants
							Queue<MemberInterface> queue = new LinkedList<MemberInterface>(children);
							while (!queue.isEmpty()) {
								
								MemberInterface decendant = queue.poll();
								returnList.add(decendant);
								children = _metadataCache.getMemberMembers(decendant);
								if (children != null && children.size() > 0) {
									queue.addAll(children);
								}
							}
						}
						else {
							returnList.addAll(children);
						}
					}
				}

			}
		}
        
    	      
		// Paging runs only when start or count differ from the defaults 0 and -1. With 10 members,
		// start 3 and count 4 return positions 3 to 6; start 12 clamps to 10 and returns nothing;
		// a negative start counts as 0, and any negative count means to the end.
		if (start != 0 || count != -1) {
			List<MemberInterface> all = new ArrayList<MemberInterface>(returnList);
			int fromIndex = Math.min(start < 0 ? 0 : start, all.size());
			int toIndex =  (count < 0 ? all.size() : Math.min(fromIndex + count, all.size()));
			returnList = all.subList(fromIndex, toIndex);
			
		}
		
        return returnList.toArray(new MemberInterface[0]);
    }
    
    @Override
    public Object getConnection() throws OLAPException {
        return _connection;
    }


    @Override
    public void setConnection(Object connection) throws OLAPException {
        _connection = connection;
    }

    @Override
    public Locale getLocale() throws OLAPException {
        return _locale;
    }


    @Override
    public void setLocale(Locale locale) throws OLAPException {
        _locale = locale;
    }


	/**
	 * This overload converts the cache's collection directly, without the de-duplicating set that
	 * getSchemas(null) uses.
	 */
	public SchemaInterface[] getSchemas() throws OLAPException {
		return _metadataCache.getSchemas().toArray(new SchemaInterface[0]);
	}
	
	
	public SchemaInterface[] getSchemas(Filter filter) throws OLAPException {

    	Collection<SchemaInterface> returnList;
        
        if (filter == null) {
        	returnList = new LinkedHashSet<SchemaInterface>(_metadataCache.getSchemas());
        }
        else{
	        returnList = new LinkedHashSet<SchemaInterface>();
        	for(SchemaInterface schema: _metadataCache.getSchemas()){
    			// Schemas are matched by MetadataFilterApiCompliant, unlike every other object
    			// kind in this class.
    			boolean matches = MetadataFilterApiCompliant.isCompatible(schema, filter);
    			if(matches){
    				returnList.add(schema);
    	            }
            }
        }
        return returnList.toArray(new SchemaInterface[0]);
     
    }
	
	@Override
	public PropertyInterface[] getProperties(Filter filter) throws OLAPException {
    	String reason = IQDataServicesResourceBundle.getStringResource("Metadata.any.unsupportedOperation.txt");
    	// The message names the filter's class and its toString with newlines turned into spaces;
    	// a null filter gives "getProperties(null)".
    	String message = "getProperties(" +  (filter == null ? null:filter.getClass().getName() + " = {" + filter.toString().replaceAll("\n", " ") + "}") + ")";
    	UnsupportedOperationException un = new UnsupportedOperationException(message);
    	throw new OLAPException(un, reason);
    }	
	
	@Override
	public SchemaInterface getSchema(Filter filter) throws OLAPException {
		SchemaInterface[] schemas = getSchemas(filter);
		// The first schema is taken in cache order, and no match gives null; the other singular
		// getters below follow the same rule.
		return (schemas == null || schemas.length == 0 ? null : schemas[0]);
	}
	
	@Override
	public CubeInterface  getCube(Filter filter) throws OLAPException {
		CubeInterface[] cubes = getCubes(filter);
		return (cubes == null || cubes.length == 0? null : cubes[0]);
	}
	
    @Override
    public DimensionInterface getDimension(Filter filter) throws OLAPException {
		DimensionInterface[] dimensions = getDimensions(filter);
		return (dimensions == null || dimensions.length == 0 ? null : dimensions[0]);
	}
	
    @Override
    public HierarchyInterface getHierarchy(Filter filter) throws OLAPException {
		HierarchyInterface[] hierarchies = getHierarchies(filter);
		return (hierarchies == null || hierarchies.length == 0 ? null : hierarchies[0]);
	}
	
    @Override
    public LevelInterface getLevel(Filter filter) throws OLAPException {
		LevelInterface[] levels = getLevels(filter);
		return (levels == null || levels.length == 0 ? null : levels[0]);
	}
	
    @Override
    public MeasureInterface getMeasure(Filter filter) throws OLAPException {
		MeasureInterface[] measures = getMeasures(filter);
		return (measures == null || measures.length == 0 ? null : measures[0]);
	}
    
	@Override
	public PropertyInterface getProperty(Filter filter) throws OLAPException {
    	String reason = IQDataServicesResourceBundle.getStringResource("Metadata.any.unsupportedOperation.txt");
    	// Built the same way as in getProperties, so a null filter gives "getProperty(null)" and
    	// the call always ends in an OLAPException.
    	String message = "getProperty(" +   (filter == null ? null: filter.getClass().getName() + " = {" + filter.toString().replaceAll("\n", " ") + "}") + ")";
    	UnsupportedOperationException un = new UnsupportedOperationException(message);
    	throw new OLAPException(un, reason);
    }	

			
}
