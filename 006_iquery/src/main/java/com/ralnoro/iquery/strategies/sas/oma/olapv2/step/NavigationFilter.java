package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.IOMServerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class that builds the MDX for a data item navigation filter.
 *
 */
public class NavigationFilter {

    private static final Logger _logger = LogManager.getLogger(MDXGenerationUtil.class);

    /**
     * Builds the MDX expression for the given navigation filter step.
     *
     * @return mdx expression
     */
    public static String getMDXExpression(String currentExpression, DataItemNavigationFilter step,
            DataSelection dataSelection, DataItem dataItem) {
        // Filter types 0 to 8 follow the case labels below; any other type returns
        // currentExpression unchanged, and a null currentExpression is appended as the text
        // "null".
        StringBuilder MDXExpression = new StringBuilder();

        int navigationFilterType = step.getNavigationFilterType();
        String navigatedName = step.getNavigationName();

        ExpressionInterface expression = step.getLevel();
        String levelName = step.getLevelName();

        // check the filterType
        // now parse for each type
        // then pass the expression in as you had it currently
        switch (navigationFilterType) {
        // parent
            case 0:
                // Translation runs only when a data selection is passed in. Otherwise the
                // navigation name is used as given.
                navigatedName = translate(dataSelection, navigatedName, step.getMemberLocale());
                MDXExpression.append(navigatedName).append(".PARENT");
                break;
            // ancestors
            case 1:
                navigatedName = translate(dataSelection, navigatedName, step.getMemberLocale());
                // The level name is appended untranslated. For example, member [T].[2020] and
                // level [T].[Year] give "ANCESTORS([T].[2020], [T].[Year], SELF)".
                MDXExpression.append("ANCESTORS(").append(navigatedName).append(", ").append(step.getLevelName()).append(", SELF)");
                break;
           // descendants
            case 2:
                navigatedName = translate(dataSelection, navigatedName, step.getMemberLocale());
                 MDXExpression.append("DESCENDANTS(").append(navigatedName).append(", ").append(step.getLevelName()).append(", SELF)");
                 break;
            // side by side sibling
            case 3:
                navigatedName = translate(dataSelection, navigatedName, step.getMemberLocale());
                MDXExpression.append(navigatedName).append(".SIBLINGS");
               break;
            // top down sibling
            case 4:
                navigatedName = translate(dataSelection, navigatedName, step.getMemberLocale());
                MDXExpression.append(navigatedName).append(".CHILDREN");
                break;
            // level members, lead level, trail level
            case 5:
            case 6:
            case 7:
                // the name of the member is either the measure name or the level name
                // if it's the level name we need to adjust the syntax of the filter to help match the
                // parts of the filter to the parts defined in the MDX spec.
                if (expression != null) {
                    // With a level expression and a level name, the level name alone forms the set
                    // and the navigation name is not used. Without a level expression, the level
                    // name is qualified by the translated navigation name, as in
                    // "[M].[L].MEMBERS".
                    if (levelName == null) {
                        // if for some reason the expressionNode is not null but levelName is null
                        navigatedName = translate(dataSelection, navigatedName, step.getMemberLocale());
                        MDXExpression.append(navigatedName);

                        MDXExpression.append(".MEMBERS");
                    } else {
                        MDXExpression.append(levelName).append(".MEMBERS");
                    }

                } else {
                    navigatedName = translate(dataSelection, navigatedName, step.getMemberLocale());
                    MDXExpression.append(navigatedName);

                    if (levelName == null) {
                        MDXExpression.append(".MEMBERS");
                    } else {
                        MDXExpression.append(".").append(levelName).append(".MEMBERS");
                    }
                }
                // Prepend "AddCalculatedMembers" when the data item's hierarchy has calculated members
            	ExpressionInterface expressionOfDataItem = null;
            	// The data item's business model is used only when no data selection was passed.
            	// This happens after the name was translated, so it affects only the
            	// calculated-members check below, never the translation.
            	if (dataItem != null){
            		expressionOfDataItem = dataItem.getExpression();
            		if(null == dataSelection) {
                        final BusinessModel busModel = dataItem.getBusinessModel();
                        if (busModel instanceof DataSelection) {
                            dataSelection = (DataSelection) busModel;
                        }
                    }
            	}
            	// Before we add calculated members we need to make sure they are
            	// enabled in the query properties.
            	if(null != dataSelection && dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS)){
            		// Only a Hierarchy expression can add calculated members. Any other expression
            		// type, or a missing expression, leaves the set unwrapped.
            		if(null != expressionOfDataItem && !(expressionOfDataItem instanceof ResourceAwareStringExpression)){
                		if(expressionOfDataItem instanceof Hierarchy){
                			final Hierarchy hierarchy = (Hierarchy) expressionOfDataItem;
							boolean addCalculatedMembers = false;
							try {
								// If the calculated members cannot be read, the error is logged
								// and the set is returned without the wrapper, so generation still
								// goes on.
								if (hierarchy.getCalculatedMembers().size() > 0) {
		        					addCalculatedMembers = true;
		        				}
							} catch (final MetadataException e) {
								if (_logger.isEnabled(Level.ERROR)) {
									_logger.error(e.getLocalizedMessage(), e);
								}
							}

	        				if (addCalculatedMembers) {
	        					// The wrapper goes on last so it encloses whichever form was built
	        					// above. For example, "[L].MEMBERS" becomes
	        					// "AddCalculatedMembers([L].MEMBERS)".
	        					MDXExpression.insert(0, "AddCalculatedMembers(").append(")");
	        				}
                		}
                	}
        		}
                break;
            // parent level
            case 8:
                navigatedName = translate(dataSelection, navigatedName, step.getMemberLocale());

                // Parent-level navigation takes every member on the level of the member's
                // parent, as in "[M].PARENT.LEVEL.MEMBERS".
                MDXExpression.append(navigatedName).append(".PARENT.LEVEL.MEMBERS");
               break;
            // anything else we return a simple string
            default:
                MDXExpression.append(currentExpression);
        }

        return MDXExpression.toString();
    }

    /**
     * Translates the member name through the OLAP server when a model is available;
     * otherwise the name is returned unchanged.
     */
    private static String translate(final DataSelection model, final String valueString, final Locale inLocale) {

        // If there is no model, the lookup returns nothing, or the lookup fails, the caller gets
        // the input name back unchanged.
        String returnValue = valueString;

        try {
            // does this value need translation?
            if (model != null) {

                if (_logger.isDebugEnabled()) {
                    _logger.debug("A Model or data was defined for the building of a MDX Expression, translation will ccur.");
                }

                // A one-element list is sent, so at most the first returned entry is relevant.
                final List<StringExpression> memberList = new ArrayList<StringExpression>();
                ExpressionInterface value = new StringExpression();
                ((StringExpression) value).setText(valueString);
                ((StringExpression) value).setExpressionType(3);
                memberList.add((StringExpression) value);

                // translate it to whatever value applies
                final List<StringExpression> tranMembers = IOMServerUtils.translateOLAPMembers(model, memberList, inLocale);

                // An empty result keeps the untranslated name.
                if (!tranMembers.isEmpty()) {
                    // only one value was sent, so use the first returned
                    final StringExpression newMemberName = tranMembers.get(0);

                    returnValue = newMemberName.getText();
                }
            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("No Model was defined for the building of a MDX Expression, so no translation can occur.");
                }

            }
        } catch (final MetadataException me) {
            // A lookup failure is logged and does not stop MDX generation; the original name is
            // kept.
            _logger.error("No translation on navigation name occurred. ", me);
        }
        return returnValue;
    }
}
