/*
 * Builds MDX text for metadata expressions. getReadableText goes through getExpressionText. That
 * method sends dimensions, hierarchies, levels and measures to getCoreExpression and everything
 * else to StringExpressionUtil's readable text. getCoreExpression unwraps a DataItem, then
 * dispatches by type to helpers that mostly end in ".MEMBERS". For a resource-aware expression, it
 * first maps each referenced resource to its rendered text and then asks the expression to render
 * itself with that map. Most metadata failures inside the helpers are logged and become a null
 * result instead of an exception, and no state is kept between calls.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OLAPStringExpressionUtil {

    // This method is used for building MDX expressions
	public static String getReadableText(ExpressionInterface target)
			throws MetadataException {

		// For non-OLAP targets a MetadataException from StringExpressionUtil can still escape. For
		// the four OLAP types, failures show up as a null return instead.
		return getExpressionText(target);
	}

	// This method is for building MDX expressions
	// it does different from the standard readable
	// text that gets used everywhere else in the code.
	private static String getCoreExpression(ExpressionInterface exp) {

		StringBuffer expression = new StringBuffer();
		try {
			// A DataItem is replaced by its underlying expression so the type checks below see the
			// wrapped OLAP item or expression. If that expression matches no branch, the empty
			// buffer makes the result "".
			if (exp instanceof DataItem) {
				exp = ((DataItem) exp).getExpression();


			}
			if (exp instanceof Dimension) {
				expression.append(getDimensionExpression((Dimension) exp));
			} else if (exp instanceof Hierarchy) {
				expression.append(getHierarchyExpression((Hierarchy) exp));

			} else if (exp instanceof Level) {
				expression.append(getLevelExpression((Level) exp));

			} else if (exp instanceof Measure) {
				expression.append(getMeasureExpression((Measure) exp));

			} else if (exp instanceof ResourceAwareStringExpression) {
				ResourceAwareStringExpression expressionObj = (ResourceAwareStringExpression) exp;
				try {

					StringExpressionUtil util = StringExpressionUtil
							.getInstance();

					// Keys are the referenced resources and values the text to put in their place
					// when the expression renders itself.
					Map map = new HashMap();
					// The scope flag is handed unchanged to the expression's identifier list,
					// which picks which resources are returned.
					List resourcesList = expressionObj.getResources(
							BusinessModelResource.class,
							65535);
					for (int i = 0; i < resourcesList.size(); i++) {

						BusinessModelResource resource = (BusinessModelResource) resourcesList
								.get(i);
						if (resource instanceof DataItem) {
							DataItem current = (DataItem) resource;
							// A nested DataItem recurses through getCoreExpression, so a wrapped
							// level becomes "<level>.MEMBERS". The direct OLAP resources below get
							// plain StringExpressionUtil text, with no ".MEMBERS" suffix.
							map.put(current, getCoreExpression(current));

						} else if (resource instanceof Dimension) {
							Dimension current = (Dimension) resource;
							map.put(current, util.getText(current));
						} else if (resource instanceof Hierarchy) {
							Hierarchy current = (Hierarchy) resource;
							map.put(current, util.getText(current));
						} else if (resource instanceof Level) {
							Level current = (Level) resource;
							map.put(current, util.getText(current));
						} else if (resource instanceof Measure) {
							Measure current = (Measure) resource;
							map.put(current, util.getText(current));
						}

					}

					// A MetadataException while rendering makes the whole method return null
					// rather than partial text.
					expression.append(expressionObj.getText(map));
				} catch (MetadataException e) {
					// No text can be built for this expression
					return null;
				}
			}

			return expression.toString();
		} catch (MetadataUnresolvedException e) {
			// An unresolved reference is logged and turned into null, so callers must expect a
			// null string.
			Logger.error(e.getMessage(), OLAPStringExpressionUtil.class);
			return null;
		}
	}

	private static String getExpressionText(ExpressionInterface target)
			throws MetadataException {
		String expression = null;
		StringExpressionUtil util = StringExpressionUtil.getInstance();
		if (target instanceof OlapItem) {
			OlapItem item = (OlapItem) target;
			// Only these four OLAP types take the MDX path; any other OlapItem uses the standard
			// readable text.
			if (item instanceof Hierarchy || item instanceof Dimension
					|| item instanceof Level || item instanceof Measure) {
				expression = getCoreExpression(target);

			} else {
				expression = util.getReadableText(target);
			}
		} else {
			expression = util.getReadableText(target);
		}
		return expression;
	}

	/**
	 * Picks one hierarchy of the dimension, then renders that hierarchy's top real level as
	 * "<level>.MEMBERS". Every metadata failure is logged with its own message key and gives null.
	 */
	private static String getDimensionExpression(Dimension exp) {


		StringBuffer expression = new StringBuffer();

		List hiers = null;

		String defaultHierName = null;
		try {
			defaultHierName = exp.getDefaultHierarchy();
		} catch (MetadataException e1) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXDefaultHierException.txt"),
					OLAPStringExpressionUtil.class);
			return null;
		}

		try {
			hiers = exp.getHierarchies();
		} catch (MetadataException e) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXHierException.txt"),
					OLAPStringExpressionUtil.class);
			return null;
		}

		// Without a match, the last hierarchy in the list is used
		Iterator dIt = hiers.iterator();
		Hierarchy current = null;
		while (dIt.hasNext()) {
			current = (Hierarchy) dIt.next();
			String name = null;
			try {
				name = current.getHierarchyUniqueName();
			} catch (MetadataException e) {
				Logger.error(IQMetadataResourceBundle
						.getStringResource("MDXUniqueHierException.txt"),
						OLAPStringExpressionUtil.class);
				return null;
			}
			if (defaultHierName != null) {
				// The name match ignores case, and a hierarchy whose unique name is null never
				// matches.
				if (defaultHierName.equalsIgnoreCase(name)) {
					break;
				}
			} else {
				break; // Take first available hierarchy if no
						// hierarchy is specified
			}

		}

		try {
			// A dimension with no hierarchies is rendered as its readable text, without
			// the .MEMBERS suffix.
			if (current == null) {
			// It's an empty dimension or an empty Measure dimension


				StringExpressionUtil util = StringExpressionUtil.getInstance();
				// getReadableText can throw here, which the catch below logs and turns into null.
				expression.append(util.getReadableText(exp));

			return expression.toString();
			}
		} catch (MetadataException e) {
			Logger.error(IQMetadataResourceBundle
						.getStringResource("MDXUniqueHierException.txt"),
						OLAPStringExpressionUtil.class);
				return null;
		}




		List levels = null;
		try {
			levels = current.getLevels();
		} catch (MetadataException e1) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXHierLevelException.txt"),
					OLAPStringExpressionUtil.class);
			return null;
		}

		// A hierarchy without levels yields null instead of a member set.
		if (levels == null || levels.size() == 0) {
			return null;
		}

		Level firstLevel = (Level) levels.get(0);

		String levelName = null;
		try {
			levelName = firstLevel.getLevelName();
		} catch (MetadataException e) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXHierLevelNameException.txt"),
					OLAPStringExpressionUtil.class);
			return null;
		}
		// Skips a leading "All" level so the set lists real members. Example: levels "All
		// Products", "Category" give "Category.MEMBERS", while a lone "All" level is kept. The
		// prefix test is case-sensitive.
		if (levelName.startsWith("All") && levels.size() > 1) {
			firstLevel = (Level) levels.get(1);
		}
		StringExpressionUtil util = StringExpressionUtil.getInstance();
		String text = null;
		try {
			text = util.getReadableText(firstLevel);
		} catch (MetadataException e2) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXHierLevelNameException.txt"),
					OLAPStringExpressionUtil.class);
			return null;
		}
		expression.append(text);
		expression.append(".");
		expression.append("MEMBERS");

		return expression.toString();

	}

	/**
	 * Works like the level step of getDimensionExpression, but on the given hierarchy with no
	 * hierarchy search.
	 */
	private static String getHierarchyExpression(final Hierarchy exp) {
		StringBuffer expression = new StringBuffer();

		List levels = null;
		try {
			levels = exp.getLevels();
		} catch (MetadataException e) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXHierLevelsException.txt"),
					OLAPStringExpressionUtil.class);
			return null;
		}


		if (levels == null || levels.size() == 0) {
			return null;
		}
		Level firstLevel = (Level) levels.get(0);
		String levelName = null;
		try {
			levelName = firstLevel.getLevelName();
		} catch (MetadataException e) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXHierHierLevelNameException.txt"),
					OLAPStringExpressionUtil.class);
			return null;
		}


		// Same rule as for dimensions: a first level whose name starts with "All" is passed over
		// when a second level exists.
		if (levelName.startsWith("All") && levels.size() > 1) {
			firstLevel = (Level) levels.get(1);
		}

		StringExpressionUtil util = StringExpressionUtil.getInstance();
		String text = null;
		try {
			text = util.getReadableText(firstLevel);
		} catch (MetadataException e1) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXHierUniqueNameException.txt"),
					OLAPStringExpressionUtil.class);
			return null;
		}
		expression.append(text);
		expression.append(".");
		expression.append("MEMBERS");

		return expression.toString();
	}

	/**
	 * Appends ".MEMBERS" to the level's readable text. On failure it logs and returns null.
	 */
	private static String getLevelExpression(final Level exp) {
		String expression = null;


		StringExpressionUtil util = StringExpressionUtil.getInstance();
		try {
			String levelName = util.getReadableText(exp);


			StringBuffer tempExpr = new StringBuffer(levelName);

			tempExpr.append(".");
			tempExpr.append("MEMBERS");
			expression = tempExpr.toString();
		} catch (MetadataException e) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXLevelNameException.txt.txt"),
					OLAPStringExpressionUtil.class);

		}

		return expression;
	}

	/**
	 * A measure is rendered as its readable text alone, with no ".MEMBERS" suffix. On failure it
	 * logs and returns null.
	 */
	private static String getMeasureExpression(Measure exp) {
		String expression = null;


		StringExpressionUtil util = StringExpressionUtil.getInstance();
		try {
			expression = util.getReadableText(exp);
		} catch (MetadataException e) {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("MDXLevelNameException.txt.txt"),
					OLAPStringExpressionUtil.class);

		}

		return expression;
	}

}
