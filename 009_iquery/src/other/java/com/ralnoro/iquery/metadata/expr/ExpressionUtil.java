/*
 * Two static lookup tables link expression type codes to JDBC type codes in both directions; the
 * static initializer fills them once. A code missing from either lookup raises a RuntimeException
 * with a localized message. Join triplet extraction walks a conditional expression tree and
 * collects its column-to-column comparisons, recursing through AND nodes of both the compound and
 * the multiple kind. Anything else aborts the walk with a RuntimeException: an OR, a negated node,
 * a comparison whose sides are not both columns, or any other kind of node.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ExpressionUtil
  implements ExpressionTypes
{
  /**
   * Maps an expression type to the Vector of JDBC codes for it; only the static initializer fills
   * this table.
   */
  private static final Hashtable exprToJdbcTypeMappings = new Hashtable();
  /**
   * Built alongside the forward table, so each JDBC code listed under an expression type maps back
   * to that type.
   */
  private static final Hashtable jdbcToExprTypeMappings = new Hashtable();

  public static Vector getJdbcTypes(int exprType)
  {
    Integer key = new Integer(exprType);
    Vector jdbcTypes = (Vector)exprToJdbcTypeMappings.get(key);
    if (jdbcTypes == null)
    {
      String message = IQMetadataResourceBundle.getMessageString("ExpressionUtil.FailedToMapExpTypeToJDBCType.fmt.txt", new String[] { key.toString() });
      throw new RuntimeException(message);
    }
    // The stored Vector itself is returned, so a caller that modifies it changes the mapping for
    // all later calls.
    return jdbcTypes;
  }

  public static int getExprType(int jdbcType)
  {
    Integer key = new Integer(jdbcType);
    // Example: 12 maps to 3 and 91 maps to 4; a code that is not in the table, such as 0, throws.
    Integer exprType = (Integer)jdbcToExprTypeMappings.get(key);
    if (exprType == null)
    {
      String message = IQMetadataResourceBundle.getMessageString("ExpressionUtil.FailedToMapJDBCTypeToExpType.fmt.txt", new String[] { key.toString() });
      throw new RuntimeException(message);
    }
    return exprType.intValue();
  }

  /**
   * Accepts only a comparison between two Columns, or an AND tree (compound or multiple) whose
   * leaves are all such comparisons. A comparison that is not column-to-column, an OR or a negation
   * anywhere in the tree, any other expression type, or null all end in a RuntimeException. An empty result is
   * never returned.
   */
  public static List getJoinTriplets(ConditionalExpression expression)
  {
    // Stays null when a single comparison fails the triplet check, or when the expression is
    // neither a comparison nor an AND node; either case reaches the exception below.
    Vector triplets = null;
    if (expression != null)
      if ((expression instanceof SimpleConditionalExpression_Comparison))
      {
        if (isValidJoinTriplet((SimpleConditionalExpression_Comparison)expression))
        {
          triplets = new Vector();
          triplets.add(expression);
        }
      }
      else if ((expression instanceof CompoundConditionalExpression))
        try
        {
          triplets = new Vector();
          parseCompoundJoinTripletExpression((CompoundConditionalExpression)expression, triplets);
        }
        catch (RuntimeException e)
        {
          // Clears whatever earlier branches collected before the failure is passed on.
          triplets.removeAllElements();
          throw e;
        }
      else if ((expression instanceof MultipleConditionalExpression))
        try
        {
          triplets = new Vector();
          parseMultipleJoinTripletExpression((MultipleConditionalExpression)expression, triplets);
        }
        catch (RuntimeException e)
        {
          triplets.removeAllElements();
          throw e;
        }
    if (triplets == null)
    {
      String message = IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt", new String[] { Utils.toString(expression) });
      throw new RuntimeException(message);
    }
    return triplets;
  }

  private static boolean isValidJoinTriplet(SimpleConditionalExpression_Comparison comparison)
  {
    ExpressionInterface left = comparison.getLeftExpression();
    ExpressionInterface right = comparison.getRightExpression();
    // Only the types of the two sides and the negation flag are checked; the comparison operator
    // itself is not inspected.
    return !comparison.isNegated() && ((left instanceof Column)) && ((right instanceof Column));
  }

  private static void parseCompoundJoinTripletExpression(CompoundConditionalExpression expression, List triplets)
  {
    // Only a non-negated AND is accepted; the comparisons collected form a conjunction of join conditions.
    if (expression.getRelationType() == ConditionalRelationType.AND && !expression.isNegated())
    {
      // Left is walked before right, so triplets come out in left-to-right order. Example: (A.x =
      // B.y) AND (B.z = C.w) yields two entries, with the A/B comparison first.
      traverse(expression.getLeftExpression(), triplets);
      traverse(expression.getRightExpression(), triplets);
    }
    else
    {
      String message = IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidConditionalRelationType.fmt.txt", new String[] { Utils.toString(expression) });
      throw new RuntimeException(message);
    }
  }

  private static void parseMultipleJoinTripletExpression(MultipleConditionalExpression expression, List triplets)
  {
    if (expression.getRelationType() == ConditionalRelationType.AND && !expression.isNegated())
    {
      // Children are visited in index order, and nested AND nodes are flattened into the same
      // list.
      for (int i = 0; i < expression.getExpressionCount(); i++)
      {
        ExpressionInterface child = expression.getExpression(i);
        traverse(child, triplets);
      }
    }
    else
    {
      String message = IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidConditionalRelationType.fmt.txt", new String[] { Utils.toString(expression) });
      throw new RuntimeException(message);
    }
  }

  private static void traverse(ExpressionInterface expression, List triplets)
  {
    // Mutually recursive with the two parse methods, so the recursion depth follows the nesting of
    // AND nodes.
    if ((expression instanceof SimpleConditionalExpression_Comparison))
    {
      if (!isValidJoinTriplet((SimpleConditionalExpression_Comparison)expression))
      {
        String message = IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt", new String[] { Utils.toString(expression) });
        throw new RuntimeException(message);
      }
      triplets.add(expression);
    }
    else if ((expression instanceof CompoundConditionalExpression))
    {
      parseCompoundJoinTripletExpression((CompoundConditionalExpression)expression, triplets);
    }
    else if ((expression instanceof MultipleConditionalExpression))
    {
      parseMultipleJoinTripletExpression((MultipleConditionalExpression)expression, triplets);
    }
    else
    {
      // A null child or any other kind of expression lands here and stops the whole walk.
      String message = IQMetadataResourceBundle.getMessageString("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt", new String[] { Utils.toString(expression) });
      throw new RuntimeException(message);
    }
  }

  /**
   * This block runs after the two table fields are initialized, because static initializers run in
   * source order. Each JDBC code appears under exactly one expression type, so reverse entries
   * never conflict. Seven expression types get mappings: 1, 9, 2, 3, 4, 5 and 6. Any other type,
   * such as 7 or 8 from ConditionalExpression's valid list, makes getJdbcTypes throw.
   */
  static
  {
    Integer exprType = new Integer(1);
    Vector jdbcTypes = new Vector();
    jdbcTypes.add(new Integer(-2));
    jdbcTypes.add(new Integer(-7));
    jdbcTypes.add(new Integer(2004));
    jdbcTypes.add(new Integer(-4));
    jdbcTypes.add(new Integer(-3));
    exprToJdbcTypeMappings.put(exprType, jdbcTypes);
    jdbcToExprTypeMappings.put(new Integer(-2), exprType);
    jdbcToExprTypeMappings.put(new Integer(-7), exprType);
    jdbcToExprTypeMappings.put(new Integer(2004), exprType);
    jdbcToExprTypeMappings.put(new Integer(-4), exprType);
    jdbcToExprTypeMappings.put(new Integer(-3), exprType);
    exprType = new Integer(9);
    jdbcTypes = new Vector();
    jdbcTypes.add(new Integer(16));
    exprToJdbcTypeMappings.put(exprType, jdbcTypes);
    jdbcToExprTypeMappings.put(new Integer(16), exprType);
    // Nine JDBC codes share type 2; the reverse entries below list them in a different order,
    // which makes no difference to a Hashtable.
    exprType = new Integer(2);
    jdbcTypes = new Vector();
    jdbcTypes.add(new Integer(-5));
    jdbcTypes.add(new Integer(3));
    jdbcTypes.add(new Integer(6));
    jdbcTypes.add(new Integer(4));
    jdbcTypes.add(new Integer(2));
    jdbcTypes.add(new Integer(7));
    jdbcTypes.add(new Integer(5));
    jdbcTypes.add(new Integer(-6));
    jdbcTypes.add(new Integer(8));
    exprToJdbcTypeMappings.put(exprType, jdbcTypes);
    jdbcToExprTypeMappings.put(new Integer(-5), exprType);
    jdbcToExprTypeMappings.put(new Integer(3), exprType);
    jdbcToExprTypeMappings.put(new Integer(8), exprType);
    jdbcToExprTypeMappings.put(new Integer(6), exprType);
    jdbcToExprTypeMappings.put(new Integer(4), exprType);
    jdbcToExprTypeMappings.put(new Integer(2), exprType);
    jdbcToExprTypeMappings.put(new Integer(7), exprType);
    jdbcToExprTypeMappings.put(new Integer(5), exprType);
    jdbcToExprTypeMappings.put(new Integer(-6), exprType);
    exprType = new Integer(3);
    jdbcTypes = new Vector();
    jdbcTypes.add(new Integer(1));
    jdbcTypes.add(new Integer(2005));
    jdbcTypes.add(new Integer(-1));
    jdbcTypes.add(new Integer(12));
    exprToJdbcTypeMappings.put(exprType, jdbcTypes);
    jdbcToExprTypeMappings.put(new Integer(1), exprType);
    jdbcToExprTypeMappings.put(new Integer(2005), exprType);
    jdbcToExprTypeMappings.put(new Integer(-1), exprType);
    jdbcToExprTypeMappings.put(new Integer(12), exprType);
    exprType = new Integer(4);
    jdbcTypes = new Vector();
    jdbcTypes.add(new Integer(91));
    exprToJdbcTypeMappings.put(exprType, jdbcTypes);
    jdbcToExprTypeMappings.put(new Integer(91), exprType);
    exprType = new Integer(5);
    jdbcTypes = new Vector();
    jdbcTypes.add(new Integer(92));
    exprToJdbcTypeMappings.put(exprType, jdbcTypes);
    jdbcToExprTypeMappings.put(new Integer(92), exprType);
    exprType = new Integer(6);
    jdbcTypes = new Vector();
    jdbcTypes.add(new Integer(93));
    exprToJdbcTypeMappings.put(exprType, jdbcTypes);
    jdbcToExprTypeMappings.put(new Integer(93), exprType);
  }
}
