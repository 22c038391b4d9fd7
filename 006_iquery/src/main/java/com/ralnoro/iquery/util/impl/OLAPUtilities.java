package com.ralnoro.iquery.util.impl;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionCancelQueryListener;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.ISessionCacheContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OLAPUtilities {

	private static final Logger _logger = LogManager.getLogger(OLAPUtilities.class);
	private static final Level ERROR_LEVEL = Level.ERROR;

	/**
	 * Groups the measure result items by label and adds one Reason for each extra item that shares
	 * a label with an earlier one. Items that are not measures are never compared. For example,
	 * three measures all labelled "Sales" give two reasons: first with second, and first with
	 * third.
	 */
	public static void findDuplicateLabels(DataSelection model, List<Reason> reasons) throws MetadataException, GenerationException
	{
		//Hashmap mapping label to List of DataItems
		Map<String,ArrayList<DataItem>> multiMap = new HashMap<String,ArrayList<DataItem>>();
		//for each result item
		for (DataItem di : model.getResultItems())
		{
			//if measure
			if(di.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE))
			{
				//get dataItem label
				String label = di.getLabel();
				//if key exists
				if (multiMap.containsKey(label))
				{
					//add di to list already in map
					List<DataItem> dataItems = multiMap.get(label);
					dataItems.add(di);
				}
				else
				{
					//create new list with one item, add to map
					ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
					dataItems.add(di);
					multiMap.put(label, dataItems);
				}
			}
		}
		//for each label
		for (Map.Entry<String, ArrayList<DataItem>> entry : multiMap.entrySet())
		{
			String label = entry.getKey();
			//each entry is for a single label, list is of all dataItems with that label
			ArrayList<DataItem> dataItems = entry.getValue();
			//for each list of duplicates
			if (dataItems.size()>1 )
			{
				//create Reason for each duplicate
				for (int i=1;i<dataItems.size();i++)
				{
					// Every duplicate is paired with the first item in its group, not with the
					// item just before it, so n items with one label always give n - 1 reasons.
					String expressionName1 = getExpressionName( dataItems.get(0) ,model.getComputationalLocale());
					ExpressionInterface expression1 = dataItems.get(0).getExpression();
					String expressionName2 = getExpressionName( dataItems.get(i), model.getComputationalLocale());
					ExpressionInterface expression2 = dataItems.get(i).getExpression();
					Reason reason = setReasonStringForDuplicateLabel(expression1, expression2,expressionName1,label, expressionName2, model);
					reasons.add(reason);
				}
			}
		}
	}

	/**
	 * Returns an array of axis definition where each axis definition represents one axis.
	 * If the axes cannot be read, null is returned.
	 *
	 * @param model
	 * @return AxisInterface[] if axis to provide row and column info is present
	 */
	public static AxisInterface[] getAxisDefinition(OLAPDataSetInterface model) {

		AxisInterface[] axes = null;
		ResultSetMetadataInterface rsm;
		try {
			rsm = model.getResultSetMetadata();
			axes = rsm.getAxes(0, -1/* return all axes */);
		} catch (OLAPException e) {
			if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(e.getLocalizedMessage());
		}

		return axes;
	}

	/**
	 * Using Axis info and TupleElements info, returns processed tuple elements.
	 *
	 * @param axes - Axis Interface array
	 * @param tupleElements - tuple elements to summarize
	 * @return processed tuple elements
	 */
	public static TupleElementInterface[] getTupleElements (
			AxisInterface[] axes,
			TupleElementInterface[] tupleElements,
			String cubeName,
			MetadataInterface olapMeta,
			BusinessQuery businessQuery
			){
		List<TupleElementInterface> tupleElementMembers = new ArrayList<TupleElementInterface> ();
		Filter filter=new Filter();
		filter.setCubeName(cubeName);

		TupleElementInterface[] tupleElems = null;

		try {
			// Each non-slicer axis adds the members the caller selected on that axis. The slicer
			// axis (-1) adds members resolved one by one through metadata lookups.
			for(AxisInterface axe : axes) {

				int axisNum = axe.getAxisNumber();

				String[] dimNames =axe.getDimensionNames();
				//process Axes that are not the Slicer Axis (-1)
				if(axisNum!=-1) {
					int counter = 0;
					//for not the Slicer Axis, add all tupleElements
					for(int i=0;i<tupleElements.length;i++) {
						if(tupleElements[i].getTuple().getAxis().getAxisNumber()==axisNum) {

							if(!tupleElements[i].isContextual() && tupleElements[i].getType() != TupleElementType.MEASURE) {
								tupleElementMembers.add(tupleElements[i]);

							}
							// The counter includes contextual and measure elements that were not
							// added. An axis holding only such elements is therefore not handled
							// as empty by the ROLLUP branch below.
							counter++;
						}
					}

					if(counter==0) {//no tuple elements on this axis, e.g. ROLLUP members
						//go through the members of all the levels of the axis
						String[] uniqueLevelNames = axe.getUniqueLevelNames();
						for (int i=0;i<uniqueLevelNames.length;i++) {
							// The full tuple set is fetched again for every level, and only the
							// elements of level i are taken from it each time.
							TupleInterface[] tuples = axe.getTuples(-12/*move cursor to the start*/, -18 /*all Tuples*/);
							TupleElementInterface[] elements = OLAPUtil.getTupleElementsForLevel(i, tuples, false, -1 /* all*/);
							for (int j=0;j<elements.length;j++ ) {
								if(!elements[j].isContextual() && elements[j].getType() != TupleElementType.MEASURE) {
									tupleElementMembers.add(elements[j]);

								}
							}
						}
					}

					else { //tupleElems for non slicer Axes exist
						//now just add on tupleElements for last index to existing tupleElementsForNOTSlicer axes

						int lastElementIndex = tupleElements.length-1;

						if(_logger.isDebugEnabled()) {
							_logger.debug("Last element " + tupleElements[lastElementIndex]);
						}
						//check if last member added is indeed on current axis
						if(tupleElements[lastElementIndex].getTuple().getAxis().getAxisNumber()==axisNum) {

							// value based on axes and index offset of axes

							int minCoord = tupleElements[lastElementIndex].getMinimumCoordinate();
							int maxCoord = tupleElements[lastElementIndex].getMaximumCoordinate();

							// get all tuples associated with the axes of interest
							TupleInterface[] tuplesA = axe.getTuples(minCoord,(maxCoord - minCoord + 1));
							// now add all elements of that tuple from the index of of the user selected member in the axes +1
							for(TupleInterface element : tuplesA) {
								// Only elements after the selected one in each tuple are taken. If
								// the selected element sits at index 1 of a three-element tuple,
								// only the element at index 2 is added.
								TupleElementInterface[] elements = element.getElements(tupleElements[lastElementIndex].getTupleElementIndex()+1, -1);
							for(TupleElementInterface element2 : elements)
							{
										if(!element2.isContextual() && element2.getType() != TupleElementType.MEASURE)
										{
											tupleElementMembers.add(element2);
											if (_logger.isDebugEnabled()) {_logger.debug("Adding " + element2);}
										}
									}
							}
						}
					}
				}

				else {
					TupleInterface[] tuples = axe.getTuples(-12/*move cursor to the start*/, -18 /*all Tuples*/);

					// Only the first tuple of the slicer axis is looked at. An empty slicer adds
					// nothing.
					if(tuples.length>0) {
						TupleElementInterface[] te = tuples[0].getElements(0 /*start offset*/, -1 /*TupleElementInterface to retieve*/);
						for( int m= 0 ;m<te.length;m++) {
							//get member to get the level of the members of this axis.
							filter.reset();
							// The connection's metadata cache is cleared before every lookup,
							// which means one clear for each slicer element.
							Metadata.clearCache(olapMeta.getConnection() , 0);
							filter.setCubeName(cubeName);
							filter.setUniqueMemberName(te[m].getName());
							MemberInterface [] members = null;
							try {
							// At most one member is requested. Only whether the unique name
							// resolves matters here.
							members= olapMeta.getMembers(filter, 0/*start*/, 1);
							} catch (OLAPException oe) {
								MessageFormatter formatter =
									IQDataServicesResourceBundle.getMessageFormatter( "OLAPUtilitiesOLAPExceptionGetMember.txt" );
								ArrayMessageFormatter msF = new ArrayMessageFormatter(
										ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
										new Object[] {formatter.toString(), oe.getLocalizedMessage()} );
								// A failed member lookup is logged and then handled the same way
								// as a name that matched no member.
								members = null;
								MDXGenerationUtil.applyDebugStatement(filter.toString() ,OLAPUtilities.class);
								if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(msF.toString(),oe);
							}


							if(members!=null && members.length>0) {
								tupleElementMembers.add(te[m]);
							}

							if( members==null || members.length<=0) {
								// This relies on dimNames from the axis being in the same order as
								// the elements of the first slicer tuple, and having at least as
								// many entries.
								filter.setDimensionName(dimNames[m]);
								// When the dimension is the measures dimension, the break leaves
								// the whole loop over slicer elements, so later slicer elements
								// are skipped too.
								DimensionInterface dimensions[] = olapMeta.getDimensions(filter);
								//special case for measures dimension (type 2)
								if(dimensions.length>0 && dimensions[0].getType() == 2) {
									//just break from here, we should not add anything especially when the measures do not show.
									break;
								}
									List<DataItem> resultItemsInBusinessQuery = new ArrayList<DataItem>();
									// Only background and hidden result items are searched for a
									// dimension that matches the unresolved slicer element.
									resultItemsInBusinessQuery.addAll(businessQuery.getResultItems(Role.BACKGROUND));
									resultItemsInBusinessQuery.addAll(businessQuery.getResultItems(Role.HIDDEN));
									Iterator<DataItem> iterItems = resultItemsInBusinessQuery.iterator();
									String dimNameString = dimNames[m];
									DataItem dataItem = null;
									boolean matchFound = false;
									while (iterItems.hasNext())
									{
										dataItem = iterItems.next();
										ExpressionInterface expressionOfDataItem = dataItem.getExpression();

										String memberLabel = null;
										if (expressionOfDataItem instanceof Hierarchy) {
											Hierarchy hierarchyOfDataItem = (Hierarchy) expressionOfDataItem;

											memberLabel = hierarchyOfDataItem.getDimensionName();
										} else if (expressionOfDataItem instanceof CalculatedMember) {
											CalculatedMember calcMem = (CalculatedMember) expressionOfDataItem;
											memberLabel = calcMem.getDimensionName();
										} else if (expressionOfDataItem instanceof NamedSet) {
											NamedSet namedSet = (NamedSet) expressionOfDataItem;
											try {
												memberLabel = namedSet.getOwningHierarchy().getDimensionName();
											} catch (MetadataException e) {
												if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(e.getLocalizedMessage()+ " "+cubeName);
											}
										} else if (expressionOfDataItem instanceof OLAPResourceAwareStringExpression) {
											OLAPResourceAwareStringExpression olapRase =
												(OLAPResourceAwareStringExpression) expressionOfDataItem;
											memberLabel = olapRase.getDimName();
										} else if (expressionOfDataItem instanceof ResourceAwareStringExpression) {
											ResourceAwareStringExpression resourceExp =
												(ResourceAwareStringExpression) expressionOfDataItem;

												List<BusinessModelResource> resources =
													resourceExp.getResources(
															BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
												// Resources are checked in order. The first one
												// whose derived name matches ends this inner loop,
												// and the check below then ends the search over data
												// items.
												for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
													BusinessModelResource bmaResource = (BusinessModelResource) iterator.next();

													if (bmaResource instanceof Dimension) {
														Dimension physDimension = (Dimension) bmaResource;
														memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
													} else if (bmaResource instanceof Hierarchy) {
														Hierarchy physHierarchy = (Hierarchy) bmaResource;
														memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
													} else if (bmaResource instanceof CalculatedMember) {
														CalculatedMember calcMem = (CalculatedMember) bmaResource;
														memberLabel = calcMem.getDimensionName();
													} else if (bmaResource instanceof NamedSet) {
														NamedSet namedSet = (NamedSet) bmaResource;
														try {
															memberLabel = namedSet.getOwningHierarchy().getHierarchyName();
														} catch (MetadataException e) {
															if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(e.getLocalizedMessage()+ " "+cubeName);
														}
													} else
														if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
															com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
															memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
														} else {
															memberLabel = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
														}
													// Names are compared ignoring case.
													if (memberLabel!= null &&  memberLabel.equalsIgnoreCase(dimNameString)){
														break;
													}
												}
									}

										// break out of while when the match is found
										if (memberLabel!= null && memberLabel.equalsIgnoreCase(dimNameString)){
											matchFound = true;
											break;
										}
									}


									// Measure items add no members. A non-measure item adds every
									// member the data services return for it.
									if (matchFound && !dataItem.getStructure().equals(
											StructureOfDataItem.STRUCTURE_MEASURE)) {
										IQDataServices iqDataServices = IQDataServicesFactory.newService();
										List<TupleElementInterface> membersOfDataItem = iqDataServices.getMembers(dataItem, -999);
										int len = membersOfDataItem.size();
										for (int j = 0; j < len; j++) {
											tupleElementMembers.add(membersOfDataItem.get(j));
										}
									}
								}
							}

						}
					}
				}

			// When nothing qualified, this is an empty array, not null.
			tupleElems = tupleElementMembers.toArray(new TupleElementInterface[tupleElementMembers.size()]);

			for(TupleElementInterface tupleElem : tupleElems)
			{
				if(_logger.isDebugEnabled()) {_logger.debug("  before Adding to dimlist: "+ tupleElem);}

						}
					}

			catch (OLAPException e) {
						// Any of these three failures makes the method return null rather than the
						// members gathered so far, because tupleElems is only assigned after the
						// loop finishes.
						if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(e.getLocalizedMessage()+ " "+cubeName);
					}
					catch(DataServicesException ee){
						if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(ee.getLocalizedMessage() + " "+cubeName);
					}
					catch(MetadataException eee){
						if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(eee.getLocalizedMessage() + " "+cubeName);

					}
		 return tupleElems;

	}


	/**
	 * Gets the cube name from supported models.
	 *
	 * @param model can be BusinessQueryProviderInterface or OLAPDataSet
	 * @return the cube name
	 * @throws MetadataException
	 * @throws OLAPException
	 */
	public static String getCubeNameFromOLAPModel(
			Object model) throws MetadataException, OLAPException {

		String cubeName = null;
		if (model instanceof BusinessQueryProviderInterface)
		{

			//get the business query and business model
			BusinessQuery bq = ((BusinessQueryProviderInterface) model).getBusinessQuery();
			if (bq.getResultItems().size() == 0)
			{
				if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(bq.getID());
				MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailNullException.Message.txt");
				throw new IllegalStateException(formatter.toString());
			}
			try {
				cubeName = OLAPConnectionInfoUtil.getCubeName(bq.getBusinessModel());

			} catch (GenerationException ge) {
				if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(model.toString()+ge.getLocalizedMessage());
				// The checked GenerationException is turned into an unchecked one. Only its
				// message is kept, not the cause.
				IllegalStateException ise = new IllegalStateException(ge.getLocalizedMessage());
				throw ise;
			}
		}
		else if (model instanceof OLAPDataSet) {
			cubeName = ((OLAPDataSet) model).getCubeName();
		} else {
			if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(model.toString());
			MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailBadModelException.Message.txt");
			throw new IllegalStateException(formatter.toString());
		}
		return cubeName;
	}



	/**
	 * Builds the duplicate-label Reason. Each expression is described by its kind, and a null
	 * expression is described by the literal "Unknown type".
	 */
	private static Reason setReasonStringForDuplicateLabel (
			Object expression,
			Object expressionsecond,
			String nameOfExpressionFirst,
			String label,
			String nameOfExpressionSecond,
			DataSelection model
	) {
		String expressionValue = "Unknown type"; //$NON-NLS-1$

		if (expression != null){
			// The order of the checks decides the description when an expression matches more than
			// one type. ResourceAwareStringExpression wins over the others.
			if(expression instanceof ResourceAwareStringExpression)
			{	expressionValue = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelCustomizedDataItem.txt"); }
			else if(expression instanceof FractionOfTotalExpression)
			{	expressionValue = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelPOTDataItem.txt"); }
			else if(expression instanceof TimeExpressionMeasure)
			{	expressionValue = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelTimeMeasureDataItem.txt"); }
			else
			{	expressionValue = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelDataItem.txt"); }
		}

		String expressionValue2 = "Unknown type";

		if (expressionsecond != null){
			if(expressionsecond instanceof ResourceAwareStringExpression)
			{	expressionValue2 = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelCustomizedDataItem.txt"); }
			else if(expressionsecond instanceof FractionOfTotalExpression)
			{	expressionValue2 = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelPOTDataItem.txt"); }
			else if(expressionsecond instanceof TimeExpressionMeasure)
			{	expressionValue2 = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelTimeMeasureDataItem.txt"); }
			else
			{	expressionValue2 = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelDataItem.txt"); }
		}
		MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter("OLAPDuplicateLabel.fmt.txt",nameOfExpressionFirst, label , expressionValue , nameOfExpressionSecond , expressionValue2 , MDXGenerationUtil.NEWLINE);

		Reason reason = new Reason (model, Reason.REASON_NOT_USABLE_IN_QUERY, 240, message);
		return reason;
	}


	/**
	 * Returns the display text used to name a data item in duplicate-label messages. The checks
	 * run in order, and the first type that matches decides the result.
	 */
	private static String getExpressionName(DataItem dataItem, Locale locale) throws GenerationException, MetadataException {

		ExpressionInterface expression = dataItem.getExpression();
		// Dimension
		if (expression instanceof Dimension) {
			return BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
		}
		//POT
		if (expression instanceof FractionOfTotalExpression) {
			FractionOfTotalExpression tm = (FractionOfTotalExpression) expression;
			return tm.toString();
		}
		//time measure
		if (expression instanceof TimeExpressionMeasure) {
			TimeExpressionMeasure tm = (TimeExpressionMeasure) expression;
			return tm.getFunction();
		}
		// Hierarchy
		if (expression instanceof Hierarchy) {
			String hierarchy = BusinessQueryOLAPUtil.getHierarchyName(dataItem.getBusinessModel(), dataItem, locale);
			return hierarchy;
		}
		// Level
		if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
			return MDXGenerationUtil.getLevelExpression((com.ralnoro.iquery.metadata.physical.Level)expression);
		}
		// Measure
		if (expression instanceof Measure) {
			return MDXGenerationUtil.getMeasureExpression((Measure)expression);
		}
		// Customized Data Item
		if (expression instanceof ResourceAwareStringExpression) {
			ResourceAwareStringExpression resourceExp =
				(ResourceAwareStringExpression) expression;

			// Maps each resource referenced by the customized expression to its physical name, so
			// that getText can produce the expression text with those names in place.
			WeakHashMap<BusinessModelResource, String> resourceToMDXMap = new WeakHashMap<BusinessModelResource, String>();
			// set label of immediate child, and get the physical mdx for children
			List<BusinessModelResource> resources =
				resourceExp.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
			for (BusinessModelResource bmaResource : resources) {
				// Data Item
				if (bmaResource instanceof DataItem) {
					DataItem di = (DataItem) bmaResource;
					// A nested data item is named by calling this method on it, so deeper
					// references are resolved the same way.
					resourceToMDXMap.put(di, getExpressionName(di, locale));
				// Dimension
				} else if (bmaResource instanceof Dimension) {
					Dimension physDimension = (Dimension) bmaResource;
					String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
					resourceToMDXMap.put(physDimension, dimName);
				// Hierarchy
				} else if (bmaResource instanceof Hierarchy) {
					Hierarchy physHierarchy = (Hierarchy) bmaResource;
					String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
					resourceToMDXMap.put(physHierarchy, hierName);
				// Named Set
				} else if (bmaResource instanceof NamedSet) {
					NamedSet namedSet = (NamedSet) bmaResource;
					try {
						// A named set or calculated member is keyed by its owning hierarchy, not
						// by itself. If that lookup fails, the error is logged and the resource is
						// left out of the map.
						Hierarchy hier = namedSet.getOwningHierarchy();
						String hierName = hier.getHierarchyName();
						resourceToMDXMap.put(hier, hierName);
					} catch (MetadataException e) {
						if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(e.getLocalizedMessage());
					}
				// Calculated Member
				} else if (bmaResource instanceof CalculatedMember) {
					CalculatedMember calcMember = (CalculatedMember) bmaResource;
					try {
						Hierarchy hier = calcMember.getOwningHierarchy();
						String hierName = hier.getHierarchyName();
						resourceToMDXMap.put(hier, hierName);
					} catch (MetadataException e) {
						if (_logger.isEnabled(ERROR_LEVEL)) _logger.error(e.getLocalizedMessage());
					}
				// Level
				} else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
					com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
					String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
					resourceToMDXMap.put(physLevel, levelName);
				// Measure
				} else if (bmaResource instanceof Measure) {
					Measure physMeasure = (Measure) bmaResource;
					String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
					resourceToMDXMap.put(physMeasure, measureName);
				}
			}

			String resourceMDX = resourceExp.getText(resourceToMDXMap);
			// The text is wrapped in parentheses with spaces. For example, text x becomes "( x )".
			return "( "+resourceMDX+" )"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		// For any other expression type this returns an empty string rather than null, so the
		// message formatter always gets text.
		return ""; // to avoid null pointer exception
	}


	/**
	 * Returns the first data source cube found in the business model. Checks if unusable for any reason, to include
	 * no OLAP cube existing for the dataCube. If no cube found throws exception and logs error message.
	 *
	 * @param businessModel - BusinessModel to find a data source cube in
	 * @return the first data source cube
	 * @throws MetadataException
	 */
	public static DataSourceCube findDataSourceCube(BusinessModel businessModel) throws MetadataException {

		List<DataSourceCube> cubes = businessModel.getObjects(true, DataSourceCube.class);

		if ((cubes !=null) && (cubes.size()!=0) && (cubes.get(0) != null)) {
			DataSourceCube dataCube = cubes.get(0);
			List<Reason> reasonsForCube = dataCube.getReasonsUnusable();
			// Every reason the cube is unusable is carried in the thrown exception, not just the
			// first one.
			if (reasonsForCube.size() > 0) {
				MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilBadSource.txt");
				MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasonsForCube,false);
				throw new MetadataException (reasonListFormatter, reasonsForCube);
		     }
			// A cube that is usable but not built is still rejected.
			if(!dataCube.isOLAPCubeBuilt()) {
				MessageFormatter message =
					IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilBadCube.fmt.txt",dataCube.getLabel());
				throw new MetadataException(message);
			}
			return dataCube;

		}
		else {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilBadSource.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,businessModel);
			throw new MetadataException(message);
		}

	}



	/**
	 * Finds cube name stored in the Data Source Cube. If no cube name is found, logs an error.
	 *
	 * @param dataCube - Data Source Cube that stores the cube name as a parameter
	 * @return name of the cube
	 * @throws MetadataException
	 */
	public static String findCubeName(DataSourceCube dataCube) throws MetadataException {

		String cubeName = null;

		try {
			cubeName = dataCube.getCubeName();
		} catch (MetadataException e) {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("DataServices.MetadataException.Message.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,dataCube);
			throw new MetadataException(message, e);
		}
		if (cubeName == null) {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationUtilNoCube.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,dataCube);
			throw new MetadataException(message);
		}

		return cubeName;

	}


	/**
	 * Finds the business model from metadata interface, business query, or data item. If it does not find any of those,
	 * logs an error.
	 *
	 * @param metaI
	 * @param businessQuery
	 * @param dataItem
	 * @return businessModel
	 * @throws MetadataException if not a single business model object is found
	 */
	public static BusinessModel findBusinessModel (MetadataInterface metaI, BusinessQuery businessQuery, DataItem dataItem) throws MetadataException {
		BusinessModel businessModel = null;

		// start with the IQMetadata interface.
		if (metaI instanceof IQMetadataInterface) {
			businessModel = ((IQMetadataInterface)metaI).getRelatedBusinessModel();
		}
		if (businessModel == null && businessQuery != null) {
			businessModel = businessQuery.getBusinessModel();
		}
		if (businessModel == null && dataItem != null) {
			businessModel = dataItem.getBusinessModel();
		}
		if (businessModel == null) {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilNoModel.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,metaI,businessQuery,dataItem);
			throw new MetadataException(message);
		}

		return businessModel;
	}

	
	/**
	 * Returns the data selection from a businessQuery, or business model. If neither are a data selection, looks for a data selection
	 * among the queries of the businessModel, then in its base model. Returns null if none is found.
	 * 
	 * @param businessQuery
	 * @param businessModel
	 * @return the data selection, or null
	 * @throws MetadataException  
	 */
	public static DataSelection findDataSelection(BusinessQuery businessQuery, BusinessModel businessModel) throws MetadataException {

		DataSelection dataSelection = null;

		if(businessQuery instanceof DataSelection) {
			dataSelection = (DataSelection) businessQuery;
		}
		if (dataSelection == null && businessModel instanceof DataSelection) {
			dataSelection = (DataSelection) businessModel;
		}		

		if (dataSelection == null) {
			// lookup query List of the data source, looking for a data selection to use for this cube
			List<BusinessQuery> businessQueries;
			try {
				businessQueries = businessModel.getQueries();
			} catch (MetadataException e) {
				MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("DataServices.MetadataException.Message.txt");
				ConnectionUtil.LoggerErrorWithObjects(_logger,message,businessModel,e);
				throw new MetadataException(message,e);
			}
			for (BusinessQuery businessQuery1: businessQueries) {
				if (businessQuery1 instanceof DataSelection) {
					dataSelection = (DataSelection) businessQuery1;
					break;
				}
			}
		}
		
		// if still no data selection was found, look at the base model
		if (dataSelection == null) {
			BusinessModel baseModel = businessModel.getBaseModel();
			if (baseModel instanceof DataSelection) {
				dataSelection = (DataSelection) baseModel;
			}
		}

		return dataSelection;

	}
	
	/**
	 * Finds the data source server of the dataCube.
	 * If the dataCube has no server, logs an error message.
	 * 
	 * @param dataCube
	 * @return the software server, or null if the server is not a software server
	 * @throws MetadataException - if data source server not found from dataCube passed in
	 */
	public static SoftwareServer findSoftwareServer(DataSourceCube dataCube) throws MetadataException {
		Server server =  dataCube.getServer();
		if (server == null) {
			MessageFormatter msF = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationCantGetServer.fmt.txt", dataCube);
			ConnectionUtil.LoggerErrorWithObjects(_logger,msF, dataCube);
			throw new MetadataException(msF);
		}
		SoftwareServer softwareServer = null;

		if (server != null && server instanceof SoftwareServer) {
			softwareServer = (SoftwareServer) server;
		}

		return softwareServer;
	}



	/**
	 * Finds the logical server interface from a data source server, or logs an error if not found or
	 * if has error.
	 * 
	 * @param softwareServer
	 * @return the logical server
	 * @throws MetadataException
	 */
	public static LogicalServerInterface findLogicalServerInterface(SoftwareServer softwareServer) throws MetadataException {
		LogicalServerInterface logicalServer;

		try {
			logicalServer = softwareServer.getLogicalServerInterface();
		} catch (MetadataException e) {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("OLAPStrategyMetadataExceptionGetServer.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,softwareServer,e);
			throw new MetadataException(message, e);
		}
		
		//if no logical server
		if (logicalServer == null) {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilNullServer.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,softwareServer);
			throw new MetadataException(message);
		}

		try  {
			if(!OLAPConnectionInfoUtil.isOLAPServer(logicalServer)) {
				MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilBadServerObj.txt");
				ConnectionUtil.LoggerErrorWithObjects(_logger,message,softwareServer,logicalServer);
				// This exception is not caught by the handlers below and reaches the caller
				// unchanged.
				throw new MetadataException(message);
			}
		}
		catch (RemoteException e) {
			MessageFormatter message =  IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilBadServerObj.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,softwareServer,logicalServer);
			throw new MetadataException(message,e);
		}
		catch(ServiceException e) {
			MessageFormatter message =  IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilBadServerObj.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,softwareServer,logicalServer);
			throw new MetadataException(message,e);
		}
		
		return logicalServer;
		
	}


	/**
	 * Creates a data selection based on a business model and data item. 
	 * 
	 * @param businessModel
	 * @param dataItem
	 * @return the new data selection
	 * @throws MetadataException if business model and dataItem are not sufficient to create data selection
	 */
	public static DataSelection createDataSelection(BusinessModel businessModel, DataItem dataItem) throws MetadataException {
		DataSelection dataSelection = DataSelectionFactory.newDataSelection(businessModel);
		if (dataSelection == null) {
			MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilBadDataSource.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger,message,businessModel,dataItem);
			throw new MetadataException(message);
		}
		dataSelection.setLabel("1"); //$NON-NLS-1$
		if (dataItem != null) {
			// The reference is registered as a business item before it is added as a column result
			// item.
			DataItem dataItemReference = dataSelection.newDataItemReference(dataItem);
			dataSelection.addBusinessItem(dataItemReference);
			dataSelection.addResultItem(dataItemReference, Role.COLUMN);
		}
		RequiredDataSources rds = dataSelection.newRequiredDataSources();
		// An empty RequiredDataSources rule is always attached, even when no data item is given.
		rds.setDataSources(new ArrayList());
		dataSelection.addBusinessRule(rds);
		return dataSelection;
	}



	/**
	 * Gets the metadata interface associated with the ISession Cache using the connection name and dataSelection. 
	 * If the metadata interface is ever null, throws ExecutionException.
	 * 
	 * @param olapConnection  connection resource used by OLAP queries
	 * @param cacheKey connectionName, used to determine if ISession already exists in cache
	 * @param dataSelection
	 * @param connection 
	 * @param cube
	 * @return the metadata interface
	 * @throws ExecutionException 
	 * @throws GenerationException 
	 * @throws MetadataException 
	 */
	public static MetadataInterface getMetadataInterface(OLAPConnectionResource olapConnection, String cacheKey, DataSelection dataSelection, ConnectionInterface connection, Cube cube, Locale connectionLocale)  throws ExecutionException, GenerationException, MetadataException {
		IQMetadataInterface metaI = null;
		ISessionCacheContainer container = olapConnection.getISessionContainerFromCache(cacheKey);
		if (container != null) {
			ISession iSession = container.getISession() ;

			try {
				metaI = ConnectionResources.newIQMetadata(iSession, connectionLocale);
			} catch (OLAPException e) {
				MessageFormatter formatter  =
					IQDataServicesResourceBundle.getMessageFormatter( "DataServices.ErrorGettingMembers.Message.txt" );
				ConnectionUtil.LoggerErrorWithObjects(_logger,formatter.toString(),dataSelection,connection,iSession,e);
				throw new ExecutionException(formatter, e);
			}
		} else {

			// register a cancel query listener for the connection

			CancelQuerySupport.CancelQueryListener postConnectionListener = new ConnectionCancelQueryListener(
					dataSelection,
					true,
					connection);
			// The listener is registered before the metadata interface is created, so it is
			// already in place while creation runs.
			CancelQuerySupport.registerQueryListener(dataSelection, postConnectionListener, connection);
			ConnectionUtil.LoggerDebugConnectionObtained(_logger, OLAPUtilities.class, connection);

			// get metadata interface
			String constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
			metaI = olapConnection.createMetadataInterface(dataSelection, constructor, cube, true,true,null);


		}
		// A null result also fails this instanceof test, so this method never returns null.
		if(!(metaI instanceof IQMetadataInterface)) {
			MessageFormatter formatter =
				IQDataServicesResourceBundle.getMessageFormatter( "OLAPStrategyNoMetadataI.txt" );
			ConnectionUtil.LoggerErrorWithObjects(_logger,formatter.toString(),dataSelection,metaI);
			throw new ExecutionException(formatter);

		}

		return metaI;
	}

	/**
	 * Checks to see if the IQuery ConnectionInterface containing the pfsConnection Object is
	 * instance of OLAPConnectionResource.  If not throws an ExecutionException. 
	 * 
	 * @param pfsConnection - IQuery connection interface containing the connection
	 * @return pfsConnection  of type OLAPConnectionResource
	 * @throws ExecutionException
	 */
	@Nonnull
	public static OLAPConnectionResource findOlapConnectionResource(
			ConnectionInterface pfsConnection) throws ExecutionException
			 {
		// A null connection fails instanceof and throws here, which keeps the @Nonnull contract.
		if (!(pfsConnection instanceof OLAPConnectionResource)) {
			MessageFormatter formatter =
				IQDataServicesResourceBundle.getMessageFormatter( "OLAPConnectionInfoUtilBadDataSource.txt" );
			ConnectionUtil.LoggerErrorWithObjects(_logger,formatter.toString(),pfsConnection);
			throw new ExecutionException(formatter);

		}
		OLAPConnectionResource olapConnection = (OLAPConnectionResource) pfsConnection;
		return olapConnection;
	}
}
