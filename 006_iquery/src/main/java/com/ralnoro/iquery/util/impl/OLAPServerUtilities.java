package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.dataretrieval.ConnectionConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerMember;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.CubeContainer;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.ChainedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds state from one getFilterTupleList call that the caller reads back afterwards: the highest
 * ancestor level, the orphaned flag and the parent counts. Nothing in this class resets
 * _parentList or _isMemberNamesOrphaned, so a second call on the same instance adds to the first
 * call's counts and keeps an orphaned flag of true.
 */
public class OLAPServerUtilities {

	// Instance Variables
    private MetadataInterface _olapMetadata;
    private String _highestAncestor;
    private boolean _isMemberNamesOrphaned;
    private Map<String, String> _parentList;

	private static final Logger _logger = LogManager.getLogger(OLAPServerUtilities.class);
    private static final Logger _mdxLogger = LogManager.getLogger(MDXGenerationUtil.class);

    /**
     * This is not a singleton. Every call builds a new instance with empty state. The lock on the
     * class only covers construction.
     */
    public static synchronized OLAPServerUtilities getInstance() {
		return new OLAPServerUtilities();
	}

    private OLAPServerUtilities() {
        _olapMetadata = null;
        _highestAncestor = null;
        _isMemberNamesOrphaned=false;
        _parentList=new HashMap<>();
    }

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused, so parent counts and metadata are never shared between two copies.
		throw new CloneNotSupportedException();
	}

    public synchronized void setMetadataInterace(MetadataInterface olapMetadata){
        _olapMetadata=olapMetadata;
    }

    public synchronized String getFilterTupleAncestor(){
        return _highestAncestor;
    }

    public synchronized boolean isFilterMemberNamesOrphaned(){
        return _isMemberNamesOrphaned;
    }

    public synchronized Map<String, String> getFilterTupleParentList(){
        // Returns the live map, so callers see later updates and removals made by this instance.
        return _parentList;
    }


    /**
	 * Retrieves a list of MemberTuple objects.
     * @param olapDataSet The Data from the Sever
     * @param memberStrings A list of end user selected Member Strings. If this is a Prompt
     * @param isPrompt Is this for prompt members
     *
	 * @return List of MemberTuples from the OLAP source
	 */
    public synchronized List<MemberTuple> getFilterTupleList(OLAPDataSetInterface olapDataSet,List<String> memberStrings,boolean isPrompt) throws MetadataException {

        ArrayList<MemberTuple> returnList = new ArrayList<>();

        String mdxInstruction=null;

        try {
            mdxInstruction=olapDataSet.getQueryStatement();
        } catch (OLAPException e) {
            throw new MetadataException(getArrayMessageFormatter("DataServices.OLAPExceptionm.Message.txt", null, e), e);
        }

        // With no query statement, an empty list is returned, and the ancestor, orphan and
        // parent-list state is not touched.
        if(mdxInstruction==null){
            return returnList;
        }

        ResultSetMetadataInterface resultSetMeta;
        try {
            resultSetMeta = olapDataSet.getResultSetMetadata();
        } catch (IllegalStateException e) {
            throw new MetadataException(getArrayMessageFormatter("DataServices.MetadataException.Message.txt", mdxInstruction, e), e);
        } catch (OLAPException e) {
            throw new MetadataException(getArrayMessageFormatter("DataServices.MetadataException.Message.txt", mdxInstruction, e), e);
        }

        try {

            TupleInterface[] tuples=resultSetMeta.getTuples(0,0,-1);

            List<String> levelNamesInResultSet=new ArrayList<>();

            // A sentinel larger than any tuple depth, so the first tuple always sets
            // _highestAncestor. If there are no tuples, _highestAncestor keeps its earlier value,
            // which may be null or left from a previous call.
            int highLevelOfAncestor=999999;


            /*
             *  Determine _highestAncestor, the highest level selected in the slicer.
             */
            for (int ii = 0; ii < tuples.length; ii++) {
                int depthi=tuples[ii].getTupleDepth();
                // Takes only the last element, the deepest one, which names the level of the
                // selected member.
                TupleElementInterface[] tupleElementi=tuples[ii].getElements(depthi - 1, 1);
                String uniqueLevelName = tupleElementi[0].getUniqueLevelName().trim();
                // The comparison is strict, so among tuples of equal depth the first one seen
                // decides the ancestor level. For example, with tuple depths 3, 2 and 2, the level
                // of the first depth-2 tuple's last element wins.
                if(depthi<highLevelOfAncestor){
                    _highestAncestor=uniqueLevelName;
                    highLevelOfAncestor=depthi;
                }
            }
            /*
             *  This code is not only ensuring that all the Level names are captured.
             *  It is also ensuring the levels are captured up to the highest ascendant in the slicer.
             *  Higher levels are ignored.
             */
            for (int i = 0; i < tuples.length; i++) {

                int depthOfThisTuple=tuples[i].getTupleDepth();

                TupleElementInterface[] tupleElement=tuples[i].getElements(depthOfThisTuple - 1, 1);
                String uniqueLevelName = tupleElement[0].getUniqueLevelName().trim();
                if(levelNamesInResultSet.contains(uniqueLevelName)!=true){
                    levelNamesInResultSet.add(uniqueLevelName);
                    // Also collect the levels of the parents of this tuple, used for slicer filtering.
                    for(int x=0;x<tupleElement.length;x++){
                        TupleInterface tup=tupleElement[x].getTuple();
                        int tupdep=tup.getTupleDepth();
                        for(int elementIndex=0;elementIndex<tupdep;elementIndex++){
                            TupleElementInterface tupe=tup.getElement(elementIndex);
                            String parentLevelOfThisTuple = tupe.getUniqueLevelName().trim();
                            int depthPar = tupe.getLevelDepth();
                            if((levelNamesInResultSet.contains(parentLevelOfThisTuple))!=true){
                                // Parent levels shallower than the highest ancestor's depth are
                                // not added. For example, with highLevelOfAncestor 2, a parent at
                                // level depth 1 is ignored, so members above the slicer's top
                                // level are never treated as lost ancestors.
                                if(depthPar>=highLevelOfAncestor){
                                    levelNamesInResultSet.add(parentLevelOfThisTuple);
                                }
                            }
                        }
                    }
                }
            }

			// If a member name apprears twice in the same tuple, such
			// as in California:Cupertino and Texas:Cupertino, consider it to
			// be a candidate to be continued. If a member name appears twice
			// in the separate tuples, then do not continue.
            String parentTestNamePrevious="";
            String previousName="";

            String parentName = "";
            String currentLevelUniqueName="";
            String previousLevelName="";


            for (int i = 0; i < tuples.length; i++) {

				// Stays null for the first tuple, so the predecessor update below is skipped
				// there.
				MemberTuple emTupleElementPrevious=null;

				TupleElementInterface[] tupleElement=tuples[i].getElements(0, -1);

				List<String> lostAncestors=new ArrayList<>();

				if (tupleElement.length > 0) {

					int locationOfTuple = tupleElement.length - 1;
					MemberTuple emTupleElement = new MemberTuple();

					if(returnList.size()>0) {
					   emTupleElementPrevious = returnList.get(returnList.size() - 1); // Get the last entry.
                    }
					// The last element is the selected member. Elements 0 to locationOfTuple-1 are
					// its ancestors, top first.
					String tupleName = tupleElement[locationOfTuple].getName().trim();
					String uniqueLevelName = tupleElement[locationOfTuple].getUniqueLevelName().trim();
					String lastOrphanedParentString=tupleName;

					// We need to know if this tuple has any descendants before determining if it is not orphaned
					int childCount = tupleElement[locationOfTuple].getChildCount();
					// If necessary, make it a filtered parent
                    if (uniqueLevelName.equalsIgnoreCase(_highestAncestor)){
                            emTupleElement.setFilterParent(true);
                            updateParentList(tupleName.trim());
                        // High level Ancestor Set.
                        emTupleElement.setParentName(tupleName.trim());
					} else {
						// begin creating a list of parent names so that this current member might know if it has an "ancestor" or a "sibling"
						// and then step through that and determine if "lost" ancestors need to tell children "don't get all descendents"
						for (int x = 0; x < locationOfTuple; x++) {
							String uLN = tupleElement[x].getUniqueLevelName().trim();
							String name = tupleElement[x].getName().trim();
							boolean isOrphan=false;
							// Outside prompts, an ancestor counts as lost when its level is in the
							// result set but its name is not among the selected member strings.
							if(levelNamesInResultSet.contains(uLN) && !memberStrings.contains(name) && !isPrompt){
                                // An ancestor whose level is in the result set but which was not selected is lost.
                                isOrphan=true;

							} else if(isPrompt && memberStrings.size()>0) { // If we have at least one uLN
                                // For prompts, only the first member string is consulted, and only
                                // when at least one is given. With an empty list, no ancestor is
                                // marked lost.
                                String valueInMemberString=memberStrings.get(0);
                                if(levelNamesInResultSet.contains(uLN) && !MDXGenerationUtil.containsValue(valueInMemberString, name)){
                                    isOrphan=true;
                                }
                            }
                            if (isOrphan) {

                                // The walk runs from the top down, so this ends up as the deepest
                                // lost ancestor whose name differs from the member's own name.
                                if(!name.equalsIgnoreCase(tupleName)){
                                    lastOrphanedParentString=name;
                                }
                                lostAncestors.add(name);
                                // This flag is only ever set to true. Once one tuple has a lost
                                // ancestor, it stays true for the rest of this instance's life.
                                _isMemberNamesOrphaned=true;
                            }else if(levelNamesInResultSet.contains(uLN)){
								updateParentList(name);
							}
						}
						// Set the lost ancestors
						emTupleElement.setLostAncestors(lostAncestors);
						// parent name should not be the name if the currently selected member. It is the previous equivalent in the list
						parentName = tupleName;
                        currentLevelUniqueName=uniqueLevelName;
						// A single-element tuple has no ancestor, so the parent name stays the
						// member's own name.
						if (locationOfTuple>0)
							parentName = tupleElement[locationOfTuple - 1].getName().trim();// default
						// if the immediate parent is not in the array then add it to the parent list
						if (memberStrings.contains(parentName))
							emTupleElement.setParentName(parentName);
                        else if(emTupleElement.isOrphaned()){
                            emTupleElement.setParentName(lastOrphanedParentString);
                        }
                        else{
                            emTupleElement.setParentName(tupleName);
                        }


						// if the parentNameIsTheSame && the testname is a member in the set ... continue
						if ((parentName.equalsIgnoreCase(parentTestNamePrevious) && levelNamesInResultSet.contains(currentLevelUniqueName))){
							emTupleElement.setContinued(true);
							if (parentName.equalsIgnoreCase(tupleName)) {
								emTupleElement.setFilterParent(true);
                            }else {
								emTupleElement.setFilterParent(false);
							}
							updateParentList(parentName);
							emTupleElement.setParentName(parentName);
						}
						// Note that a "continued" name could be either evidence of a stack-up filter
						// or evidence of a lost ancestor (in which case we don't want to show all descendents
						// or evidence of a union.
						// if the prevName is the name of a member in the member set, then
						// continue regardless if it might be a continued parent
                       else if ((parentName.equalsIgnoreCase(previousName) && levelNamesInResultSet.contains(previousLevelName))){
                            emTupleElement.setContinued(true);

                            updateParentList(previousName);

                            // The previous tuple is the parent of this one
							if (emTupleElementPrevious != null) {
								// This changes the entry already added to returnList. A later
								// tuple can make its predecessor a filter parent with children,
								// after that predecessor's own flags were set.
								emTupleElementPrevious.setFilterParent(true);
								emTupleElementPrevious.setChildren(true);
                                emTupleElementPrevious.setParentName(previousName);
							}
							emTupleElement.setParentName(parentName);
						} else if (childCount > 0) {
							// does it have children?
							// update the id of this member tuple parent
							updateParentList(tupleName);
						} else  {
							// if this guy is the parent name and not a member, update the list
							if(!tupleName.equalsIgnoreCase(parentName) && levelNamesInResultSet.contains(currentLevelUniqueName)){
								updateParentList(parentName);
							}
						}
					}// else

					if (emTupleElement.isFilterParent()) {
						if (childCount > 0) {
							emTupleElement.setChildren(true);
						}
					} else if ( emTupleElement.isOrphaned() ) {
						// if this is an orphaned parent then it shouldn't be continued,  we
						// really don't want to have an ascendant "child" of itself
						emTupleElement.setContinued(false);
						// the parent becomes the last orphaned ancestor
						emTupleElement.setParentName(lastOrphanedParentString);
						if (childCount > 0)
							emTupleElement.setChildren(true);
					} else if (getParentCount(tupleName) > 1 && emTupleElement.isFilterParent() != true) {
						if (childCount > 0) {
							emTupleElement.setChildren(true);
							emTupleElement.setFilterParent(true);  // slicer/filter parent member should always be ascendant
						}
					}
					// This overrides every setChildren call made above for this tuple, so the
					// final children flag is simply childCount > 0. A predecessor changed at the
					// step above keeps its children flag, because it is not revisited.
					if (childCount == 0)
						emTupleElement.setChildren(false);
					else
						emTupleElement.setChildren(true);

					// These carry over to the next tuple only. Tuples with no elements skip this,
					// so they do not break a run.
					previousName = tupleName;
                    parentTestNamePrevious=parentName;
                    previousLevelName=uniqueLevelName;
					emTupleElement.setName(tupleName);
					returnList.add(emTupleElement);
				} else {
					if (_logger.isEnabled(Level.ERROR)){
                        _logger.error(IQMetadataResourceBundle.getStringResource("MemberFitlerExpressionNoTuples.txt"));
                    }
				}
			}
        } catch (OLAPException oe) {
            throw new MetadataException(getArrayMessageFormatter("DataServices.MetadataException.Message.txt", mdxInstruction, oe), oe);
        }

        // Cycle through ALL the members getting the adjusted IncludeAllDescendents flag.
        for (MemberTuple element : returnList) {
            String name = element.getParentName().trim();
            if (_parentList.containsKey(name)) {
                String parentCount = _parentList.get(name);
                int counter = Integer.parseInt(parentCount);
                // if the parent count is > 1 and it is a filter parent, do not include all descendents
                if (counter > 1
                        && element.isFilterParent()) {
                    element.setIncludeAllDescendents(false);
                }
            }
            if(!element.hasChildren()){
                element.setIncludeAllDescendents(false);
            }
        }

        return returnList;
  	}

	/**
	 * Builds a message formatter from the resource key, the query string and the root cause
	 * of the exception, and logs the error.
	 */
	private static MessageFormatter getArrayMessageFormatter(String resourceKey, String queryString, Exception e) {

        MessageFormatter msg = IQDataServicesResourceBundle
                .getMessageFormatter(resourceKey);
		if (queryString==null && e==null)
			return msg;

		Object[] msgArgs;
		if (e==null)
			msgArgs = new Object[] {msg, queryString };
		else {
			// The root cause replaces e in the message when it differs from e. When there is no
			// separate root, e itself is used.
			Throwable t = ChainedException.getRootException(e);
			if (queryString==null) {
				msgArgs = (e==t||t==null)
					? new Object[] {msg, e }
					: new Object[] {msg, t }
					;
			} else {
				msgArgs = (e==t||t==null)
					? new Object[] {msg, queryString, e }
					: new Object[] {msg, queryString, t }
					;
			}
		}
		ArrayMessageFormatter msF = new ArrayMessageFormatter(
				ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
				msgArgs );


		// Every wrapped failure is also logged on the MDX generation logger with the query text,
		// which may be null.
		if (_mdxLogger.isEnabled(Level.ERROR))
			_mdxLogger.error(msg + ":" + queryString, e);

		return msF;
	}

    /**
     * Adds to a list of Parent names such that if there are more than one
     * set of children for a Parent Node, the resulting Node members should be filtered.
     *
     * @param parentName Name of the parent.
     */
    private synchronized void updateParentList(String parentName) {
        // Counts are stored as decimal strings. The first call stores "1", and three calls for the
        // same name leave "3". Names are matched exactly, including case, even though the tuple
        // logic compares names case-insensitively.
        if (!_parentList.containsKey(parentName)) {
            _parentList.put(parentName, Integer.toString(1));
        } else {
            String countera = _parentList.get(parentName);
            _parentList.remove(parentName);
            int counter = Integer.parseInt(countera);
            counter++;
            String value = Integer.toString(counter);
            _parentList.put(parentName, value);
        }
    }

    /**
     * Returns the number of times the parent has been present with child tuples
     * and removes the parent from the list.
     */
    private synchronized int getParentCount(String parentName) {
        // This is a destructive read. A second call for the same name returns 0 until
        // updateParentList adds it again.
        if (!_parentList.containsKey(parentName)) {
            return 0;
        } else {
            String countera = _parentList.get(parentName);
            _parentList.remove(parentName);
            int counter = Integer.parseInt(countera);
            return counter;
        }
    }

	/**
	 * Retrieves the string expression of a hierarchy.  It is used in building up the MDX Query.
	 * In the case where there is no hierarchy level specified by the user it uses the first level.
	 * In the case where there is a misspelled level or a level that is not in the hierarchy it will attempt to retrieve
	 * that level from the metadata repository.
	 *
	 * @param 	hierarchy	The hierarchy object.
	 * @param 	startingLevelName	The input level name in the case when the user specifies the level in the hierarchy.
	 * @return  Returns the level expression of a hierarchy level.
	 * @throws MetadataException
	 */
    public synchronized String getHierarchyExpression(Hierarchy hierarchy, String startingLevelName) throws MetadataException {
		// The metadata must be set first, through setMetadataInterace, setOLAPConnection or
		// setOlapMetadata.
		if (_olapMetadata == null) {
			if (_logger.isEnabled(Level.ERROR))
				_logger.error(hierarchy.toString());

            ArrayMessageFormatter msF = new ArrayMessageFormatter(
                    ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                    new Object[] { IQMetadataResourceBundle
                            .getStringResource("OLAPServerUtilitiesNoConnect.txt")});
			throw new MetadataException(msF);
		}

		String uniqueLevelName = null;
		List<com.ralnoro.iquery.metadata.physical.Level> levels = hierarchy.getLevels();
		if (null == levels || 0 == levels.size()) {
			if (_logger.isEnabled(Level.ERROR))
				_logger.error(hierarchy.toString());
            ArrayMessageFormatter msF = new ArrayMessageFormatter(
                    ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                    new Object[] { IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevels.txt")});
            throw new MetadataException(msF);
		}

        com.ralnoro.iquery.metadata.physical.Level topLevel = levels.get(0);


		String cubeName = null;

		Dimension dim = null;
        dim = topLevel.getOwningDimension();
        if (dim != null) {
            Cube owningCube = dim.getOwningCube();
            if (owningCube != null)
                cubeName = owningCube.getCubeName();
		}


		String levelNameToUse = null;
		com.ralnoro.iquery.metadata.physical.Level levelToUse = topLevel;
		// Hands this instance to the top level if it is an AllLevel. getLevelNameFromOMR does the
		// same for every level it scans.
		setOLAPServerUtil(topLevel);

		// if the all level is the top level, use the level below it
		if(topLevel instanceof AllLevel){
			if(levels.size()>1){
				levelToUse=levels.get(1);
				levelNameToUse = levelToUse.getLevelName();
			}
		}else {
			levelNameToUse = levelToUse.getLevelName();
		}

		if (startingLevelName!=null){
			// This reserved name skips every lookup and builds the name from the hierarchy, for
			// example "[Geo]" gives "[Geo].DefaultMember.Level".
			if (startingLevelName.equals("SAS_BIQ_DefaultMemberLevelName")){
			    uniqueLevelName=hierarchy.getUniqueName()+".DefaultMember.Level";
			}else{
				levelNameToUse=startingLevelName;
			}

		}

		if (uniqueLevelName==null) {
			// Try to use the olapserver metadata
			try {
				uniqueLevelName = getLevelNameFromOlapServer(hierarchy, cubeName, levelNameToUse);
			} catch (OLAPException oe) {
				ArrayMessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
						new Object[] { IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevels.txt"), hierarchy.toString(), cubeName, levelNameToUse });
				if (_logger.isEnabled(Level.ERROR))
					_logger.error(msF,oe);
				throw new MetadataException(msF,oe);
			}
		}

		if (uniqueLevelName == null) {
			uniqueLevelName = getLevelNameFromOMR(levels, levelNameToUse);
		}

		if (uniqueLevelName == null) {
			if (_logger.isEnabled(Level.ERROR))
				_logger.error(hierarchy.toString());

            ArrayMessageFormatter msF = new ArrayMessageFormatter(
                    ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                    new Object[] { IQMetadataResourceBundle
                            .getStringResource("OLAPServerUtilitiesNoLevels.txt")});
			throw new MetadataException(msF);
		}

		return uniqueLevelName;
	}

	/**
	 * Find a Level by cubeName, dimensionName, hierarchyName, levelName using the olap server metahandler APIs
	 *
	 * @param	cubeName			Cube Containing the Dimension (String)
	 * @param	dimensionName		Dimension Containing the Hierarchy (String)
	 * @param	uniqueHierarchyName Hierarchy Containing the Level (String)
	 * @param	levelName			Leve l name (String)
	 * @return	returns a Level Object (LevelInterface)
	 * @exception MetadataException
	 *				Thrown if the olap server cannot be found or if level cannot be found
	 */
	public synchronized LevelInterface  getLevelFromOlapServer(String cubeName, String dimensionName, String uniqueHierarchyName, String levelName) throws MetadataException {

		if (cubeName == null || dimensionName == null) {
			throw new MetadataException(
                    IQMetadataResourceBundle.getMessageFormatter(
                            "OLAPServerUtilitiesNullParams.fmt.txt",
                    _olapMetadata, cubeName, dimensionName));
		}

		if (_olapMetadata == null) {
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
					new Object[] { cubeName,
						   IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt")});
			throw new MetadataException(msF);
		}

        // If we are null for the Hierarchy and level
        if (uniqueHierarchyName == null && levelName==null){
            if (_logger.isEnabled(Level.ERROR))
                _logger.error(dimensionName);
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
                    "OLAPServerUtilitiesNullHierLevel.txt"));
        }

        LevelInterface level = null;

        // Using the cube name, dimension name, hierarchy and level name use the
        // olap server metadata API to search for the requested level
		Filter filter = new Filter();

		filter.setCubeName(cubeName);
        filter.setDimensionName(dimensionName);

        if (uniqueHierarchyName != null) {
            filter.setUniqueHierarchyName(uniqueHierarchyName);
        }
		try
		{
					HierarchyInterface[] hierarchies = _olapMetadata.getHierarchies(filter);
			if (hierarchies == null)
			{
				if (_logger.isEnabled(Level.ERROR))
					_logger.error(filter.toString());

                ArrayMessageFormatter msF = new ArrayMessageFormatter(
                        ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] { IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoHierarchies.txt") });

				throw new MetadataException(msF);
			}
			if (hierarchies.length == 0)
			{
				if (_logger.isEnabled(Level.ERROR))
					_logger.error(filter.toString());
                ArrayMessageFormatter msF = new ArrayMessageFormatter(
                        ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] { IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoHierarchies.txt")});

                throw new MetadataException(msF);
			}

			// With a null levelName this takes the first level whose type is 2. Otherwise it takes
			// the first level matching the name, ignoring case. Hierarchies are searched in server
			// order.
			level = getLevel(hierarchies, levelName, null);

        }
		catch(OLAPException oE)
		{
			if (_logger.isEnabled(Level.ERROR)){

                ArrayMessageFormatter msF = new ArrayMessageFormatter(
                        ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] { filter.toString(),
                                IQMetadataResourceBundle.getStringResource(
                                        "OLAPServerUtilitiesServerError.txt")});
                _logger.error(msF, oE);
            }
			throw new MetadataException(oE);
		}

		// A missing level always becomes an exception, so callers never receive null.
		if (level == null) {
			MessageFormatter msg = IQMetadataResourceBundle
					.getMessageFormatter("OLAPServerUtilitiesNoLevel.fmt.txt",
				cubeName, dimensionName, uniqueHierarchyName, levelName);
			throw new MetadataException(msg);
		}

		return level;
	}

	private synchronized	String	getLevelNameFromOlapServer(Hierarchy hierarchy, String cubeName, String levelNameToUse) throws MetadataException, OLAPException {
		// This is returned when the server reports no level for the filter. A matching level with
		// a null unique name is an error instead.
		String uniqueLevelName="All";
		if (_olapMetadata == null) {
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPServerUtilitiesNoConnect.txt"));
		}
		Filter filter = new Filter();
		filter.setCubeName(cubeName);
		filter.setUniqueHierarchyName(hierarchy.getHierarchyUniqueName());
		filter.setLevelName(levelNameToUse);
		LevelInterface[] levelI=	_olapMetadata.getLevels(filter);
		if(levelI!=null && levelI.length>0 && levelI[0]!=null){
			uniqueLevelName=levelI[0].getUniqueName();
		}
		if(uniqueLevelName==null){
			if(_logger.isEnabled(Level.ERROR)) {
				_logger.error(filter.toString());
			}

            ArrayMessageFormatter msF = new ArrayMessageFormatter(
                    ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                    new Object[] { IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUniqueNull.txt") });
            throw new MetadataException(msF);
		}
		return uniqueLevelName;
	}

	/**
	 * The match is exact and case-sensitive, unlike getLevel. A null level name matches nothing
	 * and yields null.
	 */
	private String getLevelNameFromOMR(List<com.ralnoro.iquery.metadata.physical.Level> levels, String levelNameToUse) throws MetadataException {
		String uniqueName = null;
		com.ralnoro.iquery.metadata.physical.Level levelToUse = null;
		for (com.ralnoro.iquery.metadata.physical.Level level : levels) {
			setOLAPServerUtil(level);
			if (level.getLevelName().equals(levelNameToUse)) {
				levelToUse = level;
				break;
			}
		}
		if (levelToUse != null) {
			uniqueName = levelToUse.getUniqueName();
		}
		return uniqueName;
	}

	/**
	 * Finds Member objects with the corresponding OLAP server tree hierarchy (level, hierarchy,
	 * and dimension).
	 *
	 * @param	olapMetadata A MetadataInterface to look up information with,
	 * @param	cubeName	The name of the cube as String,
	 * @param 	dimension	The dimension to which the member belongs,
	 * @param 	hierarchy	The hierarchy containing the level,
	 * @param 	levelName	The level name to construct a unique level name with.
	 * @return List of members.	It will never be null, but it may be empty
	 * @throws MetadataException
	 *			Thrown if cannot find members in the olap server
	 */
	public List<Member> getMembers(MetadataInterface olapMetadata, String cubeName, Dimension dimension, Hierarchy hierarchy, String levelName) throws MetadataException {
		// Unlike the lookups it calls, this method is not synchronized. Level lookup uses this
		// instance's metadata.
		if (cubeName == null || dimension == null) {
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPServerUtilitiesNullParams.fmt.txt", _olapMetadata, cubeName, dimension));
		}
		if(hierarchy == null && levelName ==null){
			if(_logger.isEnabled(Level.ERROR)) {
				_logger.error(dimension.toString());
			}
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPServerUtilitiesNullHierLevel.txt"));
		}

		String hierarchyUniqueName=(hierarchy == null) ? null : hierarchy.getUniqueName();

		ArrayList<Member> members = new ArrayList<>();
		LevelInterface level = getLevelFromOlapServer(cubeName, dimension.getDimensionName(), hierarchyUniqueName, levelName);
		if (level==null) {
			ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, new Object[] { dimension.toString(), cubeName, hierarchyUniqueName, levelName });
			if(_logger.isEnabled(Level.ERROR))
				_logger.error( msF);
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPServerUtilitiesNoLevel.txt"));
		}
		MemberInterface[] olapMembers = null;
		try	{
			olapMembers = level.getMembers();
		} catch (OLAPException e) {
			ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, new Object[] { level.toString(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesOELevel.txt") });
			if(_logger.isEnabled(Level.ERROR))
				_logger.error( msF, e);
			throw new MetadataException(msF, e);
		}

		if (olapMembers == null) {
			if(_logger.isEnabled(Level.ERROR)){
				_logger.error(level.toString());
			}
			ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, new Object[] { IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesHierarchyImplNoMembers.txt") });
			throw new MetadataException(msF);
		}

		// Each server member is wrapped, and the wrapper delegates to it. The result is empty, not
		// null, when the level has no members.
		for (int i = 0; i < olapMembers.length; i++) {
			OlapServerMember member = new OlapServerMember(olapMembers[i]);   // physical layer member that delegates to an olap Member
			member.setOwningDimension(dimension.getOwningDimension());
			member.setOwningHierarchy(hierarchy);

			members.add(member);
		}
		return members;
	}

	/**
	 * Returns the Olap Metadata
	 */
	public synchronized MetadataInterface getOlapMetadata() {
		return _olapMetadata;
	}

	/**
	 * returns the first 'level' that has the requested level name, or the first level
	 * of type 2 if no level name is given
	 * @throws OLAPException
	 */
    private LevelInterface getLevel(HierarchyInterface[] hierarchies, String levelName, LevelInterface levelIn) throws OLAPException {

		LevelInterface level=levelIn;

		if (levelName == null) {
            // Both loops stop at the first match, so earlier hierarchies take precedence.
            for (int i = 0; (i < hierarchies.length) && (level == null); i++) {
                LevelInterface[] levels = hierarchies[i].getLevels();
                for (int j = 0; (j < levels.length) && (level == null); j++) {
                    if (levels[j].getType() == 2) {
                        level = levels[j];
                    }
                }
            }
        } else {
            for (int i = 0; (i < hierarchies.length) && (level == null); i++) {
                LevelInterface[] levels = hierarchies[i].getLevels();
				for (int j = 0; (j < levels.length) && (level == null); j++) {
					if (levelName.equalsIgnoreCase(levels[j].getName())) {
						level = levels[j];
					}
				}
			}
		}
		return level;
	}

	/**
	 * Gives an all level access to these utilities.
	 * @param level
	 */
	private void setOLAPServerUtil(com.ralnoro.iquery.metadata.physical.Level level) {
		if(level instanceof AllLevel){
			AllLevel allLevel=(AllLevel)level;
			allLevel.setOLAPServerUtilities(this);
		}
	}

    /**
     * 	Set the OlapMetadata object value of this object.
     *
     * @param metaI
     */

    public synchronized void setOLAPConnection(MetadataInterface metaI){
    	_olapMetadata = metaI;
    }

    /**
     * Only an OMAOlapSchema can supply metadata. Its connection is only checked for presence. A
     * cube without a schema falls through to the final null check.
     */
    private void setOLAPConnection(Cube cube, Dimension dimension) throws MetadataException {
         try
         {
             CubeContainer olapSchema = cube.getOwningOlapSchema();
         	if (olapSchema != null) {
                if (olapSchema instanceof OMAOlapSchema)
                {
                    Connection conn = ((OMAOlapSchema)olapSchema).getConnection();
    			    if (conn == null) {
    				    ArrayMessageFormatter msF = new ArrayMessageFormatter(
    						    ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
    						    new Object[] { cube.getCubeName(),
    							       IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")});
    				    throw new MetadataException(msF);
    			    }

                    // The lock is reentrant, since callers already hold this monitor. An existing
                    // metadata object is never replaced here.
                    synchronized(this)
                    {
	                    if(_olapMetadata == null)
	                    {
	    					_olapMetadata = ((OMAOlapSchema)olapSchema).getMetadata();
	                    }
                    }
                 }
                else{
                	ArrayMessageFormatter msF = new ArrayMessageFormatter(
    						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
    						new Object[] { cube.getCubeName(),
    							   IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")});
    				throw new MetadataException(msF);
            	}
         	}
         }
         catch (IQueryServicesException se)
         {
          	ArrayMessageFormatter msF = new ArrayMessageFormatter(
    				ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
    				new Object[] { cube.getCubeName(),
    					   IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")});
    		if (_logger.isEnabled(Level.ERROR))
    			_logger.error( msF, se);
    		throw new MetadataException(msF, se);
         }
        
        if(_olapMetadata == null)
        {
          	ArrayMessageFormatter msF = new ArrayMessageFormatter(
    				ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
    				new Object[] { cube.getCubeName(),IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnection.txt")});
    		throw new MetadataException(msF);
        }
    }

	/**
	 * Opens an OLAP connection for the data selection and creates the olap metadata
	 * if it is not set yet.
	 *
	 * @param dataSelection
	 * @param cube
	 * @throws MetadataException
	 */
	public synchronized void setOlapMetadata(DataSelection dataSelection, Cube cube) throws MetadataException {

        _logger.debug(">> getOlapMetadataStatement");
        // If metadata already exists, nothing is done, and dataSelection is not even checked.
        if(_olapMetadata==null) {
            if (dataSelection == null) {
                throw new IQueryServicesIllegalArgumentException(IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilNoModel.txt"));
            }

            Locale computationalLocale = LocaleUtilities
                    .getDefaultComputationalLocale(dataSelection);

            RetrievalPolicy policy = new RetrievalPolicy();

            policy.getConnectionConfiguration().setConnectionLifetime(ConnectionConfiguration.USER_SESSION);
            OLAPConnectionResource olapConnectionResource = null;

            try {
                olapConnectionResource = OLAPConnectionInfoUtil.getConnection(dataSelection, policy, computationalLocale);
            } catch (IQueryServicesException e) {
                ArrayMessageFormatter msF = new ArrayMessageFormatter(
                        ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[]{cube,
                                IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")});
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(msF, e);
                }
                throw new MetadataException(msF, e);
            }

            if (olapConnectionResource == null) {
                MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter("OLAPServerUtilitiesUnableToConnect.txt");
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(cube.getCubeName() + ": " + message);
                }
                throw new MetadataException(message);
            }

            String constructor = "IGNOREISESSION";
             try {
                _olapMetadata= olapConnectionResource.createMetadataInterface(dataSelection,constructor,  cube, true, true, null);
            } catch (IQueryServicesException e) {
                // The connection resource is closed on both failure paths so that a failed setup
                // does not leave it open.
                ConnectionResources.close(olapConnectionResource);
                ArrayMessageFormatter msF = new ArrayMessageFormatter(
                        ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[]{cube,
                                IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")});
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(msF, e);
                }
                throw new MetadataException(msF, e);
            }

            if(_olapMetadata==null){
            	ConnectionResources.close(olapConnectionResource);
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(cube.getCubeName());
                }
                ArrayMessageFormatter msF = new ArrayMessageFormatter(
                        ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[]{IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")});
                throw new MetadataException(msF);
            }
		}
	}
	
	/**
	 * Sets the olap metadata from the schema of the dimension's cube.
	 *
	 * @param dimension
	 * @throws MetadataException
	 */
	public synchronized void setOlapMetadata(Dimension dimension) throws MetadataException {

        _logger.debug(">> getOlapMetadataStatement");
        // A null dimension is tolerated only when metadata is already set; otherwise the check
        // below throws.
        if(dimension!=null){
    		setOLAPConnection(dimension.getOwningCube(), dimension);
        }
        
		if(_olapMetadata==null) {
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPServerUtilitiesNoConnect.txt"));
		}
	}

}
