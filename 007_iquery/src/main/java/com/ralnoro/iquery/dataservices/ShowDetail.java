/*
 * Builds an MDX DRILLTHROUGH query for selected cells of an OLAP result and runs it, returning the
 * detail rows as a flattened JDBC ResultSet. One entry point puts caller-built filter strings into
 * a WHERE tuple. The other passes selected tuple elements to getQuery, which uses getElementMap to
 * collect member names per hierarchy and then nests them in CROSSJOINs on COLUMNS. Both resolve
 * the cube through getCubeName, return null when no cube name is found, and run the query on the
 * data set's connection, which may be an IMDXServer or an ISession.
 */
package com.ralnoro.iquery.dataservices;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.flattened.sasmdx.FlattenResultSet;
import com.ralnoro.storage.olap.AxisInterface;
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
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for Drill through(showing detail functionality)
 * 
 */
public class ShowDetail {

	/**
	 * 
	 * @param olapDSInface
	 *            OLAPDataSetInterface
	 * @param cellFilters
	 *            String[]
	 * @return ResultSet
	 */
	public static ResultSet getDetailData(OLAPDataSetInterface olapDSInface,
			String[] cellFilters) {
		try {
			StringBuffer query = new StringBuffer();

			// No axis clause is written here, so the statement selects from the whole cube and is
			// narrowed only by the WHERE tuple below.
			query.append("DRILLTHROUGH SELECT FROM ");

			String cubeName = getCubeName(olapDSInface);

			// A null cube name skips the query entirely and reaches the final return null.
			if (cubeName != null) {
				query.append(new StringBuffer().append("[").append(cubeName)
						.append("]").toString());
				// Example: filters {"[Time].[2004]", "[Geo].[East]"} with cube Sales give
				// "DRILLTHROUGH SELECT FROM [Sales] WHERE ([Time].[2004], [Geo].[East])". An empty
				// array leaves out the WHERE clause.
				if (cellFilters.length > 0) {
					query.append(" WHERE (");
					for (int i = 0; i < cellFilters.length; i++) {
						query.append(cellFilters[i]);
						if (i < cellFilters.length - 1)
							query.append(", ");
					}
					query.append(")");
				}
				Object connectionObj = olapDSInface.getConnection();
				FlattenResultSet pt = null;

				// If the connection is neither an IMDXServer nor an ISession, pt stays null and
				// null is returned.
				if (connectionObj instanceof IMDXServer) {
					pt = new FlattenResultSet((IMDXServer)connectionObj, query.toString(), 1);
				} else if (connectionObj instanceof ISession) {
					pt = new FlattenResultSet((ISession)connectionObj, query.toString(), 1);
				}
				return pt;

			}
		} catch (Exception exception) {
			Logger.error(exception.getLocalizedMessage(),
					class$com$sas$iquery$dataservices$ShowDetail == null ? (class$com$sas$iquery$dataservices$ShowDetail = class$("com.ralnoro.iquery.dataservices.ShowDetail"))
							: class$com$sas$iquery$dataservices$ShowDetail,
					exception);
			// Runtime exceptions are rethrown unchanged after logging. Checked ones are wrapped in
			// an IllegalStateException that carries a localized message and keeps the original as
			// its cause.
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			} else {
				IllegalStateException s = new IllegalStateException(
						IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailException.Message.txt"));
				s.initCause(exception);
				throw s;

			}
		}
		return null;
	}

	/**
	 * 
	 * @param olapDSInface
	 *            OLAPDataSetInterface
	 * @param tupleElements
	 *            TupleElementInterface[]
	 * @return ResultSet
	 */
	public static ResultSet getDetailData(OLAPDataSetInterface olapDSInface,
			TupleElementInterface[] tupleElements) {
		try {

			// getQuery returns null both when no cube name is found and when building the query
			// fails. In the second case it has already logged the error.
			StringBuffer query = getQuery(olapDSInface, tupleElements);
			if (query == null)
				return null;
			FlattenResultSet pt = null;
			Object connectionObj = olapDSInface.getConnection();
			if (connectionObj instanceof IMDXServer) {
				pt = new FlattenResultSet((IMDXServer)connectionObj, query.toString(), 1);
			} else if (connectionObj instanceof ISession) {
				pt = new FlattenResultSet((ISession)connectionObj, query.toString(), 1);
			}
			return pt;
		} catch (Exception exception) {
			Logger.error(exception.getLocalizedMessage(),
					class$com$sas$iquery$dataservices$ShowDetail == null ? (class$com$sas$iquery$dataservices$ShowDetail = class$("com.ralnoro.iquery.dataservices.ShowDetail"))
							: class$com$sas$iquery$dataservices$ShowDetail,
					exception);
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			} else {
				IllegalStateException s = new IllegalStateException(
						IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailException.Message.txt"));
				s.initCause(exception);
				throw s;

			}
		}
	}

	/**
	 * Caches the Class passed to Logger.error. class$ fills it on the first error that gets
	 * logged.
	 */
	static Class class$com$sas$iquery$dataservices$ShowDetail;

	/**
	 * Generates the DRILLTHROUGH query
	 * 
	 * @param olapDSInface
	 * @param tupleElements
	 * @return StringBuffer
	 */
	private static StringBuffer getQuery(OLAPDataSetInterface olapDSInface,
			TupleElementInterface tupleElements[]) {
		StringBuffer query = null;
		try {
			query = new StringBuffer();
			query.append("DRILLTHROUGH SELECT ");

			String cubeName = getCubeName(olapDSInface);

			if (cubeName == null)
				return null;
			Map elementMap = getElementMap(olapDSInface, tupleElements, cubeName);

			// axAns counts the hierarchies not yet written. While at least two remain, a CROSSJOIN
			// is opened, so n hierarchies give n-1 CROSSJOINs. Example with A, B and C:
			// CROSSJOIN({a},CROSSJOIN({b},{c})). Hierarchies follow HashMap iteration order, not
			// axis order.
			int axAns = elementMap.size();
			Iterator itr = elementMap.keySet().iterator();
			int cnt = 0;
			List memList = null;
			while (itr.hasNext()) {
				if (axAns >= 2) {
					query.append("CROSSJOIN(");
					cnt++;
				}

				memList = (List) elementMap.get(itr.next());
				int mlsz = memList.size();
				query.append("{");
				for (int m = 0; m < mlsz; m++) {
					query.append(memList.get(m));
					query.append(", ");
				}
				// Trims the trailing ", " after the last member. getElementMap drops empty lists,
				// so each set has at least one member.
				query.setLength(query.length() - 2);
				query.append("}");
				axAns--;
				if (axAns > 0) // appending commas only between different hierarchy
					query.append(",");					
			}
			// Closes each CROSSJOIN opened above, one paren per count. With an empty map no set is
			// written, and only " ON COLUMNS FROM [cube]" follows.
			for (int i = 0; i < cnt; i++) {						
				query.append(")");
			}
			query.append(" ON COLUMNS FROM ");
			query.append(new StringBuffer().append("[").append(cubeName).append("]").toString());

		} catch (Exception exception) {
			// Failures here are logged and turned into a null return, which callers treat as "no
			// query".
			Logger.error(exception.getLocalizedMessage(),
					class$com$sas$iquery$dataservices$ShowDetail == null ? (class$com$sas$iquery$dataservices$ShowDetail = class$("com.ralnoro.iquery.dataservices.ShowDetail"))
							: class$com$sas$iquery$dataservices$ShowDetail,
					exception);
			return null;
		}
		return query;
	}

	/**
	 * Method to get the totallabels
	 * 
	 * @param axisNumber
	 * @param businessQuery
	 * @return String[]
	 */
	private static String[] getTotalLabels(int axisNumber,
			BusinessQuery businessQuery) {
		// Index 0 holds the grand-total label and index 1 the subtotal label. Axis 0 maps to the
		// column role and axis 1 to the row role. Any other axis, or a null business query, leaves
		// both entries as empty strings.
		String totalLabel[] = { "", "" };
		if (businessQuery != null) {
			Role role = null;
			if (axisNumber == 0)
				role = Role.COLUMN;
			else if (axisNumber == 1)
				role = Role.ROW;
			if (role != null) {
				String totalType = businessQuery.getTotalType(role);
				if (totalType == "ALLTOTAL"
						|| totalType == "GRANDTOTAL") {
					totalLabel[0] = businessQuery.getTotalLabel(role,
							"GRANDTOTAL");
				}
				if (totalType == "ALLTOTAL"
						|| totalType == "SUBTOTAL") {
					totalLabel[1] = businessQuery.getTotalLabel(role,
							"SUBTOTAL");
				}
			}
		}
		return totalLabel;
	}

	/**
	 * 
	 * @param olapDSInface
	 * @param tupleElements
	 * @param cubeName
	 * @return map of hierarchy name to the list of member names
	 */
	private static Map getElementMap(OLAPDataSetInterface olapDSInface,
			TupleElementInterface[] tupleElements, String cubeName) {
		// Keys are dimension names taken from each axis. Values are ArrayLists of unique member
		// names, which getQuery writes into one set per key.
		Map elementMap = new HashMap(5);
		try {

			ResultSetMetadataInterface resultsetMetaData = olapDSInface
					.getResultSetMetadata();
			AxisInterface[] axisList = resultsetMetaData.getAxes(0, -1);
			BusinessQuery businessQuery = null;

			if (olapDSInface instanceof BusinessQueryProviderInterface)
				businessQuery = ((BusinessQueryProviderInterface) olapDSInface).getBusinessQuery();
			MetadataInterface metaDataInterface = olapDSInface.getDatabaseMetadata();
			Filter filter = new Filter();
			filter.setCubeName(cubeName);

			String currHierarchy = null;
			boolean found = false;
			for (int j = 0; j < axisList.length; j++) {
				int axisId = axisList[j].getAxisNumber();

				List resultDataElementsList = new ArrayList(10);
				// Keeps only the selected elements on this axis, in their input order. Index i in
				// resultDataElements is later read as tuple depth position i.
				for (int k = 0; k < tupleElements.length; k++) {
					if (tupleElements[k].getTuple().getAxis().getAxisNumber() == axisId) {
						resultDataElementsList.add(tupleElements[k]);
					}
				}
				TupleElementInterface[] resultDataElements = (TupleElementInterface[]) resultDataElementsList
						.toArray(new TupleElementInterface[resultDataElementsList.size()]);

				String dimNames[] = axisList[j].getDimensionNames();
				getTotalLabels(axisId, businessQuery);

				// The maximum tuple depth bounds the position loop in the else branch.
				int axisTupleSz = axisList[j].getMaximumTupleDepth();
				TupleInterface tupleList[] = resultsetMetaData.getTuples(
						axisId, 0, -1);
				// On the axis numbered -1, only the first tuple is read, and its element k is
				// paired with dimension name k.
				if (axisId == -1 && tupleList.length > 0) {
					TupleElementInterface[] tEle = tupleList[0].getElements(0,
							-1);
					for (int k = 0; k < tEle.length; k++) {
						filter.setUniqueMemberName(tEle[k].getName());
						elementMap.put(dimNames[k], new ArrayList());
						MemberInterface[] mem = null;
						try {
							// Probes whether the member resolves in the cube. An OLAPException
							// leaves mem null, which sends the element down the fallback path.
							mem = metaDataInterface.getMembers(filter, 0, 1);
						} catch (OLAPException exception) {
						}
						if (mem != null && mem.length > 0) {
							((ArrayList) elementMap.get(dimNames[k])).add(tEle[k].getName());
						} else {
							// A skipped measures dimension leaves an empty list, which the cleanup
							// loop at the end removes.
							filter.setDimensionName(dimNames[k]);
							// type 2 marks the measures dimension
							if (metaDataInterface.getDimensions(filter)[0].getType() == 2)
								continue;
							// When the member cannot be resolved and a business query exists, all
							// members of the background item at the same position k are used instead.
							if (businessQuery == null)
								continue;
							// The BACKGROUND result items are assumed to line up with the element
							// positions, so item k is read for dimension k.
							List resultItems = businessQuery.getResultItems(Role.BACKGROUND);
							DataItem backItem = (DataItem) resultItems.get(k);
							IQDataServices service = IQDataServicesFactory
									.newService();
							List memberList = service.getMembers(backItem, -999);
							int mldze = memberList.size();
							for (int mcnt = 0; mcnt < mldze; mcnt++) {
								((ArrayList) elementMap.get(dimNames[k]))
										.add(((TupleElementInterface) memberList
												.get(mcnt)).getName());
							}
						}
					}
				} else {
					// A new list starts whenever the dimension name changes between positions.
					// Putting a name that was already seen replaces its earlier list.
					for (int i = 0; i < axisTupleSz; i++) {
						if (currHierarchy == null
								|| !currHierarchy.equals(dimNames[i])) {
							currHierarchy = dimNames[i];
							elementMap.put(currHierarchy, new ArrayList());
							// Only dimensions up to the first measures dimension are checked. That
							// dimension's position is skipped, and once found is set no later
							// dimension is tested.
							if (!found) {
								filter.setDimensionName(dimNames[i]);
								// type 2 marks the measures dimension
								if (metaDataInterface.getDimensions(filter)[0].getType() == 2) {
									found = true;
									continue;
								}
							}
						}
						// When there is no selected element at this depth, every non-contextual,
						// non-total member of that level across all tuples is added.
						if (i >= resultDataElements.length) {
							TupleElementInterface rset[] = OLAPUtil
									.getTupleElementsForLevel(i, tupleList,
											false, -1);
							for (int k = 0; k < rset.length; k++) {
								if (!rset[k].isContextual()
										&& rset[k].getType() != TupleElementType.TOTAL
										&& rset[k].getType() != TupleElementType.SUBTOTAL) {
									((ArrayList) elementMap
											.get(currHierarchy)).add(rset[k]
											.getName());
								}
							}
						} else {
							TupleElementInterface tele[] = new TupleElementInterface[] { resultDataElements[i] };
							// Contextual selected elements add nothing.
							if (!resultDataElements[i].isContextual()) {
								// A total or subtotal cell is expanded into the detail members of
								// levels i through i+span-1. Example: i=1 with span 2 reads levels
								// 1 and 2, then i becomes 2 and the loop moves on to 3.
								if (resultDataElements[i].getType() == TupleElementType.TOTAL|| resultDataElements[i].getType() == TupleElementType.SUBTOTAL) {

									int startTuple = i;
									int span = resultDataElements[i].getSpan();
									while (startTuple < i + span) {
										TupleElementInterface rset[] = OLAPUtil
												.getTupleElementsForLevel(
														startTuple, tupleList,
														false, -1);
										for (int k = 0; k < rset.length; k++) {
											if (!rset[k].isContextual()&& rset[k]
													.getType() != TupleElementType.TOTAL
													&& rset[k].getType() != TupleElementType.SUBTOTAL) {
												((ArrayList) elementMap.get(currHierarchy))
														.add(rset[k].getName());
											}
										}
										startTuple++;
									}
									i = startTuple - 1;
								} else {
									((ArrayList) elementMap.get(currHierarchy)).add(resultDataElements[i].getName());
									// Skips the positions covered by this element's span. Example:
									// i=0 with span 3 sets i to 2, and the loop increment moves it
									// to 3.
									i += (resultDataElements[i].getSpan() - 1);
								}
							}
						}
					}
				}
			}

			// remove the entries with no data(some axes may not have values
			// initialized)
			String key = null;
			// Removes hierarchies that collected no members. This covers skipped measures,
			// unresolved background members and uninitialized axes, and it prevents empty "{}"
			// sets in the query.
			for (Iterator iter = elementMap.keySet().iterator(); iter.hasNext();) {
				key = (String)iter.next();
				if (((List)elementMap.get(key)).isEmpty())
					iter.remove();
			}

		} catch (Exception e) {
			// getQuery, the only caller, logs this failure and returns null.
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}
		// The map is non-null when returned. It may be empty, and getQuery then writes no member
		// sets.
		return elementMap;
	}

	/**
	 * Takes the cube from the model behind the business query's first result item when one is
	 * provided, otherwise from an OLAPDataSet. Any other object gives null. An empty result-item
	 * list throws, and callers handle that through their catch blocks.
	 */
	private static String getCubeName(Object oBj) throws Exception {
		String cubeName = null;

		if (oBj instanceof BusinessQueryProviderInterface) {
			BusinessQuery businessQuery = ((BusinessQueryProviderInterface) oBj).getBusinessQuery();
			DataItem firstDataItem = businessQuery.getResultItems().get(0);
			cubeName = BusinessQueryOLAPUtil.getCubeName(businessQuery.getBusinessModel(), firstDataItem);
		} else if (oBj instanceof OLAPDataSet) {
			cubeName = ((OLAPDataSet) oBj).getCubeName();
		}
		return cubeName;
	}

	/**
	 * Loads the class by name so it can be logged. A ClassNotFoundException is turned into a
	 * NoClassDefFoundError with the same message.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

}
