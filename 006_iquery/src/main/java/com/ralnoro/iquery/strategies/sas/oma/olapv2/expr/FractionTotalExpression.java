/*
 * Builds an MDX expression for a fraction-of-total data item. The constructor reads the
 * denominator type and picks an axis (row, column or grand, meaning both) and a wrapper (AxisTotal
 * or AxisSubTotal). It then writes a division of the numerator by that total into the given
 * MDXVariable, wrapped by MDXGenerationUtil's disabled-totals clause. After construction, callers
 * pass the row and column select strings to setFractionalSet. That method rewrites them into
 * labelled SET definitions, which getFractionalSet returns. The labels come from the chosen axis
 * and from _role, and getSelectLabel(Role) overwrites _role as a side effect.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.expr;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;

import java.util.List;

/**
 * Builds the MDX for a fraction of total data item. The numerator is divided by
 * a total or subtotal of a labelled row or column set, depending on the denominator type.
 */


public class FractionTotalExpression {

	/**
	 * Axis keys stored in _axisApplied and always compared case-insensitively; GRAND_AXIS means
	 * the denominator spans both row and column sets.
	 */
	protected final static String COLUMNAXIS = "COLUMN_AXIS";
	protected final static String ROWAXIS = "ROW_AXIS";
	protected final static String GRANDAXIS = "GRAND_AXIS";
	/**
	 * Each wrapper starts with a space and leaves its parenthesis open; generateMDXExpression
	 * supplies the arguments and the closing bracket.
	 */
	protected final static String AXISTOTAL = " AxisTotal(";
	protected final static String AXISSUBTOTAL = " AxisSubTotal(";
	
	/**
	 * Empty until setFractionalSet stores the raw selects, then replaced by the SET definition
	 * text when the axis applies.
	 */
	private String _rowString;
	private String _colString;
	private List<DataItem> _resultItems;
	private String _fractionalExpression;
	private String _fractionalNumerator;
	private DataItem _numeratorDataItem;
	private String _axisApplied;
	private String _axisWrapper = null;
	private OLAPValues _olapValues;
	private boolean _isNumeratorOrphaned = false;
	private DataSelection _model;
	private Role _role;
	/**
	 * Set once in generateMDXExpression to "[&ROW]", "[&COL]" or, if no axis matches, "[&]"; it
	 * stays empty before that.
	 */
	private String _setWrapperLabel = "";
	// Flag to disable exporting the totals for a given axis.
	private boolean _disableTotal = false;
    private String _firstHierarchy = null;
	
	// Passed on when building the disabled totals clause.
	private DataItem _fractionDataItem;

	/**
	 * All generation happens here, so the fraction item's expression must be a
	 * FractionOfTotalExpression, otherwise a GenerationException is thrown; noRows and noCols let
	 * a denominator move onto the only non-empty axis.
	 */
	public FractionTotalExpression(final DataSelection model,
			final OLAPValues olapValues, MDXVariable expressionVar, DataItem fractionDataItem, boolean noCols, boolean noRows, boolean disableTotal, String firstAxisDimension) 
	throws GenerationException	
	{
		_resultItems = model.getResultItems();
		_fractionalNumerator = "";
		_colString = "";
		_rowString = "";
		
		// The OLAP values must be in place before generateMDXExpression, because
		// buildCoreExpression reads them.
		setOLAPValue(olapValues);
		_model = model;
		_disableTotal = disableTotal;
		_firstHierarchy = firstAxisDimension;
		_fractionDataItem = fractionDataItem;
		ExpressionInterface expression = fractionDataItem.getExpression();

		if (expression instanceof FractionOfTotalExpression) { 
            FractionOfTotalExpression fractionExpression = (FractionOfTotalExpression) expression;

            int type = fractionExpression.getDenominatorType();
            _numeratorDataItem = fractionExpression.getNumerator();
            // A column total is applied along the row axis, and a row total along the column axis.
            if (type == FractionOfTotalExpression.DENOMINATOR_IS_COLUMN_TOTAL) { 
                _axisApplied = ROWAXIS;
                _axisWrapper = AXISTOTAL;
                _role = Role.ROW;
            } else if ( type == FractionOfTotalExpression.DENOMINATOR_IS_ROW_TOTAL) { 
                _axisApplied = COLUMNAXIS;
                _axisWrapper = AXISTOTAL;
                _role = Role.COLUMN;
            } else if ( type == 5) { 
                _axisWrapper = AXISSUBTOTAL;
                _axisApplied = ROWAXIS;
                _role = Role.ROW;
            } else if ( type == 4) { 
                _axisWrapper = AXISSUBTOTAL;
                _axisApplied = COLUMNAXIS;
                _role = Role.COLUMN;
            } else if ( type == FractionOfTotalExpression.DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM) {
                // In order to try and figure out where denominator DataItem is and match that role.. 
                // --> however do not use this axis if the other axis is empty!

                if (noRows) {
                    // _role does not change the label here; _toLabelPart consults _role only for
                    // GRAND_AXIS, so this still yields "[&COL]".
                    _axisApplied = COLUMNAXIS;
                    _role = Role.ROW;
                }
                else if (noCols) {
                    _axisApplied = ROWAXIS;
                    _role = Role.COLUMN;
                }
                else {
                    DataItem dataItemForDemo = fractionExpression.getDenominator();
                    // Algorithm :: check position of denominator dataitem and try and use that
                    try {
                        // Uses the axis that holds the denominator item; any role other than
                        // COLUMN, including ROW, falls to the row axis.
                        Role dataItemRole = _model.getResultItemRole(dataItemForDemo);
                        if (dataItemRole.equals(Role.COLUMN)) {
                            _axisApplied = COLUMNAXIS;
                        }
                        else {
                            _axisApplied = ROWAXIS;
                        }
                        _role = dataItemRole;
                    } catch (MetadataException ex) {
                        // The lookup failure is rethrown with two arguments formatted one per
                        // line: the expression text and a fixed resource message.
                        Object [] msgArgs = new Object [2]; 
                        msgArgs[0] = expression.toString();
                        msgArgs[1] = IQDataServicesResourceBundle.getStringResource("MDXGenerationNotSubTotalFractionOfTotalExpression.txt");
                        ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
                        throw new GenerationException(msgFormatter, ex);
                    }
                }
                _axisWrapper = AXISSUBTOTAL;
            } else if ( type == FractionOfTotalExpression.DENOMINATOR_IS_GRAND_TOTAL) {
                // A grand total uses both axes unless one of them is empty, in which case the
                // denominator merges onto the remaining axis.
                _axisApplied = GRANDAXIS;
                _role = Role.COLUMN;

                if (noRows) {
                    // Merge onto column axis
                    _axisApplied = COLUMNAXIS;
                    _role = Role.ROW;
                }
                else if (noCols) {
                    // Merge onto row axis
                    _axisApplied = ROWAXIS;
                    _role = Role.COLUMN;
                }

                _axisWrapper = AXISTOTAL;
            } else { 
                // Any other denominator type is handled like a grand total.
                _axisApplied = GRANDAXIS;
                _role = Role.COLUMN;

                if (noRows) {
                    // Merge onto column axis
                    _axisApplied = COLUMNAXIS;
                    _role = Role.ROW;
                }
                else if (noCols) {
                    // Merge onto row axis
                    _axisApplied = ROWAXIS;
                    _role = Role.COLUMN;
                }
                _axisWrapper = AXISTOTAL;
            } 

            // Must run after the branches above, because it reads _axisApplied, _axisWrapper and
            // _numeratorDataItem.
            generateMDXExpression(expressionVar, model);
            _fractionalExpression = expressionVar.getMDXPhrase();
        }
		else {
			// A non-fraction expression is reported with its text as the only message argument.
			Object [] msgArgs = new Object [1];
            msgArgs[0] = expression.toString();
			
        	GenerationException exception = new GenerationException(
						IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationNotFractionOfTotalExpression.fmt.txt", msgArgs));
        	
        	throw exception;
		}
	}

	public void setOLAPValue(OLAPValues olapValues) {
		_olapValues = olapValues;
	}
	
	/**
	 * Maps the axis to a label fragment; for GRAND_AXIS the current _role decides, and an
	 * unmatched axis returns "".
	 */
	private String _toLabelPart() {
		String labelPart =  "";
		if (getaxisApplied().equalsIgnoreCase(COLUMNAXIS)) {
			labelPart = "COL";
		} else if (getaxisApplied().equalsIgnoreCase(ROWAXIS)) {
			labelPart = "ROW";
		} else if (getaxisApplied().equalsIgnoreCase(GRANDAXIS)) {
			if (_role.equals(Role.ROW)) {
				labelPart = "ROW";
			} else if (_role.equals(Role.COLUMN)) {
				labelPart = "COL";
			}
		}
		return labelPart;
	}
		
	private void generateMDXExpression(MDXVariable expressionVar, final DataSelection model) 
	throws GenerationException 
	{
		_setWrapperLabel = "[&" + _toLabelPart() + "]";

		// The numerator counts as orphaned when the result items list does not contain it.
		_isNumeratorOrphaned = isOrphanNumerator(_numeratorDataItem);
		
		StringBuilder temp = new StringBuilder();

		String numeratorLabel = MDXGenerationUtil.buildCoreExpression(_numeratorDataItem, _olapValues);
		
		if (getaxisApplied().equalsIgnoreCase(GRANDAXIS)) {
			// With numerator N this yields "N / Crossjoin( AxisTotal([&ROW],N),
			// AxisTotal([&COL])).item(0)"; the second label call leaves _role at COLUMN.
			temp.append(numeratorLabel).append(" / ").append("Crossjoin(").append(
						_axisWrapper).append(getSelectLabel(Role.ROW)).append(
								",").append(numeratorLabel).append(
								"),").append(_axisWrapper).append(
										getSelectLabel(Role.COLUMN)).append(
						")).item(0)");
		} else {
			// For example, a row column total gives "N / AxisTotal([&ROW],N )".
			temp.append(numeratorLabel).append(" / ").append(
					_axisWrapper).append(getSelectLabel()).append(",").append(
					numeratorLabel).append(" )");
		}
		
		String currentMdx = temp.toString();
		
		// The disabled-totals flag, first hierarchy and fraction item are passed through to
		// MDXGenerationUtil, which produces the final text.
		String mdxWithDisabledClause = MDXGenerationUtil.buildDisabledTotalsClause(currentMdx, this._disableTotal, this._firstHierarchy, model, this._fractionDataItem);
		
		expressionVar.setMDXExpression(mdxWithDisabledClause);

	}

	public String getaxisApplied() {
		return _axisApplied;
	}
	
	/**
	 * The role argument matters only for GRAND_AXIS: ROW returns the column set and any other role
	 * the row set; an unmatched axis gives "".
	 */
	public String getFractionalSet(final Role role) {
		if (getaxisApplied().equalsIgnoreCase(ROWAXIS)) {
			return _rowString;
		} else if (getaxisApplied().equalsIgnoreCase(COLUMNAXIS)) {
			return _colString;
		} else if (getaxisApplied().equalsIgnoreCase(GRANDAXIS)) {
			if (role.equals(Role.ROW)) {
				return _colString;
			} else {
				return _rowString;
			}
		} else {
			return "";
		}
	}

	public String getFractionTotalExpression() {
		return _fractionalExpression;
	}

	// Returns true if the numerator is not one of the result items.
	private boolean isOrphanNumerator(DataItem _numeratorDataItem) {
		// An empty result list yields true.
		return !_resultItems.contains(_numeratorDataItem);
	}

	public String getOrphanedNumerator() {
		return _fractionalNumerator;
	}

	public boolean isNumeratorOrphaned() {
		return _isNumeratorOrphaned;
	}
	
	// Accessor commands to get at this information
	// after the fractional expression has been built
	public String getSelectLabel() {
		return _setWrapperLabel;
	}

	// Builds the set label for the given role; also stores the role.
	public String getSelectLabel(final Role role) {
		// Overwrites the stored role, which changes what _toLabelPart returns for a grand axis on
		// later calls.
		this._role = role;
		String specialWrapperLabel = "[&" + _toLabelPart() + "]";
		return specialWrapperLabel;
	}


	/**
	 * Only TOTAL_NONE turns totals off; any other value returned for the role, including null,
	 * counts as on.
	 */
	public boolean isTotalsOn(final Role role) {
		boolean isTotalsOn = true;
		TotalingType typeOfTotal = _model.getTotalingType(role);
		
		if (typeOfTotal == TotalingType.TOTAL_NONE) {
			isTotalsOn = false;
		}

		return isTotalsOn;
	}
	
	/**
	 * Relies on _setWrapperLabel from construction. For the row axis, even an empty select becomes
	 * " SET [&ROW] AS ''", while the column axis rewrites its string only when it is non-empty.
	 */
	public void setFractionalSet(final String rowSelect, final String colSelect) {
		StringBuilder mdx = new StringBuilder();
		_rowString = rowSelect;
		_colString = colSelect;
		
		if (getaxisApplied().equalsIgnoreCase(ROWAXIS)) {
			String clause = _rowString;
			mdx.append(" SET ").append(_setWrapperLabel).append(" AS '").append(
					clause).append("'");
			_rowString = mdx.toString();
		} else if (getaxisApplied().equalsIgnoreCase(COLUMNAXIS)) {
			String clause = _colString;
			if (clause.length() > 0) {
				mdx.append(" SET ").append(_setWrapperLabel).append(
						" AS '").append(clause).append("'");
				_colString = mdx.toString();
			}
		}

		if (getaxisApplied().equalsIgnoreCase(GRANDAXIS)) {
			// On the grand axis, each non-empty select gets its own definition. The row one begins
			// with " SET " and the column one with NEWLINE then "SET ".
			if (rowSelect.length() > 0) {
				String clause = _rowString;
				if (clause.length() > 0) {
					mdx.append(" SET ").append(getSelectLabel(Role.ROW)).append(" AS '").append(clause).append("'");
					_rowString = mdx.toString();
				}
				// Clears the buffer so the column definition does not include the row definition
				// built just before.
				mdx.delete(0, mdx.length());
			}

			if (colSelect.length() > 0) {
				String clause = _colString;
				if (clause.length() > 0) {

					// This call leaves _role at COLUMN for any later label lookups.
					mdx.append(MDXGenerationUtil.NEWLINE).append("SET ").append(
							getSelectLabel(Role.COLUMN)).append(" AS '")
							.append(
							clause).append("'");

					_colString = mdx.toString();
				}
			}
		}
	}

}
