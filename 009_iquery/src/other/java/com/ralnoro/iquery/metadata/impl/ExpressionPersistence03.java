/*
 * Converts expression trees to and from DOM elements so that conditions, constants, strings,
 * function calls and OLAP filters can be stored in and rebuilt from a model document. Reading
 * starts at read, which looks up the element's tag name in a static table and reflectively invokes
 * the matching private read method. That method pulls attributes and calls getKidObjects on named
 * child elements, which recurses back into the same dispatch for every nested expression. Writing
 * starts at writeExpr, which looks up the object's exact runtime class in a second static table
 * and invokes the matching private write overload, recursing the same way into child objects. Both
 * tables are filled once by the static initializer, and every read and write method must keep the
 * exact parameter types that the initializer looks up.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.impl.BusinessModelImpl;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifierList;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExpressionPersistence03 extends DOMUtilities {

  /**
   * Tag names of the persisted elements; each read method looks children up by these exact strings
   * and each write method creates them, so changing one makes existing documents unreadable under
   * the old name.
   */
  private static final String ELEMENT_BETWEEN = "Between",
                              ELEMENT_DATABASED_FILTER_EXP = "DataBasedFilterExp",
                              ELEMENT_MEMBER_FILTER_EXP = "MemberFilterExp",
                              ELEMENT_COMPARISON = "Compare",
                              ELEMENT_TEST_FOR_NULL = "NullTest",
                              ELEMENT_IN = "In",
                              ELEMENT_COMPOUND_CONDITIONAL = "CompoundCond",
                              ELEMENT_OLAP_COMPOUND_CONDITIONAL = "OLAPCompoundCond",
                              ELEMENT_RESOURCE_REF = "ResRef",
                              ELEMENT_DATA_ITEM = "DI",
                              ELEMENT_CONSTANT = "Const",
                              ELEMENT_STRINGEXPR = "StrExpr",
                              ELEMENT_MEMBER = "Member",
                              ELEMENT_PROMPT_REF = "PromptRef",
                              ELEMENT_UNIQUE_MEMBER = "UniqueMember",
                              ELEMENT_FUNCTION_CALL="FtnCall",
                              ELEMENT_RESOURCE_AWARE_STRINGEXPR = "ResourceAwareStrExpr",
                              ELEMENT_MULTIPLE_CONDITIONAL = "MultipleCond",
                              ELEMENT_LIKE_EXPR = "LikeExpr",
                              ELEMENT_CONTAINS_EXPR = "ContainsExpr",
                              ELEMENT_DATABASED_BETWEEN_EXP = "OLAPBetweenExpr",
                              ELEMENT_WHAT_TO_COMPARE = "WhatToCompare",
                              ELEMENT_WHAT_TO_FILTER = "WhatToFilter",
                              ELEMENT_LEFT_EXPR = "LeftExpr",
                              ELEMENT_RIGHT_EXPR = "RightExpr",
                              ELEMENT_LEFT_EXPR_LIST = "LeftExprList",
                              ELEMENT_RIGHT_EXPR_LIST = "RightExprList",
                              ELEMENT_EXPRESSION = "Expression",
                              ELEMENT_EXPRESSIONS_LIST="Expressionsist",
                              ELEMENT_MEMBER_NAMES = "MemberNames",
                              ELEMENT_MEMBER_NAMES_LIST = "MemberNamesList",
                              ELEMENT_COMPARISON_LIST = "ComparisonList",
                              ELEMENT_RESOURCES = "Resources",
                              ELEMENT_FUNCTION_ARGS = "FunctionArgs",
  															ELEMENT_FRACTION_OF_TOTAL_EXPRESSION      = "FractionOfTotalExpression",
  															ELEMENT_NUMERATOR   = "Numerator",
  															ELEMENT_DENOMINATOR = "Denominator";

  /**
   * Child element tags used only inside a ResourceAwareStrExpr to hold its plain, escape and OLAP
   * member identifiers, in the order the identifiers appear.
   */
  private static final String STRING_ELEMENT        = "String";
  private static final String ESCAPE_ELEMENT        = "Escape";
  private static final String OLAP_MEMBER_ELEMENT   = "OlapMember";

  /**
   * Declared tag name for a single resource; no read or write method shown here refers to it.
   */
  private static final String RESOURCE_ELEMENT = "Resource";

  /**
   * Attribute names shared by the read and write methods; a reader falls back to its default
   * (false, 0 or null) whenever the attribute is absent, which is what lets writers omit default
   * values.
   */
  private static final String ATTR_VALUE = "val",
                              ATTR_VISUAL_TEXT = "visTxt",
                              ATTR_VALUE_TEXT = "valTxt",
                              ATTR_NAME = "name",
                              ATTR_NEGATE = "neg",
                              ATTR_RESOURCES = "res",
                              ATTR_OPERATOR = "op",
                              ATTR_EXPR_TYPE = "exprType",
                              ATTR_VALUE_LIST_COUNT = "valCount",
                              ATTR_STRING_VALUE = "strValue",
                              ATTR_ESCAPE_VALUE = "escValue",
                              ATTR_OLAP_MEMBER_VALUE = "OlapMemValue",
                              ATTR_RESOURCE_SCOPE = "scope",
                              ATTR_FF_OVERRIDDEN = "formattingForcedOverridden",
                              ATTR_FF_OVERRIDE_VALUE = "formattingForcedOverrideValue";

  /**
   * Model supplied at construction; read methods use it to resolve resource-use elements, to look
   * up functions by ID, and to construct ResourceAwareStringExpression and contains expressions.
   */
  private BusinessModelImpl businessModel;
  /**
   * Maps an element tag name to the private read method for it; several tags may share one method,
   * as with the two compound tags and the three time value tags.
   */
  private static HashMap elementNameToReadMethod = new HashMap();

  /**
   * Maps an exact expression class to its private write overload; a lookup with a subclass finds
   * nothing unless writeElementForObject's BusinessModelResource fallback applies.
   */
  private static HashMap objectClassToWriteMethod = new HashMap();

  /**
   * Class objects cached on first use by the conditional expressions below; each starts null and
   * is filled by loadClass the first time it is needed, then reused.
   */
  static Class elementClass;
  static Class mapClass;
  static Class thisClass;
  static Class resourceListClass ;
  static Class betweenClass ;
  static Class dataBasedFilterClass;
  static Class memberFilterClass;
  static Class comparisonClass ;
  static Class testForNullClass ;
  static Class inClass;
  static Class compoundConditionalClass ;
  static Class constantClass;
  static Class stringClass ;
  static Class functionCallClass ;
  static Class businessModelResourceClass ;
  static Class resourceAwareStringClass ;
  static Class dateValueClass ;
  static Class timeValueClass ;
  static Class timestampValueClass;
  static Class multipleConditionalClass ;
  static Class containsClass ;
  static Class likeClass;
  static Class dataBasedBetweenClass ;
  static  Class fractionOfTotalClass;

  /**
   * Parameter list (Element, Map) that every read method must declare exactly; it is initialized
   * before the static block because static initializers run in textual order, and a still-null
   * array would make getDeclaredMethod look for a no-argument method and fail.
   */
  private static final Class[] readParmTypes = new Class[] {
		elementClass == null ?
			(elementClass = loadClass("org.w3c.dom.Element")) : elementClass,
		mapClass == null ? (mapClass = loadClass("java.util.Map")) : mapClass
	  };

    static {
    // Registration must finish before any instance reads or writes, because both dispatch tables
    // are consulted by tag name or class and an unregistered entry makes reading or writing fail
    // with an error.
    try {
      // Each call resolves the named private method by reflection now, so a renamed read method or
      // a changed parameter list fails at class initialization rather than on first use.
      ExpressionPersistence03.addReadMethod(ELEMENT_BETWEEN, "readBetween");
      ExpressionPersistence03.addReadMethod(ELEMENT_DATABASED_FILTER_EXP, "readDataBasedFilter");
      ExpressionPersistence03.addReadMethod(ELEMENT_MEMBER_FILTER_EXP, "readMemberFilter");
      ExpressionPersistence03.addReadMethod(ELEMENT_COMPARISON, "readComparison");
      ExpressionPersistence03.addReadMethod(ELEMENT_TEST_FOR_NULL, "readTestForNull");
			ExpressionPersistence03.addReadMethod(ELEMENT_IN, "readIn");
      ExpressionPersistence03.addReadMethod(ELEMENT_COMPOUND_CONDITIONAL, "readCompoundConditional");
      // Both compound tags build the same CompoundConditionalExpression; the write side always
      // emits CompoundCond, so an OLAPCompoundCond element comes back out under the other tag.
      ExpressionPersistence03.addReadMethod(ELEMENT_OLAP_COMPOUND_CONDITIONAL, "readCompoundConditional");
      ExpressionPersistence03.addReadMethod(ELEMENT_CONSTANT, "readConstant");
      ExpressionPersistence03.addReadMethod(ELEMENT_STRINGEXPR, "readStringExpression");
			ExpressionPersistence03.addReadMethod(ELEMENT_RESOURCE_AWARE_STRINGEXPR, "readResourceAwareStringExpression");
			ExpressionPersistence03.addReadMethod(ELEMENT_FUNCTION_CALL, "readFunctionCall");
			// The three time value tags share one read method because
			// AbstractTimeValueExpression.readFactory chooses the concrete type from the element
			// itself.
			ExpressionPersistence03.addReadMethod("DateValueExpression", "readAbstractTimeValueExpression");
			ExpressionPersistence03.addReadMethod("TimeValueExpression", "readAbstractTimeValueExpression");
			ExpressionPersistence03.addReadMethod("TimestampValueExpression", "readAbstractTimeValueExpression");
			ExpressionPersistence03.addReadMethod(ELEMENT_MULTIPLE_CONDITIONAL, "readMultipleConditional");
			ExpressionPersistence03.addReadMethod(ELEMENT_LIKE_EXPR, "readLikeExpr");
			ExpressionPersistence03.addReadMethod(ELEMENT_CONTAINS_EXPR, "readContainsExpr");
			ExpressionPersistence03.addReadMethod(ELEMENT_DATABASED_BETWEEN_EXP, "readOLAPBetweenExpr");
			ExpressionPersistence03.addReadMethod(ELEMENT_FRACTION_OF_TOTAL_EXPRESSION, "readFractionOfTotalExpression");

      // Each write registration looks up the overload of write whose first parameter is exactly
      // this class, so adding a new expression type needs both a write overload and a line here.
      ExpressionPersistence03.addWriteMethod(
	  betweenClass == null ?(betweenClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between"))
	      : betweenClass);
      ExpressionPersistence03.addWriteMethod(
	  dataBasedFilterClass == null ?(dataBasedFilterClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression"))
	      : dataBasedFilterClass);
      ExpressionPersistence03.addWriteMethod(
	          memberFilterClass == null ?(memberFilterClass =
	              loadClass("com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression"))
	              : memberFilterClass);
      ExpressionPersistence03.addWriteMethod(
	  comparisonClass == null ?(comparisonClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison"))
	      : comparisonClass);
      ExpressionPersistence03.addWriteMethod(
	  testForNullClass == null ?(testForNullClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull"))
	      : testForNullClass);
      ExpressionPersistence03.addWriteMethod(
	  inClass == null ?(inClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In"))
	      : inClass);
      ExpressionPersistence03.addWriteMethod(
	  compoundConditionalClass == null ?(compoundConditionalClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression"))
	      : compoundConditionalClass);
      ExpressionPersistence03.addWriteMethod(
	  constantClass == null ?(constantClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.ConstantExpression")) : constantClass);
      ExpressionPersistence03.addWriteMethod(
	  stringClass == null ?(stringClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.StringExpression")) : stringClass);
      ExpressionPersistence03.addWriteMethod(
	  functionCallClass == null ?(functionCallClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.FunctionCall")) : functionCallClass);
      ExpressionPersistence03.addWriteMethod(
	  businessModelResourceClass == null ?(businessModelResourceClass =
	      loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource"))
	      : businessModelResourceClass);
      ExpressionPersistence03.addWriteMethod(
	  resourceAwareStringClass == null ?(resourceAwareStringClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression"))
	      : resourceAwareStringClass);
      ExpressionPersistence03.addWriteMethod(
	  dateValueClass == null ?(dateValueClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.DateValueExpression"))
	      : dateValueClass);
      ExpressionPersistence03.addWriteMethod(
	  timeValueClass == null ?(timeValueClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.TimeValueExpression"))
	      : timeValueClass);
      ExpressionPersistence03.addWriteMethod(
	  timestampValueClass == null ?(timestampValueClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.TimestampValueExpression"))
	      : timestampValueClass);
      ExpressionPersistence03.addWriteMethod(
	  multipleConditionalClass == null ?(multipleConditionalClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression"))
	      : multipleConditionalClass);
      ExpressionPersistence03.addWriteMethod(
	  containsClass == null ?(containsClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains"))
	      : containsClass);
      ExpressionPersistence03.addWriteMethod(
	  likeClass == null ?(likeClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like"))
	      : likeClass);
      ExpressionPersistence03.addWriteMethod(
	  dataBasedBetweenClass == null ?(dataBasedBetweenClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between"))
	      : dataBasedBetweenClass);
      // Last registration; FractionOfTotalExpression reading is registered above and writing here,
      // matching the pair of methods near the end of the class.
      ExpressionPersistence03.addWriteMethod(
	  fractionOfTotalClass == null ?(fractionOfTotalClass =
	      loadClass("com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression"))
	      : fractionOfTotalClass);
    } catch (Exception exception)  {
      // Any failure to find a method ends class initialization; an Error from loadClass is not an
      // Exception and so passes this catch unchanged.
      throw new RuntimeException(IQMetadataResourceBundle.getStringResource("ExpressionPersistence03.UnableToInitClass.txt"), exception);
    }
  }

  /**
   * Keeps the model for the lifetime of this instance; the dispatch tables themselves are static
   * and shared by all instances.
   */
  public ExpressionPersistence03(BusinessModelImpl model) {
    businessModel = model;
  }

  /**
   * Looks up methodName on this class with readParmTypes; getDeclaredMethod is what allows private
   * methods to be found, since getMethod would only see public ones.
   */
  private static void addReadMethod(String elementName, String methodName) throws Exception {
    Method method =
    		(thisClass == null ? (thisClass = loadClass("com.ralnoro" +
				".iquery.metadata.impl.ExpressionPersistence03")) : thisClass)
			.getDeclaredMethod(methodName, readParmTypes);
    // A second registration of the same tag name replaces the first, because the table is a plain
    // HashMap.
    elementNameToReadMethod.put(elementName, method);
  }

  /**
   * Builds the signature (exprClass, Element, BusinessModelResourceList) that every write overload
   * shares, differing only in the first parameter.
   */
  private static void addWriteMethod(Class exprClass) throws Exception {
		// The element and resource list classes are cached in the static fields on first use, so
		// later registrations reuse them.
		Class[] writeParmTypes = new Class[] {
			exprClass,
	        elementClass == null ?
	       	  (elementClass = loadClass("org.w3c.dom.Element")) : elementClass,
	        resourceListClass == null ?
			  (resourceListClass = loadClass("com.ralnoro.iquery.metadata" +
					  ".business.BusinessModelResourceList")) : resourceListClass };
	  // Resolving by exact parameter types picks exactly one overload of write out of the many
	  // declared in this class.
	  Method method =
	  	(thisClass == null ? (thisClass = loadClass("com.ralnoro" +
					".iquery.metadata.impl.ExpressionPersistence03")) : thisClass)
				.getDeclaredMethod("write", writeParmTypes);
    // Keyed by the exact class passed in, so writeElementForObject's lookup by getClass() only
    // matches objects of precisely this class.
    objectClassToWriteMethod.put(exprClass, method);
  }

  /**
   * Public entry point for reading one expression element; resourcesMap is passed unchanged to
   * every nested read and to the business model's resource-use reader.
   */
  public ExpressionInterface read(Element expr, Map resourcesMap) throws MetadataException {

    // Dispatches on the element's own tag, so expr must be the expression element itself and not a
    // wrapper such as LeftExpr.
    Object expressionObject = this.readObjectForElement(expr, resourcesMap);
    if (expressionObject == null) {
      // throw an exception because we expected an expression element.
      throw new MetadataException(IQMetadataResourceBundle.getStringResource("ExpressionPersistence03.NullExpr.txt"));
    }
    else {
      // A resource-use element can be read successfully but still is not an ExpressionInterface;
      // this check turns that into a MetadataException naming the class that came back.
      if (!(expressionObject instanceof ExpressionInterface)) {
        String args[] = new String[] { expressionObject.getClass().getName() };
        throw new MetadataException(IQMetadataResourceBundle.getMessageString("ExpressionPersistence03.ObjectNotExpr.txt", args));
      }
    }
    return (ExpressionInterface)expressionObject;
  }

  /**
   * Central read dispatch used by read, getKidObjects and the resource-aware string reader; it
   * returns whatever the chosen read method or resource reader produced.
   */
  private Object readObjectForElement(Element element, Map resourcesMap) throws MetadataException {
    String elementName = element.getTagName();
    // Lookup is by exact tag name, so case or spelling differences fall through to the Use test
    // below.
    Method method = (Method)elementNameToReadMethod.get(elementName);
    Object theObject = null;
    // Invoking from inside this class is what lets reflection call a private method without
    // setAccessible.
    if (method != null) {
      Object[] invocationParms = new Object[] { element, resourcesMap };
      try {
        // The invoked method receives this instance, so it can reach businessModel and recurse
        // through getKidObjects.
        theObject = method.invoke(this, invocationParms);
      } catch (InvocationTargetException ite) {
        // Exceptions thrown inside a read method arrive wrapped by reflection; wrapping the
        // InvocationTargetException in a MetadataException keeps the checked exception type
        // callers expect.
        throw new MetadataException(ite, null);
      } catch (IllegalAccessException iae) {
      }
    }
    else {
    	 // Unregistered tags ending in Use are taken as references to model resources and resolved
    	 // by the business model; the write side produces such elements through
    	 // BusinessModelResource.writeUse.
    	 if (elementName.endsWith("Use"))
            theObject = businessModel.readBusinessModelResourceUse(element, resourcesMap);
         else {
        	 String[] parms = new String[] { elementName };
            // Any other unregistered tag is an error naming the tag, so an unknown element is
            // never silently skipped.
            throw new MetadataException(IQMetadataResourceBundle.getMessageString("ExpressionPersistence03.DontKnowHowRead.txt", parms));
         }
    }
    return theObject;
  }

  /**
   * Rebuilds a between condition from three wrapper children (WhatToCompare, LeftExpr, RightExpr),
   * each holding at most one meaningful expression element.
   */
  private SimpleConditionalExpression_Between readBetween(Element expr, Map resourcesMap) throws MetadataException {
    SimpleConditionalExpression_Between result = new SimpleConditionalExpression_Between();
    // The three flags default to false when absent, which matches the writer only emitting the
    // formatting attributes when they are true.
    result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));
    result.setFormattingForcedOverridden(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDDEN, false));
    result.setFormattingForcedOverrideValue(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDE_VALUE, false));

    // Wrappers are found by name, so their order among the children does not matter when reading.
    Element whatToCompareElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_WHAT_TO_COMPARE);
    Element leftExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_LEFT_EXPR);
    Element rightExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_RIGHT_EXPR);
    List kids = null;

    // Only the first child of each wrapper is used; an empty wrapper, as written for a null
    // sub-expression, leaves that part unset.
    kids = this.getKidObjects(whatToCompareElt, resourcesMap);
    if (kids.size() > 0) {
      result.setWhatToCompare((ExpressionInterface)kids.get(0));
    }
    kids = this.getKidObjects(leftExprElt, resourcesMap);
    if (kids.size() > 0) {
      result.setLeftExpression((ExpressionInterface)kids.get(0));
    }
    kids = this.getKidObjects(rightExprElt, resourcesMap);
    if (kids.size() > 0) {
      result.setRightExpression((ExpressionInterface)kids.get(0));
    }
    return result;
  }

  /**
   * Reads an in-list condition; unlike the single-valued parts, every child of ComparisonList is
   * kept, in document order.
   */
  private SimpleConditionalExpression_In readIn(Element expr, Map resourcesMap) throws MetadataException {
	    SimpleConditionalExpression_In result = new SimpleConditionalExpression_In();
	    result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));
		result.setFormattingForcedOverridden(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDDEN, false));
		result.setFormattingForcedOverrideValue(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDE_VALUE, false));

	    Element whatToCompareElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_WHAT_TO_COMPARE);
	    Element comparisonListElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_COMPARISON_LIST);

	    List kids = null;

	    kids = this.getKidObjects(whatToCompareElt, resourcesMap);
	    if (kids.size() > 0) {
	      result.setWhatToCompare((ExpressionInterface)kids.get(0));
	    }
	    // The whole list is set even when empty, so an In element with no list members yields an
	    // empty comparison list.
	    kids = this.getKidObjects(comparisonListElt, resourcesMap);
	   result.setComparisonList(kids);
	   return result;
	  }

	  /**
	   * Reads a binary comparison whose operator is stored in its persistent string form on the op
	   * attribute.
	   */
	  private SimpleConditionalExpression_Comparison readComparison(Element expr, Map resourcesMap) throws MetadataException {
	    SimpleConditionalExpression_Comparison result = new SimpleConditionalExpression_Comparison();
	    result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));
	    result.setFormattingForcedOverridden(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDDEN, false));
	    result.setFormattingForcedOverrideValue(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDE_VALUE, false));

	    Element leftExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_LEFT_EXPR);
	    Element rightExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_RIGHT_EXPR);
	    List kids = null;

	    kids = this.getKidObjects(leftExprElt, resourcesMap);
	    if (kids.size() > 0) {
	      result.setLeftExpression((ExpressionInterface)kids.get(0));
	    }
	    kids = this.getKidObjects(rightExprElt, resourcesMap);
	    if (kids.size() > 0) {
	      result.setRightExpression((ExpressionInterface)kids.get(0));
	    }

	    // A missing op attribute leaves the operator null, mirroring the writer, which only sets
	    // op for a non-null operator.
	    String operatorStr = DOMUtilities.getAttr(expr, ATTR_OPERATOR);
	    ComparisonOperator operator = null;
	    if (operatorStr != null) {
	      operator = ComparisonOperator.fromPersistentForm(operatorStr);
	    }
	    result.setComparisonOperator(operator);
	    return result;
	  }

	  /**
	   * Reads a null test, which has only the single WhatToCompare operand besides the shared
	   * flags.
	   */
	  private SimpleConditionalExpression_TestForNull readTestForNull(Element expr, Map resourcesMap) throws MetadataException {
	 	    SimpleConditionalExpression_TestForNull result = new SimpleConditionalExpression_TestForNull();
	 	    result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));
	 	    result.setFormattingForcedOverridden(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDDEN, false));
	 	    result.setFormattingForcedOverrideValue(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDE_VALUE, false));

	 	    Element whatToCompareElement = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_WHAT_TO_COMPARE);
	 	    List kids = null;

	 	   // An empty or single-child WhatToCompare wrapper both work; extra children are read but
	 	   // ignored.
	 	   kids = this.getKidObjects(whatToCompareElement, resourcesMap);
		    if (kids.size() > 0) {
		      result.setWhatToCompare((ExpressionInterface)kids.get(0));
		    }

	 	    return result;
	   }


  /**
   * Reads a two-operand logical combination; used for both the CompoundCond and OLAPCompoundCond
   * tags.
   */
  private CompoundConditionalExpression readCompoundConditional(Element expr, Map resourcesMap) throws MetadataException {
    CompoundConditionalExpression result = new CompoundConditionalExpression();
    result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));

    // The op attribute holds the relation type in persistent form; absent means a null relation
    // type.
    String operatorStr = DOMUtilities.getAttr(expr, ATTR_OPERATOR);
    ConditionalRelationType relationType = null;
    if (operatorStr != null) {
      relationType = ConditionalRelationType.fromPersistentForm(operatorStr);
    }
    result.setRelationType(relationType);

    Element leftExprElement = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_LEFT_EXPR);
    Element rightExprElement = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_RIGHT_EXPR);
    List kids = null;

    kids = this.getKidObjects(leftExprElement, resourcesMap);
    if (kids.size() > 0) {
      result.setLeftExpression((ExpressionInterface)kids.get(0));
    }

    kids = this.getKidObjects(rightExprElement, resourcesMap);
    if (kids.size() > 0) {
      result.setRightExpression((ExpressionInterface)kids.get(0));
    }
    return result;
  }

  /**
   * Reads a literal; the value is kept as text and its kind as the integer exprType, defaulting to
   * 0 when the attribute is missing.
   */
  private ConstantExpression readConstant(Element expr, Map resourcesMap) throws MetadataException {
	ConstantExpression result = new ConstantExpression();
    // exprType is passed through as stored; its meaning is defined by the expression classes, not
    // here.
    int exprType = DOMUtilities.getIntAttr(expr, ATTR_EXPR_TYPE, 0);
	String valueText = DOMUtilities.getAttr(expr, ATTR_VALUE_TEXT);
    result.setExpressionType(exprType);
    result.setValue(valueText);
    return result;
  }

  /**
   * Reads a string expression whose displayed text comes from visTxt and whose referenced
   * resources are the children of the Resources element.
   */
  private StringExpression readStringExpression(Element expr, Map resourcesMap) throws MetadataException {
	StringExpression result = new StringExpression();
    int exprType = DOMUtilities.getIntAttr(expr, ATTR_EXPR_TYPE, 0);
	// The writer stores the same text in both visTxt and valTxt, and only visTxt is applied to the
	// result.
	String visText = DOMUtilities.getAttr(expr, ATTR_VISUAL_TEXT);
	String valueText = DOMUtilities.getAttr(expr, ATTR_VALUE_TEXT);
    result.setExpressionType(exprType);
    result.setText(visText);

    // Resource children are usually Use elements, resolved through the business model by
    // readObjectForElement.
    List kids = this.getKidObjects(DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_RESOURCES), resourcesMap);
    result.setResources(kids);

    return result;
  }

  /**
   * Reads an OLAP data based filter: one filtered expression plus left and right operand lists and
   * a comparison operator.
   */
  private DataBasedFilterExpression readDataBasedFilter(Element expression, Map resourcesMap) throws MetadataException {

    DataBasedFilterExpression result = new DataBasedFilterExpression();
    result.setIsNegated(DOMUtilities.getBooleanAttr(expression, ATTR_NEGATE, false));

    // WhatToFilter holds one expression while LeftExprList and RightExprList hold lists, so the
    // left and right setters take the whole list.
    Element whatToFilterElt = DOMUtilities.getFirstSubelementNamed(expression, ELEMENT_WHAT_TO_FILTER);

    Element leftExprElt = DOMUtilities.getFirstSubelementNamed(expression, ELEMENT_LEFT_EXPR_LIST);
    Element rightExprElt = DOMUtilities.getFirstSubelementNamed(expression, ELEMENT_RIGHT_EXPR_LIST);
    String operatorStr = DOMUtilities.getAttr(expression, ATTR_OPERATOR);
    ComparisonOperator operator = null;
    if (operatorStr != null) {
      operator = ComparisonOperator.fromPersistentForm(operatorStr);
    }
    result.setComparisonOperator(operator);

    List kids = null;

    kids = this.getKidObjects(whatToFilterElt, resourcesMap);
    if (kids.size() > 0) {
      result.setWhatToFilter((ExpressionInterface)kids.get(0));
    }

    // An empty or missing list leaves the expression's own default list in place, because the
    // setter is skipped when no children were read.
    kids = this.getKidObjects(leftExprElt, resourcesMap);
    if (kids.size() > 0) {
      result.setLeftExpression(kids);
    }

    kids = this.getKidObjects(rightExprElt, resourcesMap);
    if (kids.size() > 0) {
      result.setRightExpression(kids);
    }

    return result;
  }

  /**
   * Reads an OLAP member filter: one expression to compare and a list of member names taken from
   * MemberNamesList.
   */
  private MemberFilterExpression readMemberFilter(Element expression, Map resourcesMap) throws MetadataException {
	    MemberFilterExpression result = new MemberFilterExpression();
	    result.setIsNegated(DOMUtilities.getBooleanAttr(expression, ATTR_NEGATE, false));

	    List nextKids = this.getKidObjects(DOMUtilities.getFirstSubelementNamed(expression, ELEMENT_WHAT_TO_COMPARE), resourcesMap);
	    if (nextKids.size() > 0) {
	      result.setWhatToCompare((ExpressionInterface)nextKids.get(0));
	    }

	    // Member names are read through the same dispatch, so each child must be a registered tag
	    // or a Use element.
	    nextKids = this.getKidObjects(DOMUtilities.getFirstSubelementNamed(expression, ELEMENT_MEMBER_NAMES_LIST), resourcesMap);
	    if (nextKids.size() > 0) {
	      result.setMemberNames(nextKids);
	    }

	    return result;
	  }

  /**
   * Rebuilds a resource-aware string from its child elements in document order, turning each into
   * an ExpressionIdentifier so the sequence of text pieces and resource references is kept.
   */
  private ResourceAwareStringExpression readResourceAwareStringExpression(Element expr, Map resourcesMap) throws MetadataException {

	  ExpressionIdentifierList identifiers = new ExpressionIdentifierList();

	  int exprType = DOMUtilities.getIntAttr(expr, ATTR_EXPR_TYPE, 0);
	  // The scope is stored as an integer and converted back with ResourceScope.getScope; a
	  // missing attribute gives getScope(0).
	  ResourceScope resourceScope = ResourceScope.getScope(DOMUtilities.getIntAttr(expr, ATTR_RESOURCE_SCOPE, 0));

	  // Child nodes rather than subelements are walked so that the original order is preserved;
	  // text and comment nodes are skipped by the node type test.
	  NodeList childNodes = expr.getChildNodes();
	  if (childNodes != null) {
		  for (int i = 0; i < childNodes.getLength(); ++i) {
			  Node n = childNodes.item(i);
			  // Only element nodes carry identifiers; whitespace between elements is ignored.
			  if (n.getNodeType() == Node.ELEMENT_NODE) {
				  Element e = (Element)n;
				  String elementName = e.getTagName();
				  ExpressionIdentifier identifier = null;
				  // String, Escape and OlapMember each carry their value in their own attribute,
				  // matching what the writer sets for each identifier kind.
				  if (STRING_ELEMENT.equals(elementName)) {
					  identifier = ExpressionIdentifier.getStringIdentifier(DOMUtilities.getAttr(e, ATTR_STRING_VALUE));
				  }
				  else if (ESCAPE_ELEMENT.equals(elementName)) {
					  identifier = ExpressionIdentifier.getEscapeIdentifier(DOMUtilities.getAttr(e, ATTR_ESCAPE_VALUE));
				  }
				  else if (OLAP_MEMBER_ELEMENT.equals(elementName)) {
					  identifier = ExpressionIdentifier.getOlapMemberIdentifier(DOMUtilities.getAttr(e, ATTR_OLAP_MEMBER_VALUE));
				  }
				  // must be resource
				  else {
					  // Anything else is read through the general dispatch, which for Use elements
					  // asks the business model for the referenced resource.
					  Object objectForElement = readObjectForElement(e, resourcesMap);

					  // A child that reads back as something other than a resource aborts the
					  // whole read with an unchecked exception.
					  if (!(objectForElement instanceof BusinessModelResource))
						  throw new RuntimeException(IQMetadataResourceBundle.getStringResource("ExpressionPersistence03.InvalidResource.txt"));

					  BusinessModelResource resource = (BusinessModelResource)objectForElement;
					  // Prompts get their own identifier kind, so a prompt reference stays
					  // distinguishable from other resources after reading.
					  if (resource instanceof Prompt) {
						  identifier = ExpressionIdentifier.getPromptResourceIdentifier((Prompt)resource);
					  }
					  else {
						  identifier = ExpressionIdentifier.getResourceIdentifier(resource);
					  }
				  }
				  if (identifier != null) {
					  identifiers.add(identifier);
				  }
			  }
		  }
	  }

	  // The model is passed to the new expression together with the collected identifiers, the
	  // type and the scope.
	  return new ResourceAwareStringExpression(this.businessModel, identifiers, exprType, resourceScope);
  }

  /**
   * Reads a function call; the op attribute holds the function ID and FunctionArgs holds the
   * arguments in order.
   */
  private FunctionCall readFunctionCall(Element expr, Map resourcesMap) throws MetadataException {
	  FunctionCall result = new FunctionCall();
	  // With no op attribute the call gets a null function, mirroring the writer, which omits op
	  // when the function is null.
	  String functionId = DOMUtilities.getAttr(expr, ATTR_OPERATOR);
	  Function function = null;

	  if (functionId != null) {
		  function = this.businessModel.getServerProperties().getFunctionByID(functionId);

		  // If cannot find function, create an Unknown function using the ID
		  if (function == null) {
			  // Constructing from the ID keeps it, so writing the call again stores the same op
			  // value even when the server properties do not know it.
			  function = new Function(functionId);
		  }
	  }
	  result.setFunction(function);

	  // Every child of FunctionArgs becomes an argument, preserving order; the list is set even
	  // when empty.
	  Element argsElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_FUNCTION_ARGS);
	  result.setArguments(this.getKidObjects(argsElt, resourcesMap));

	  return result;
  }

  /**
   * Takes resourcesMap only to match the (Element, Map) signature that registration requires; the
   * factory reads the element alone.
   */
  private AbstractTimeValueExpression readAbstractTimeValueExpression(Element expr, Map resourcesMap) throws MetadataException {
	  return AbstractTimeValueExpression.readFactory(expr);
  }

  /**
   * Public entry point for writing; the expression's element is appended under the given element,
   * and modelResources is threaded through so nested writers can raise the model version and write
   * resource uses.
   */
  public void writeExpr(ExpressionInterface expr, Element element, BusinessModelResourceList modelResources) {

    this.writeElementForObject(expr, element, modelResources);
  }

  /**
   * Central write dispatch; it chooses the write overload for the object's runtime class and
   * appends that object's element under parentElement.
   */
  private void writeElementForObject(Object object, Element parentElement, BusinessModelResourceList  modelResources) {
    // A null object writes nothing, leaving the wrapper element empty, which the readers treat as
    // an absent sub-expression.
    if (object == null) {
      return;
    }
    // Lookup uses the exact runtime class, so a subclass of a registered expression type is not
    // matched here.
    Class objectClass = object.getClass();
    Method method = (Method)objectClassToWriteMethod.get(objectClass);

    // Resource subclasses are not registered individually, so any BusinessModelResource without
    // its own entry falls back to the single BusinessModelResource overload.
    if (method == null && object instanceof BusinessModelResource) {
    	objectClass = businessModelResourceClass == null ?
    			(businessModelResourceClass = loadClass("com.ralnoro.iquery" +
    					".metadata.business.BusinessModelResource")) : businessModelResourceClass;
       method = (Method)objectClassToWriteMethod.get(objectClass);
    }

    // Reflection from inside this class can call the private write overloads directly.
    if (method != null) {
      Object[] invocationParms = new Object[] { object, parentElement, modelResources};
      try {
        method.invoke(this, invocationParms);
      } catch (InvocationTargetException ite) {
        // The write overloads declare a checked MetadataException; rethrowing its wrapper as a
        // RuntimeException with the original cause lets writeExpr stay free of checked exceptions.
        throw new java.lang.RuntimeException(ite.toString(), ite.getCause());
      } catch (IllegalAccessException iae) {
      }
    }
    else {
    	 // An object with no matching overload and no resource fallback stops writing with an
    	 // error naming its class.
    	 String[] parms = new String[] {object.getClass().getName() };
        throw new java.lang.RuntimeException(IQMetadataResourceBundle.getMessageString("ExpressionPersistence03.InvalidPath.txt", parms));
    }
  }

  /**
   * Writes a between condition as a Between element with WhatToCompare, LeftExpr and RightExpr
   * wrappers, matching readBetween.
   */
  private void write(SimpleConditionalExpression_Between relExpr,
      Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
    Element betweenElement = DOMUtilities.newSubelement(parentElement, ELEMENT_BETWEEN);

    // neg is always written, true or false, while the two formatting flags are written only when
    // true.
    DOMUtilities.setBooleanAttr(betweenElement, ATTR_NEGATE, relExpr.isNegated());
    // Each true formatting flag passes ModelVersion.VERSION_913 to adjustModelVersion on the
    // resource list, so only documents that use the flag are affected.
    if (relExpr.isFormattingForcedOverridden()) {
      DOMUtilities.setBooleanAttr(betweenElement, ATTR_FF_OVERRIDDEN, true);
      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
    }
    if (relExpr.getFormattingForcedOverrideValue()) {
      DOMUtilities.setBooleanAttr(betweenElement, ATTR_FF_OVERRIDE_VALUE, true);
      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
    }


    // All three wrappers are created even when a sub-expression is null, so the reader always
    // finds them and sees an empty one.
    Element whatToCompareElement = DOMUtilities.newSubelement(betweenElement, ELEMENT_WHAT_TO_COMPARE);
    Element leftExprElt = DOMUtilities.newSubelement(betweenElement, ELEMENT_LEFT_EXPR);
    Element rightExprElt = DOMUtilities.newSubelement(betweenElement, ELEMENT_RIGHT_EXPR);
    ExpressionInterface whatToCompareExp = relExpr.getWhatToCompare();
    ExpressionInterface leftExp = relExpr.getLeftExpression();
    ExpressionInterface rightExp = relExpr.getRightExpression();

    // Nested expressions go through the general dispatch, so they can be any registered type or a
    // resource.
    this.writeElementForObject(whatToCompareExp, whatToCompareElement, modelResources);
    this.writeElementForObject(leftExp, leftExprElt, modelResources);
    this.writeElementForObject(rightExp, rightExprElt, modelResources);
  }

  /**
   * Writes a comparison as a Compare element with LeftExpr and RightExpr wrappers and the operator
   * on op.
   */
  private void write(SimpleConditionalExpression_Comparison relExpr,
	      Element parentElement, BusinessModelResourceList modelResources) throws MetadataException {
	    Element comparisonElement = DOMUtilities.newSubelement(parentElement,
	    											ELEMENT_COMPARISON);

	    DOMUtilities.setBooleanAttr(comparisonElement, ATTR_NEGATE, relExpr.isNegated());
	    if (relExpr.isFormattingForcedOverridden()) {
	      DOMUtilities.setBooleanAttr(comparisonElement, ATTR_FF_OVERRIDDEN, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }
	    if (relExpr.getFormattingForcedOverrideValue()) {
	      DOMUtilities.setBooleanAttr(comparisonElement, ATTR_FF_OVERRIDE_VALUE, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }

	    Element leftExprElt = DOMUtilities.newSubelement(comparisonElement,
													ELEMENT_LEFT_EXPR);
	    Element rightExprElt = DOMUtilities.newSubelement(comparisonElement,
													ELEMENT_RIGHT_EXPR);
	    ExpressionInterface leftExp = relExpr.getLeftExpression();
	    ExpressionInterface rightExp = relExpr.getRightExpression();

	    this.writeElementForObject(leftExp, leftExprElt, modelResources);
	    this.writeElementForObject(rightExp, rightExprElt, modelResources);

	    // The operator attribute is set after the children are appended; attribute order has no
	    // effect on the DOM, so reading is unaffected.
	    ComparisonOperator operator = relExpr.getComparisonOperator();
	    if (operator != null) {
	      DOMUtilities.setAttr(comparisonElement, ATTR_OPERATOR, operator.getPersistentForm());
	    }
	  }

  /**
   * Writes a null test as a NullTest element with one WhatToCompare wrapper plus the shared flags.
   */
  private void write(SimpleConditionalExpression_TestForNull relExpr,
	      Element parentElement, BusinessModelResourceList modelResources) throws MetadataException {
	    Element testForNullElement = DOMUtilities.newSubelement(parentElement,
	    											ELEMENT_TEST_FOR_NULL);

	    DOMUtilities.setBooleanAttr(testForNullElement, ATTR_NEGATE, relExpr.isNegated());
	    if (relExpr.isFormattingForcedOverridden()) {
	      DOMUtilities.setBooleanAttr(testForNullElement, ATTR_FF_OVERRIDDEN, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }
	    if (relExpr.getFormattingForcedOverrideValue()) {
	      DOMUtilities.setBooleanAttr(testForNullElement, ATTR_FF_OVERRIDE_VALUE, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }

	    Element whatToCompareElement = DOMUtilities.newSubelement(testForNullElement,
													ELEMENT_WHAT_TO_COMPARE);

	    ExpressionInterface whatToCompareExp = relExpr.getWhatToCompare();

	    this.writeElementForObject(whatToCompareExp, whatToCompareElement, modelResources);
	  }

  /**
   * Writes an in-list condition; the compared expression goes under WhatToCompare and every list
   * member directly under ComparisonList.
   */
  private void write(SimpleConditionalExpression_In relExpr,
	      Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	    Element inElement = DOMUtilities.newSubelement(parentElement, ELEMENT_IN);

	    DOMUtilities.setBooleanAttr(inElement, ATTR_NEGATE, relExpr.isNegated());
	    if (relExpr.isFormattingForcedOverridden()) {
	      DOMUtilities.setBooleanAttr(inElement, ATTR_FF_OVERRIDDEN, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }
	    if (relExpr.getFormattingForcedOverrideValue()) {
	      DOMUtilities.setBooleanAttr(inElement, ATTR_FF_OVERRIDE_VALUE, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }

	    Element whatToCompareElement = DOMUtilities.newSubelement(inElement, ELEMENT_WHAT_TO_COMPARE);

	    ExpressionInterface whatToCompareExp = relExpr.getWhatToCompare();
	    this.writeElementForObject(whatToCompareExp, whatToCompareElement, modelResources);

	    Element comparisonListElement = DOMUtilities.newSubelement(inElement, ELEMENT_COMPARISON_LIST);

	    // A null list writes an empty ComparisonList element, which readIn turns into an empty
	    // list.
	    List compareList = relExpr.getComparisonList();
	    if (compareList != null) {
	    	// Members are written from a copy, so the loop walks its own list rather than the
	    	// expression's list object.
	    	ArrayList listCopy = new ArrayList(compareList);
	    	for (Iterator i = listCopy.iterator(); i.hasNext();) {
	    		ExpressionInterface n = (ExpressionInterface)i.next();
	    		// All members share one ComparisonList parent, which is why readIn keeps every
	    		// child of it rather than just the first.
	    		this.writeElementForObject(n, comparisonListElement, modelResources);
	    	}
	    }
	  }


  /**
   * Writes a two-operand logical combination, always under the CompoundCond tag.
   */
  private void write(CompoundConditionalExpression compoundExpr,
	      Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	    Element compoundConditionalElement = DOMUtilities.newSubelement(parentElement, ELEMENT_COMPOUND_CONDITIONAL);

	    DOMUtilities.setBooleanAttr(compoundConditionalElement, ATTR_NEGATE, compoundExpr.isNegated());

	    Element leftExprElt = DOMUtilities.newSubelement(compoundConditionalElement, ELEMENT_LEFT_EXPR);
	    Element rightExprElt = DOMUtilities.newSubelement(compoundConditionalElement, ELEMENT_RIGHT_EXPR);
	    ExpressionInterface leftExp = compoundExpr.getLeftExpression();
	    ExpressionInterface rightExp = compoundExpr.getRightExpression();

	    this.writeElementForObject(leftExp, leftExprElt, modelResources);
	    this.writeElementForObject(rightExp, rightExprElt, modelResources);

	    // A null relation type leaves op out, which readCompoundConditional reads back as null.
	    ConditionalRelationType relationType = compoundExpr.getRelationType();
	    if (relationType != null) {
	      DOMUtilities.setAttr(compoundConditionalElement, ATTR_OPERATOR,
	    									relationType.getPersistentForm());
	    }
	  }

  /**
   * Writes a string expression with its text, type and the resources it references under a
   * Resources child.
   */
  private void write(StringExpression strExpr,
	      Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	    Element strElt = DOMUtilities.newSubelement(parentElement, ELEMENT_STRINGEXPR);

	    String visText = strExpr.getText();
	    // Both visTxt and valTxt are filled from getText, so the two attributes always carry the
	    // same value when written here.
	    String valueText = strExpr.getText();
	    int type = strExpr.getExpressionType();
	    DOMUtilities.setAttr(strElt, ATTR_VISUAL_TEXT, visText);
	    DOMUtilities.setAttr(strElt, ATTR_VALUE_TEXT, valueText);
			DOMUtilities.setIntAttr(strElt, ATTR_EXPR_TYPE, type);

			// Asks the expression for its BusinessModelResource resources, passing 0 as the second
			// argument; what 0 selects is defined by StringExpression.
			List resources =
				 strExpr.getResources(businessModelResourceClass == null ?
					 (businessModelResourceClass = loadClass("com.ralnoro.iquery" +
							 ".metadata.business.BusinessModelResource")) : businessModelResourceClass,
						 0);

		// The Resources element is always created, so an expression with no resources reads back
		// with an empty list.
		Element resourcesElement = DOMUtilities.newSubelement(strElt, ELEMENT_RESOURCES);
		for (Iterator it = resources.iterator(); it.hasNext(); ) {
			Object resource = it.next();
			this.writeElementForObject(resource, resourcesElement, modelResources);
		}
	  }

  /**
   * Writes a resource-aware string as one child per identifier, in identifier order, so
   * readResourceAwareStringExpression can rebuild the same sequence.
   */
  private void write(ResourceAwareStringExpression strExpr,
	      Element parentElement, BusinessModelResourceList modelResources) throws MetadataException {
	    Element strElt = DOMUtilities.newSubelement(parentElement, ELEMENT_RESOURCE_AWARE_STRINGEXPR);
		DOMUtilities.setIntAttr(strElt, ATTR_EXPR_TYPE, strExpr.getExpressionType());
		// The scope is stored by its integer type and restored by ResourceScope.getScope when
		// reading.
		DOMUtilities.setIntAttr(strElt, ATTR_RESOURCE_SCOPE, strExpr.getResourceScope().getType());

		// Resource identifiers become Use elements through writeUse, and the three text kinds
		// become String, Escape or OlapMember elements; an identifier of none of these kinds
		// writes nothing.
		for (Iterator it = strExpr.getExpressionIdentifiers().iterator(); it.hasNext(); ) {
			ExpressionIdentifier identifier = (ExpressionIdentifier)it.next();
			// A resource identifier with a null resource is skipped, so it disappears from the
			// sequence after a round trip.
			if (identifier.isResource()) {
				BusinessModelResource resource = identifier.getBusinessModelResource();
				if (resource != null) {
					resource.writeUse(strElt, modelResources);
				}
			}
			else if (identifier.isString()) {
				// The value is set with setAttribute directly; all three text kinds store
				// getStringValue in their own attribute.
				Element stringElt = DOMUtilities.newSubelement(strElt, STRING_ELEMENT);
				stringElt.setAttribute(ATTR_STRING_VALUE, identifier.getStringValue());
			}
			else if (identifier.isEscape()) {
				Element escapeElt = DOMUtilities.newSubelement(strElt, ESCAPE_ELEMENT);
				escapeElt.setAttribute(ATTR_ESCAPE_VALUE, identifier.getStringValue());
			}
			else if (identifier.isOlapMember()) {
				Element olapMemberElt = DOMUtilities.newSubelement(strElt, OLAP_MEMBER_ELEMENT);
				olapMemberElt.setAttribute(ATTR_OLAP_MEMBER_VALUE, identifier.getStringValue());
			}
		}
  }

  /**
   * Writes a literal as a Const element with its type and value text, matching readConstant.
   */
  private void write(ConstantExpression constExpr,
	      Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	    Element constElt = DOMUtilities.newSubelement(parentElement, ELEMENT_CONSTANT);

	    String valueText = constExpr.getValue();
	    int type = constExpr.getExpressionType();
	    DOMUtilities.setIntAttr(constElt, ATTR_EXPR_TYPE, type);
	    DOMUtilities.setAttr(constElt, ATTR_VALUE_TEXT, valueText);
	  }

  /**
   * Writes a function call as an FtnCall element whose op attribute is the function ID and whose
   * FunctionArgs child holds the arguments.
   */
  private void write(FunctionCall expr,Element parentElement, BusinessModelResourceList modelResources) throws MetadataException {
	  Element functionCallElement = DOMUtilities.newSubelement(parentElement,ELEMENT_FUNCTION_CALL);

	  Function function = expr.getFunction();
	  // Without a function the op attribute is left out and reading gives back a null function.
	  if (function != null) {
		  DOMUtilities.setAttr(functionCallElement, ATTR_OPERATOR, function.getID());
	  }
	  Element argsElement = DOMUtilities.newSubelement(functionCallElement, ELEMENT_FUNCTION_ARGS);
	  // Arguments are written in list order into the shared FunctionArgs element, which
	  // readFunctionCall reads back in the same order.
	  for (Iterator it = expr.getArguments().iterator(); it.hasNext(); ) {
		  ExpressionInterface nextArg = (ExpressionInterface)it.next();
		  this.writeElementForObject(nextArg, argsElement, modelResources);
	  }
  }

  /**
   * Writes an OLAP data based filter; the operator and neg go on the element, the filtered
   * expression under WhatToFilter, and operands in LeftExprList and RightExprList.
   */
  private void write(DataBasedFilterExpression filterExpr,
      Element parentElement, BusinessModelResourceList  modelResources)throws MetadataException {
    Element filterElement = DOMUtilities.newSubelement(parentElement, ELEMENT_DATABASED_FILTER_EXP);

    ComparisonOperator operator = filterExpr.getComparisonOperator();
    if (operator != null) {
      DOMUtilities.setAttr(filterElement, ATTR_OPERATOR, operator.getPersistentForm());
    }
    DOMUtilities.setBooleanAttr(filterElement, ATTR_NEGATE, filterExpr.isNegated());

    // WhatToFilter is always created, even when empty, so the reader always finds it.
    Element whatToFilterElement = DOMUtilities.newSubelement(filterElement, ELEMENT_WHAT_TO_FILTER);
    ExpressionInterface mainExp = filterExpr.getWhatToFilter();

    if (mainExp != null) {
      this.writeElementForObject(mainExp, whatToFilterElement, modelResources);
    }

    // The operand lists are written only when non-empty; readDataBasedFilter skips the setters in
    // that case, so empty lists survive a round trip as the expression's defaults.
    List leftExpr = filterExpr.getLeftExpression();
    if (leftExpr.size() > 0) {
      Element leftExprList = DOMUtilities.newSubelement(filterElement, ELEMENT_LEFT_EXPR_LIST);
      ExpressionInterface nextExp;
      for (Iterator i = leftExpr.iterator(); i.hasNext();) {
        nextExp = (ExpressionInterface) i.next();
        this.writeElementForObject(nextExp, leftExprList, modelResources);
      }
    }
    List rightExpr = filterExpr.getRightExpression();
    if (rightExpr.size() > 0) {
      Element rightExprList = DOMUtilities.newSubelement(filterElement, ELEMENT_RIGHT_EXPR_LIST);
      ExpressionInterface nextExp;
      for (Iterator i = rightExpr.iterator(); i.hasNext();) {
        nextExp = (ExpressionInterface) i.next();
        this.writeElementForObject(nextExp, rightExprList, modelResources);
      }
    }
  }

  /**
   * Writes an OLAP member filter; the compared expression goes under WhatToCompare and the member
   * names under MemberNamesList.
   */
  private void write(MemberFilterExpression filterExpr,
	      Element parentElement, BusinessModelResourceList  modelResources)throws MetadataException {
	    Element filterElement = DOMUtilities.newSubelement(parentElement, ELEMENT_MEMBER_FILTER_EXP);

	    DOMUtilities.setBooleanAttr(filterElement, ATTR_NEGATE, filterExpr.isNegated());

	    Element whatToCompareElement = DOMUtilities.newSubelement(filterElement, ELEMENT_WHAT_TO_COMPARE);
	    ExpressionInterface mainExp = filterExpr.getWhatToCompare();

	    if (mainExp != null) {
	      this.writeElementForObject(mainExp, whatToCompareElement, modelResources);
	    }

	    // An empty member name list writes no MemberNamesList element at all.
	    List memberNames = filterExpr.getMemberNames();
	    if (memberNames.size() > 0) {
	      Element memberNamesList = DOMUtilities.newSubelement(filterElement,
	      														ELEMENT_MEMBER_NAMES_LIST);
	      for (Iterator i = memberNames.iterator(); i.hasNext();) {
	        // Names are taken as plain objects, so each must still be a registered type or a
	        // resource for writeElementForObject to accept it.
	        Object nextExp = i.next();
	        this.writeElementForObject(nextExp, memberNamesList, modelResources);
	      }
	    }
	  }

  /**
   * Date values write themselves; the tag the expression writes must be one of the three time
   * value tags registered for reading.
   */
  private void write(DateValueExpression expr,
	      Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	 // The resource list is not passed on, so these values cannot raise the model version.
	 expr.write(parentElement);
  }

  private void write(TimeValueExpression expr,
	      Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	 expr.write(parentElement);
  }

  private void write(TimestampValueExpression expr,
	      Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	 expr.write(parentElement);
  }

	/**
	 * Target of the fallback in writeElementForObject for every resource class; the resource
	 * writes its own Use element.
	 */
	private void write(BusinessModelResource resource,
		Element parentElement, BusinessModelResourceList modelResources) throws MetadataException {
		resource.writeUse(parentElement, modelResources);
	}

  /**
   * Public reader for all element children of expr, used by the read methods to turn a wrapper
   * element into a list of objects.
   */
  public List getKidObjects(Element expr, Map resourcesMap) throws MetadataException {
    List elements = DOMUtilities.getSubelements(expr);
    return this.getKidObjects(elements, resourcesMap);
  }

  /**
   * Reads each element in order through readObjectForElement and collects the results, so list
   * positions match document order.
   */
  private List getKidObjects(List expresssionElements, Map resourcesMap) throws MetadataException {

    List kidObjects = new ArrayList();
    for (Iterator i = expresssionElements.iterator(); i.hasNext();) {
      Element nextExpElement = (Element) i.next();
      // Each child's result is added as returned, so one child gives one entry.
      kidObjects.add(this.readObjectForElement(nextExpElement, resourcesMap));
    }

    return kidObjects;
  }

  public static void main(String[] args) throws Exception {
}

  /**
   * Reads an n-ary logical combination: a relation type on op and all children of the expression
   * list element as operands.
   */
  private MultipleConditionalExpression readMultipleConditional(Element expr, Map resourcesMap) throws MetadataException {
	    MultipleConditionalExpression result = new MultipleConditionalExpression();
	    result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));

	    String operatorStr = DOMUtilities.getAttr(expr, ATTR_OPERATOR);
	    ConditionalRelationType relationType = null;
	    if (operatorStr != null) {
	      relationType = ConditionalRelationType.fromPersistentForm(operatorStr);
	    }
	    result.setRelationType(relationType);

	    // The list element name is the one used by the writer below, so reading and writing stay
	    // paired.
	    Element multipleExprElement = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_EXPRESSIONS_LIST);
	    List kids = this.getKidObjects(multipleExprElement, resourcesMap);

	    result.setExpressionList(kids);
	    return result;
	  }

  /**
   * Writes an n-ary logical combination, with every operand written in order under one expression
   * list element.
   */
  private void write(MultipleConditionalExpression expr,
		  Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	    Element multipleConditionalElement = DOMUtilities.newSubelement(parentElement, ELEMENT_MULTIPLE_CONDITIONAL);

	    DOMUtilities.setBooleanAttr(multipleConditionalElement, ATTR_NEGATE, expr.isNegated());

	    ConditionalRelationType relationType = expr.getRelationType();
	    if (relationType != null) {
	      DOMUtilities.setAttr(multipleConditionalElement, ATTR_OPERATOR,
	    									relationType.getPersistentForm());
	    }

	    // The list element is always created, so an expression with no operands reads back with an
	    // empty list.
	    Element  expressionList= DOMUtilities.newSubelement(multipleConditionalElement, ELEMENT_EXPRESSIONS_LIST);
	    List nextKids = expr.getExpressionList();
	    for (Iterator it = nextKids.iterator(); it.hasNext(); ) {
	    	ExpressionInterface nextExpr = (ExpressionInterface)it.next();

	    	this.writeElementForObject(nextExpr, expressionList, modelResources);
	    }
	}

  /**
   * Reads a like condition; LeftExpr holds the compared expression and RightExpr holds the
   * pattern.
   */
  private SimpleConditionalExpression_Like readLikeExpr(Element expr, Map resourcesMap) throws MetadataException {
	 SimpleConditionalExpression_Like result = new SimpleConditionalExpression_Like();
	  result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));
	  result.setFormattingForcedOverridden(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDDEN, false));
	  result.setFormattingForcedOverrideValue(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDE_VALUE, false));

	  Element leftExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_LEFT_EXPR);
	  Element rightExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_RIGHT_EXPR);
	  List kids = null;

	  // Only the first child of each wrapper is used, the same as for the other single-valued
	  // operands.
	  kids = this.getKidObjects(leftExprElt, resourcesMap);
	  if (kids.size() > 0) {
	    result.setWhatToCompare((ExpressionInterface)kids.get(0));
	  }
	  kids = this.getKidObjects(rightExprElt, resourcesMap);
	  if (kids.size() > 0) {
	    result.setPatternExpression((ExpressionInterface)kids.get(0));
	  }

	  return result;
  }

  /**
   * Writes a like condition with the compared expression under LeftExpr and the pattern under
   * RightExpr, matching readLikeExpr.
   */
  private void write(SimpleConditionalExpression_Like expr,
		  Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	    Element likeExprElement = DOMUtilities.newSubelement(parentElement, ELEMENT_LIKE_EXPR);

	    DOMUtilities.setBooleanAttr(likeExprElement, ATTR_NEGATE, expr.isNegated());
	    if (expr.isFormattingForcedOverridden()) {
	      DOMUtilities.setBooleanAttr(likeExprElement, ATTR_FF_OVERRIDDEN, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }
	    if (expr.getFormattingForcedOverrideValue()) {
	      DOMUtilities.setBooleanAttr(likeExprElement, ATTR_FF_OVERRIDE_VALUE, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }

	    Element leftExprElt = DOMUtilities.newSubelement(likeExprElement, ELEMENT_LEFT_EXPR);
	    Element rightExprElt = DOMUtilities.newSubelement(likeExprElement, ELEMENT_RIGHT_EXPR);
	    // The wrappers take the compared expression and the pattern, not left and right getters,
	    // so the tag names here do not match the accessor names.
	    ExpressionInterface leftExp = expr.getWhatToCompare();
	    ExpressionInterface rightExp = expr.getPatternExpression();

	    this.writeElementForObject(leftExp, leftExprElt, modelResources);
	    this.writeElementForObject(rightExp, rightExprElt, modelResources);

	}

  /**
   * Reads a contains condition; LeftExpr holds the compared expression and RightExpr holds the
   * contained value.
   */
  private SimpleConditionalExpression_Contains readContainsExpr(Element expr, Map resourcesMap) throws MetadataException {
	 // This expression type is built with the model passed to its constructor.
	 SimpleConditionalExpression_Contains result = new SimpleConditionalExpression_Contains(businessModel);
	  result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));
	  result.setFormattingForcedOverridden(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDDEN, false));
	  result.setFormattingForcedOverrideValue(DOMUtilities.getBooleanAttr(expr, ATTR_FF_OVERRIDE_VALUE, false));

	  Element leftExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_LEFT_EXPR);
	  Element rightExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_RIGHT_EXPR);
	  List kids = null;

	  kids = this.getKidObjects(leftExprElt, resourcesMap);
	  if (kids.size() > 0) {
	    result.setWhatToCompare((ExpressionInterface)kids.get(0));
	  }
	  kids = this.getKidObjects(rightExprElt, resourcesMap);
	  if (kids.size() > 0) {
	    result.setWhatToContain((ExpressionInterface)kids.get(0));
	  }

	  return result;
  }

  /**
   * Writes a contains condition with the compared expression under LeftExpr and the contained
   * value under RightExpr, matching readContainsExpr.
   */
  private void write(SimpleConditionalExpression_Contains expr,
		  Element parentElement, BusinessModelResourceList  modelResources) throws MetadataException {
	    Element containsExprElement = DOMUtilities.newSubelement(parentElement, ELEMENT_CONTAINS_EXPR);

	    DOMUtilities.setBooleanAttr(containsExprElement, ATTR_NEGATE, expr.isNegated());
	    if (expr.isFormattingForcedOverridden()) {
	      DOMUtilities.setBooleanAttr(containsExprElement, ATTR_FF_OVERRIDDEN, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }
	    if (expr.getFormattingForcedOverrideValue()) {
	      DOMUtilities.setBooleanAttr(containsExprElement, ATTR_FF_OVERRIDE_VALUE, true);
	      modelResources.adjustModelVersion(ModelVersion.VERSION_913);
	    }

	    Element leftExprElt = DOMUtilities.newSubelement(containsExprElement, ELEMENT_LEFT_EXPR);
	    Element rightExprElt = DOMUtilities.newSubelement(containsExprElement, ELEMENT_RIGHT_EXPR);
	    ExpressionInterface leftExp = expr.getWhatToCompare();
	    ExpressionInterface rightExp = expr.getWhatToContain();

	    this.writeElementForObject(leftExp, leftExprElt, modelResources);
	    this.writeElementForObject(rightExp, rightExprElt, modelResources);

	}

  /**
   * Reads an OLAP between filter: one filtered expression, and lower bound, compared and upper
   * bound lists from LeftExprList, WhatToCompare and RightExprList.
   */
  private DataBasedFilterExpression_Between readOLAPBetweenExpr(Element expr, Map resourcesMap) throws MetadataException {

	  DataBasedFilterExpression_Between result = new DataBasedFilterExpression_Between();
	  result.setIsNegated(DOMUtilities.getBooleanAttr(expr, ATTR_NEGATE, false));

	  Element whatToFilterElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_WHAT_TO_FILTER);

	  Element leftExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_LEFT_EXPR_LIST);
	  Element whatToCompareElement = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_WHAT_TO_COMPARE);
	  Element rightExprElt = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_RIGHT_EXPR_LIST);

	  List kids = null;

	  kids = this.getKidObjects(whatToFilterElt, resourcesMap);
	  if (kids.size() > 0) {
	    result.setWhatToFilter((ExpressionInterface)kids.get(0));
	  }

	  // The lower bound comes from LeftExprList and the upper bound from RightExprList, so the two
	  // list tags carry the bounds.
	  kids = this.getKidObjects(leftExprElt, resourcesMap);
	  if (kids.size() > 0) {
	    result.setLowerBound(kids);
	  }

	  // WhatToCompare holds a list here, unlike the relational conditions where it holds a single
	  // expression.
	  kids = this.getKidObjects(whatToCompareElement, resourcesMap);
	  if (kids.size() > 0) {
	    result.setWhatToCompare(kids);
	  }

	  kids = this.getKidObjects(rightExprElt, resourcesMap);
	  if (kids.size() > 0) {
	    result.setUpperBound(kids);
	  }

	  return result;
  }

  /**
   * Writes an OLAP between filter, creating each list element only when its list has members.
   */
  private void write(DataBasedFilterExpression_Between expr,
	      Element parentElement, BusinessModelResourceList modelResources)throws MetadataException {
	    Element betweenElement = DOMUtilities.newSubelement(parentElement, ELEMENT_DATABASED_BETWEEN_EXP);

	    DOMUtilities.setBooleanAttr(betweenElement, ATTR_NEGATE, expr.isNegated());

	    Element whatToFilterElement = DOMUtilities.newSubelement(betweenElement, ELEMENT_WHAT_TO_FILTER);
	    ExpressionInterface whatToFilterExp = expr.getWhatToFilter();

	    if (whatToFilterExp != null) {
	      this.writeElementForObject(whatToFilterExp, whatToFilterElement, modelResources);
	    }

	    List lowerBound = expr.getLowerBound();
	    if (lowerBound.size() > 0) {
	      Element leftExprList = DOMUtilities.newSubelement(betweenElement, ELEMENT_LEFT_EXPR_LIST);
	      ExpressionInterface nextExp;
	      for (Iterator i = lowerBound.iterator(); i.hasNext();) {
	        nextExp = (ExpressionInterface) i.next();
	        this.writeElementForObject(nextExp, leftExprList, modelResources);
	      }
	    }

	    // Only this list is checked for null; the bound lists are assumed to be present.
	    List whatToCompare = expr.getWhatToCompare();
	    if (whatToCompare != null && whatToCompare.size() > 0) {
	      Element whatToCompareList = DOMUtilities.newSubelement(betweenElement, ELEMENT_WHAT_TO_COMPARE);
	      ExpressionInterface nextExp;
	      for (Iterator i = whatToCompare.iterator(); i.hasNext();) {
	        nextExp = (ExpressionInterface) i.next();
	        this.writeElementForObject(nextExp, whatToCompareList, modelResources);
	      }
	    }
	    List upperBound = expr.getUpperBound();
	    if (upperBound.size() > 0) {
	      Element rightExprList = DOMUtilities.newSubelement(betweenElement, ELEMENT_RIGHT_EXPR_LIST);
	      ExpressionInterface nextExp;
	      for (Iterator i = upperBound.iterator(); i.hasNext();) {
	        nextExp = (ExpressionInterface) i.next();
	        this.writeElementForObject(nextExp, rightExprList, modelResources);
	      }
	    }
	  }

  /**
   * Persistent names for denominator types, where the array index is the type number; entries must
   * stay in this order, since for example type 2 is stored as rowTotal and read back as 2.
   */
  static final private String[] DENOMINATOR_TYPE_LITERALS = {
		  "categoryDataItem",
		  "grandTotal",
		  "rowTotal",
		  "columnTotal",
  };

  /**
   * Attribute on the Denominator element holding either a name from the array or a plain integer.
   */
  static final private String  ATTR_DENOMINATOR_TYPE = "denominatorType";

  /**
   * Writes a fraction of total as a FractionOfTotalExpression element with an optional Numerator
   * and an always present Denominator carrying the type.
   */
  private void write(FractionOfTotalExpression expr,
		  Element parentElement, BusinessModelResourceList modelResources)throws MetadataException {
	  // Every fraction of total written passes ModelVersion.VERSION_913_2 to adjustModelVersion
	  // before anything else.
	  modelResources.adjustModelVersion(ModelVersion.VERSION_913_2);

	  Element fractionOfTotalElement = DOMUtilities.newSubelement(parentElement, ELEMENT_FRACTION_OF_TOTAL_EXPRESSION);

	  DataItem numerator = expr.getNumerator();
	  DataItem denominator = expr.getDenominator();

	  // A null numerator writes no Numerator element, which the reader treats as no numerator.
	  if (null != numerator) {
		  this.writeElementForObject(numerator, DOMUtilities.newSubelement(fractionOfTotalElement, ELEMENT_NUMERATOR), modelResources);
	  }

	  // Denominator is always created because it carries the type attribute even when there is no
	  // denominator data item.
	  Element denominatorElement = DOMUtilities.newSubelement(fractionOfTotalElement, ELEMENT_DENOMINATOR);
	  // The stored form depends on range: 0 is omitted, 1 to 3 become names, and any other value,
	  // such as 7 or -1, is stored as its decimal text.
	  int denominatorType = expr.getDenominatorType();

	  // type 0 (category data item) is the default and is not written
	  if (0 != denominatorType) {

		  // The lower bound test keeps negative values out of array indexing; they take the
		  // integer branch instead.
		  if (0 <= denominatorType &&
				denominatorType < DENOMINATOR_TYPE_LITERALS.length     ) {
			  DOMUtilities.setAttr(denominatorElement,
					  ATTR_DENOMINATOR_TYPE,
					  DENOMINATOR_TYPE_LITERALS[denominatorType]);
		  } else {
			  // Writes the number itself, so readFractionOfTotalExpression's fallback to
			  // Integer.parseInt gives back the same value, for example 7.
			  DOMUtilities.setIntAttr(denominatorElement,
					  ATTR_DENOMINATOR_TYPE,
					  denominatorType);
		  }
	  }

	  // The denominator data item goes inside the same Denominator element that holds the type
	  // attribute.
	  if (null != denominator) {
		  this.writeElementForObject(denominator, denominatorElement, modelResources);
	  }

  }

  /**
   * Reads a fraction of total back; both children are optional, and a missing Denominator leaves
   * the type and denominator as the expression's defaults.
   */
  private FractionOfTotalExpression readFractionOfTotalExpression(Element expr, Map resourcesMap) throws MetadataException{

	  FractionOfTotalExpression result = new FractionOfTotalExpression();
	  Element numeratorELement = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_NUMERATOR);
	  Element denominatorElement = DOMUtilities.getFirstSubelementNamed(expr, ELEMENT_DENOMINATOR);

	  List kids = null;

	  // The first child of Numerator must be a DataItem; the cast fails for anything else.
	  if (null != numeratorELement) {
		  kids = this.getKidObjects(numeratorELement, resourcesMap);
		  if (kids.size() > 0) {
			  result._setNumerator((DataItem)kids.get(0));
		  }
	  }

	  if (null != denominatorElement) {
		  // The type attribute is resolved by name first and by number second, the reverse of the
		  // order the writer chooses them.
		  String  denominatorType = DOMUtilities.getAttr(denominatorElement, ATTR_DENOMINATOR_TYPE);

		  if (null != denominatorType) {
			  boolean done = false;
			  // A linear search over the names; for rowTotal the loop stops at index 2 and sets
			  // type 2.
			  for (int i=0; i < DENOMINATOR_TYPE_LITERALS.length && false == done; i++) {
				  if ( denominatorType.equals(DENOMINATOR_TYPE_LITERALS[i])) {
					  result._setDenominatorType(i);
					  done = true;
				  }
			  }
			  // A value that matches no name is parsed as an integer, so a non-numeric unknown
			  // name throws NumberFormatException.
			  if (false == done) {
				  result._setDenominatorType(Integer.parseInt(denominatorType));
			  }
		  } else {
			  // A missing attribute means type 0, which the writer omits.
			  result._setDenominatorType(0);
		  }

		  // Children of Denominator are its data item; the type is an attribute, so it does not
		  // appear among these children.
		  kids = this.getKidObjects(denominatorElement, resourcesMap);
		  if (kids.size() > 0) {
			  result._setDenominator((DataItem)kids.get(0));
		  }
	  }

	  return result;

  }


  /**
   * Loads a class by name for the cached Class fields; ClassNotFoundException becomes
   * NoClassDefFoundError so that static field initializers and conditional expressions can call it
   * without checked handling.
   */
  static  Class loadClass(String clazzName) {
		try {
			return Class.forName(clazzName);
		} catch (ClassNotFoundException err) {
			// An Error is not caught by the static block's catch of Exception, so a missing class
			// ends class initialization with this error itself.
			throw new java.lang.NoClassDefFoundError(err.getMessage());
		}
	}



}
