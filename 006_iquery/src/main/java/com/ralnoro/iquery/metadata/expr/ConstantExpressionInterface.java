package com.ralnoro.iquery.metadata.expr;

import java.util.Date;

/**
 * A constant value.
 */
public interface ConstantExpressionInterface extends ExpressionInterface
{

	int getExpressionType();

	Date getValue();
}
