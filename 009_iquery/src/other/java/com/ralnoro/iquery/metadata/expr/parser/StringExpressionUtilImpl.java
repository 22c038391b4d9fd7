/*
 * Turns expression objects into text in one of two modes: a persistent form that writes resource
 * references as "<<model.id>>", "prompt::<<id>>" or "physical::<<table.column>>", or a readable
 * description built from resource-bundle message templates, with constants rendered through SAS
 * formats. Each public getText or getReadableText call ends in the private five-argument getText,
 * which stores scope, model, description flag and SAS format text in instance fields and
 * dispatches on the runtime type. The type-specific helpers read those fields back, and their
 * recursive calls store them again, so a nested call leaves its own SAS format text behind unless
 * the caller restores it. The readable entry points are synchronized and swap the format time zone
 * only for the duration of one conversion. Values in description mode are tried against an
 * explicit SAS format, then the expression type's default format, then a locale- and
 * time-zone-aware string conversion.
 */
package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.util.transforms.ObjectToStringTransform;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A default implementation of StringExpressionUtil.
 */
public class StringExpressionUtilImpl extends StringExpressionUtil
{
	/**
	 * Settings of the conversion in progress. The private five-argument getText overwrites all
	 * four on every call, recursive calls included, so after a nested call returns the fields hold
	 * that call's arguments.
	 */
	private ResourceScope _scope;
	private BusinessModel _businessModel;
	private boolean		  _isDescription;
	/**
	 * SAS format requested for displayed values. When it is null, only the expression type's
	 * default format and the plain string conversion are tried.
	 */
	private String		  _applySASFormatText = null;

	private static final String PHYSICAL_OBJ = "Physical Object";
	/**
	 * Passed as the first argument of the invalid-in-scope message when a business object is met
	 * in physical scope.
	 */
	private static final String BUSINESS_OBJ = "Business Object";

	/**
	 * Keys into IQMetadataResourceBundle for the texts of errors thrown by this class.
	 */
	private static final String EXPR_INVALID_IN_SCOPE = "StringExpressionUtil.ExprInvalidInScope.txt";
	private static final String UNSUPPORTED_EXPR_TYPE = "StringExpressionUtil.UnsupportedExpressionType.txt";

	/**
	 * Keys of message templates used in description mode. The null-object text is also the result
	 * for any null part, so a missing operand shows as that text and does not cause an exception.
	 */
	private static final String FORMAT_NULL_OBJECT = "StringExpressionUtil.FormatNullObject.txt";
	private static final String FORMAT_QUALIFIED_MEMBER = "StringExpressionUtil.FormatQualifiedMember.txt";
	private static final String FORMAT_QUALIFIED_MEMBER_SEPR = "StringExpressionUtil.FormatQualifiedMemberSeparator.txt";	
	private static final String FORMAT_QUALIFIED_MEMBER_JOIN = "StringExpressionUtil.FormatQualifiedMemberJoin.txt";
	private static final String FORMAT_LIST_OF_VALUES = "StringExpressionUtil.FormatListOfValues.txt";
	private static final String FORMAT_LIST_OF_VALUES_SEPR = "StringExpressionUtil.FormatListOfValuesSeparator.txt";	
	private static final String FORMAT_LIST_OF_VALUES_JOIN = "StringExpressionUtil.FormatListOfValuesJoin.txt";
	
	/**
	 * Each structured expression kind has a plain and a negated template, and its helper picks one
	 * by isNegated(). The group templates take one argument, and the other compound templates take
	 * left, relation and right.
	 */
	private static final String FORMAT_CCE_GROUP         = "StringExpressionUtil.FormatCompoundConditionalExpression_Group.txt";
	private static final String FORMAT_CCE_GROUP_NOT     = "StringExpressionUtil.FormatCompoundConditionalExpression_Group_Negated.txt";
	private static final String FORMAT_CCE               = "StringExpressionUtil.FormatCompoundConditionalExpression.txt";
	private static final String FORMAT_CCE_NOT           = "StringExpressionUtil.FormatCompoundConditionalExpression_Negated.txt";

	private static final String FORMAT_DBFE              = "StringExpressionUtil.FormatDataBasedFilterExpression.txt";
	private static final String FORMAT_DBFE_NOT          = "StringExpressionUtil.FormatDataBasedFilterExpression_Negated.txt";
	private static final String FORMAT_DBFE_BETWEEN	     = "StringExpressionUtil.FormatDataBasedFilterExpression_BetweenValues.txt";
	private static final String FORMAT_DBFE_BETWEEN_NOT  = "StringExpressionUtil.FormatDataBasedFilterExpression_BetweenValues_Negated.txt";
	
	private static final String FORMAT_MFE               = "StringExpressionUtil.FormatMemberFilterExpresson.txt";
	private static final String FORMAT_MFE_NOT           = "StringExpressionUtil.FormatMemberFilterExpression_Negated.txt";

	private static final String FORMAT_MCE               = "StringExpressionUtil.FormatMultipleConditionalExpression.txt";
	private static final String FORMAT_MCE_NOT           = "StringExpressionUtil.FormatMultipleConditionalExpression_Negated.txt";
	private static final String FORMAT_MCE_LIST_JOIN	 = "StringExpressionUtil.FormatCompoundConditionalExpressionJoin.txt";

	private static final String FORMAT_SCE_BETWEEN	  	 = "StringExpressionUtil.FormatSimpleConditionalExpression_Between.txt";
	private static final String FORMAT_SCE_BETWEEN_NOT	 = "StringExpressionUtil.FormatSimpleConditionalExpression_Between_Negated.txt";
	private static final String FORMAT_SCE_COMPARE	     = "StringExpressionUtil.FormatSimpleConditionalExpression_Compare.txt";
	private static final String FORMAT_SCE_COMPARE_NOT   = "StringExpressionUtil.FormatSimpleConditionalExpression_Compare_Negated.txt";
	private static final String FORMAT_SCE_CONTAINS   	 = "StringExpressionUtil.FormatSimpleConditionalExpression_Contains.txt";
	private static final String FORMAT_SCE_CONTAINS_NOT  = "StringExpressionUtil.FormatSimpleConditionalExpression_Contains_Negated.txt";
	private static final String FORMAT_SCE_IN   		 = "StringExpressionUtil.FormatSimpleConditionalExpression_In.txt";
	private static final String FORMAT_SCE_IN_NOT   	 = "StringExpressionUtil.FormatSimpleConditionalExpression_In_Negated.txt";
	private static final String FORMAT_SCE_LIKE  		 = "StringExpressionUtil.FormatSimpleConditionalExpression_Like.txt";
	private static final String FORMAT_SCE_LIKE_NOT 	 = "StringExpressionUtil.FormatSimpleConditionalExpression_Like_Negated.txt";
	private static final String FORMAT_SCE_ISNULL 		 = "StringExpressionUtil.FormatSimpleConditionalExpression_IsNull.txt";
	private static final String FORMAT_SCE_ISNULL_NOT 	 = "StringExpressionUtil.FormatSimpleConditionalExpression_IsNull_Negated.txt";

	/**
	 * Localized words for AND and OR, used only in description mode. The persistent form uses the
	 * relation's toString().
	 */
	private static final String FORMAT_RELATIONAL_TYPE_AND = "StringExpressionUtil.FormatRelationalType_AND.txt";
	private static final String FORMAT_RELATIONAL_TYPE_OR  = "StringExpressionUtil.FormatRelationalType_OR.txt";

	/**
	 * Localized operator words for description mode. In persistent mode the operator's toString()
	 * is used instead.
	 */
	private static final String FORMAT_COMPARISON_OPERATOR_LT   = "StringExpressionUtil.ComparisonOperator_LessThan.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_LE   = "StringExpressionUtil.ComparisonOperator_LessThanOrEquals.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_GT   = "StringExpressionUtil.ComparisonOperator_GreaterThan.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_GE   = "StringExpressionUtil.ComparisonOperator_GreaterThanOrEquals.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_EQ   = "StringExpressionUtil.ComparisonOperator_Equals.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_NEQ  = "StringExpressionUtil.ComparisonOperator_NotEquals.txt";

	/**
	 * Constructor.
	 */
	public StringExpressionUtilImpl()
	{
	}

	/**
	 * Factory method for ExpressionInterface instances.
	 * @param businessModel the BusinessModel to be used to identify resources.
	 * @param inMemExpr The in-memory version of the expression.
	 * @param plusSign Indicates whether the original expression started with a '+'.
	 * @param scope The resource identification scope of the new expression.
	 */
	public ExpressionInterface newExpression(BusinessModel businessModel, String inMemExpr, int plusSign, ResourceScope scope)
		throws MetadataException
	{
		// Construction is left to ResourceAwareStringExpression with all four arguments, and any
		// MetadataException it throws reaches the caller unchanged.
		return new ResourceAwareStringExpression( businessModel, inMemExpr, plusSign, scope );
	}
		
	/**
	 * Factory method for ExpressionInterface instances using the business scope.
	 * @param businessModel the BusinessModel to be used to identify resources.
	 * @param inMemExpr The in-memory version of the expression.
	 * @param plusSign Indicates whether the original expression started with a '+'.
	 */
	public ExpressionInterface newExpression(BusinessModel businessModel, String inMemExpr, int plusSign)
		throws MetadataException
	{
		return newExpression(businessModel, inMemExpr, plusSign, ResourceScope.BUSINESS_SCOPE);
	}

	/**
	 * Factory method for ExpressionInterface instances using the business scope.
	 * @param businessModel the BusinessModel to be used to identify resources.
	 * @param inMemExpr The in-memory version of the expression.
	 */
	public ExpressionInterface newExpression(BusinessModel businessModel, String inMemExpr)
		throws MetadataException
	{
		// Supplies the fixed plusSign value 2 together with business scope.
		return newExpression(businessModel, inMemExpr, 2, ResourceScope.BUSINESS_SCOPE);
	}

	/**
	 * Converts an ExpressionInterface to a persistent-form string using the
	 * business and physical resource scope.
	 */
	public String getText( ExpressionInterface expr ) throws MetadataException
	{
		// Persistent form with no model. With a null model, shouldQualifyPhysicalItem prefixes
		// physical items whenever the scope reports business-and-physical, because there is no
		// model in which to look for a clashing business ID.
		return getText( expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null );
	}
	
	/**
	 * Converts an ExpressionInterface to a persistent-form string using the specified
	 * resource scope and BusinessModel.
	 */
	public String getText( ExpressionInterface expr, ResourceScope scope, BusinessModel model )
		throws MetadataException
	{
		// Passes false for the description flag and null for the SAS format, which selects the
		// persistent form: conditions, operators and relation types come out through their
		// toString(), and constants are written as literals.
		return getText(expr, scope, model, false, null);
	}

	/**
	 * Converts an ExpressionInterface to a readable text string using the
	 * current format time zone.
	 */
	public synchronized String getReadableText( ExpressionInterface expr ) throws MetadataException
	{
		// No explicit SAS format is given, so each constant is shown in the default format for its
		// expression type, or through the locale-aware string conversion.
		return getReadableText(expr, null, getFormatTimeZone());
	}

	/**
	 * Converts an ExpressionInterface instance to a display-friendly string
	 * using the specified TimeZone.
	 */
	public synchronized String getReadableText(ExpressionInterface expr, TimeZone tz) throws MetadataException
	{
		return getReadableText(expr, null, tz);
	}
	
	/**
	 * Converts an ExpressionInterface instance to a display-friendly string
	 * using a specified SAS format.
	 */
	public synchronized String getReadableText(ExpressionInterface expr, String sasFormatText) throws MetadataException
	{
	    // Keeps the current format time zone and applies only the given SAS format to constants.
	    return getReadableText(expr, sasFormatText, getFormatTimeZone());		
	}
	
	/**
	 * Converts an ExpressionInterface instance to a display-friendly string
	 * using the specified SAS format and TimeZone.
	 */
	public synchronized String getReadableText(ExpressionInterface expr, 
	                                String sasFormatText, TimeZone tz) throws MetadataException
	{
	    // The util's own zone is saved here so that the finally block can put it back even when
	    // the conversion throws.
	    TimeZone origTimeZone = getFormatTimeZone();
	    try
	    {
	        // Compared by reference, so the zone is swapped only when a different TimeZone object
	        // is passed. An equal zone in a separate object still causes a swap and a later
	        // restore.
	        if (origTimeZone != tz)
	            setFormatTimeZone(tz);
	    	// Description mode with a null model and business-and-physical scope. All nested
	    	// helpers read the zone through getFormatTimeZone(), so they see tz for the whole
	    	// call.
	    	return getText( expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null, true, sasFormatText );
	    }
	    finally
	    {
	        // Restores the original zone, so after return the util formats in the same zone as
	        // before the call.
	        if (origTimeZone != tz)
	            setFormatTimeZone(origTimeZone);
	    }
	
	}

	/**
	 * Converts a ResourceAwareStringExpression to a string by substituting
	 * "description" strings for its contained resource identifiers.
	 * @param rase The ResourceAwareStringExpression instance to convert to text.
	 * @param replacementValues A Map instance containing replacement values
	 * for resource identifiers. The keys of the Map identify the referenced
	 * resource. The values of the map define the text that will be used as substitutes.
	 * If this parameter is null no substitution is done.
	 */
	public String getText( ResourceAwareStringExpression rase, Map replacementValues )
		throws MetadataException
	{
		// A null expression gives a null result and not an empty string.
		if(rase == null)
			return (String)null;

		StringBuffer buff = new StringBuffer();

		// Handles string, resource, OLAP member and escape identifiers.
		String sz;
		// Concatenates the text of each identifier in order. When this method is called directly,
		// the instance fields keep whatever values the last conversion left, and the map-less
		// resource path reads them.
		Iterator iter = rase.getExpressionIdentifiers().iterator();
		while ( iter.hasNext() )
		{
			// Reset on each pass so that text from the previous identifier never carries over.
			sz = null;
			ExpressionIdentifier exIdent = (ExpressionIdentifier)(iter.next());
			if ( exIdent.isString() )
				sz = getText( (StringIdentifier)exIdent );
			else if ( exIdent.isResource() )
			{
				// With a map, resources are looked up in it. Without one, each resource is
				// expanded to its full persistent or descriptive text through
				// getText(ResourceIdentifier).
				if ( replacementValues != null )
					sz = getText( (ResourceIdentifier)exIdent, replacementValues );
				else
					sz = getText( (ResourceIdentifier)exIdent );
			}
			else if ( exIdent.isOlapMember() )
				sz = getText( (OlapMemberIdentifier)exIdent );
			else if (exIdent.isEscape() )
				sz = getText( (EscapeIdentifier)exIdent);
			buff.append(sz);
		}
		return buff.toString();
	}


	/**
	 * Central dispatcher that every recursive conversion passes through. The first matching
	 * instanceof wins, so the order of the tests decides the output. For example,
	 * MemberFilterExpression is tested ahead of ConditionalExpression, so it is always rendered
	 * through its message template, while other conditional expressions in persistent mode come
	 * out as toString(). Anything that matches no branch uses the locale- and time-zone-aware
	 * string conversion.
	 */
	private String getText(ExpressionInterface expr, ResourceScope scope, BusinessModel model, boolean isDescription, String sasFormatText)
	    throws MetadataException
	{
		if(expr == null)
			return (String)null;

		String txt = null;
		
		// Assigned before dispatch so that the type-specific helpers, which take no settings
		// arguments, can read them. Nested calls assign them again, which is why several callers
		// save and restore _applySASFormatText.
		_scope = scope;
		_businessModel = model;
		_isDescription = isDescription;
		_applySASFormatText = sasFormatText;
		
		// Resource-aware strings are tested before plain StringExpression, so their resource
		// identifiers are expanded rather than returned as stored text.
		if(expr instanceof ResourceAwareStringExpression)
			txt = getText((ResourceAwareStringExpression)expr);
			
		else if(expr instanceof StringExpression)
			txt = ((StringExpression)expr).getText();

		else if(expr instanceof BusinessModelObject)
			txt = getText((BusinessModelObject)expr);
	
		else if(expr instanceof Member)
			txt = getText((Member)expr);
	
		else if(expr instanceof Column)
			txt = getText((Column)expr);
	
		else if(expr instanceof OlapItem)
			txt = getText((OlapItem)expr);
		
		else if(expr instanceof MemberFilterExpression)
			txt = getText((MemberFilterExpression)expr);
	
		else if(expr instanceof FunctionCall)
			txt = getText((FunctionCall)expr);
			
		else if(expr instanceof ConditionalExpression)
			txt = getText((ConditionalExpression)expr);
			
		else if (expr instanceof ConstantExpressionInterface)
			txt = getText((ConstantExpressionInterface)expr);

		else if (expr instanceof AbstractTimeValueExpression)
			txt = getText((AbstractTimeValueExpression)expr);

		else
			txt = _toStringWithLocalAndTimeZone(expr);
	
		return(txt);
	}

	/**
	 * Passes a null map, so every resource identifier is expanded with the current settings and
	 * not substituted.
	 */
	private String getText(ResourceAwareStringExpression rase)
		throws MetadataException
	{
		return getText(rase, (Map)null);
	}

	private String getText(StringIdentifier si)
	{
		return( si.getString() );
	}

	/**
	 * An OLAP member identifier is written as its member string, unchanged.
	 */
	private String getText(OlapMemberIdentifier si)
	{
		return( si.getMemberString() );
	}

	/**
	 * An escape identifier is wrapped back in comment markers, so an escape string "x" becomes
	 * "<!--x-->".
	 */
	private String getText(EscapeIdentifier ei)
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append("<!--");
		buff.append(ei.getEscapeString());
		buff.append("-->");
		return( buff.toString() );
	}	
	
	
	/**
	 * Substitution path. The map is keyed by the identifier's BusinessModelResource. When a
	 * resource has no entry but is a data item whose expression is itself resource-aware, that
	 * expression is converted with the same map. For example, if the map holds A -> "Sales" and
	 * data item B, which has no entry, is defined as the identifier for A followed by the string "
	 * * 2", B becomes "Sales * 2".
	 */
	private String getText(ResourceIdentifier ri, Map replacementValues)
		throws MetadataException
	{
		String szBuff = null;
		Resource res = ri.getResource();

		if(res != null)
		{
			// Lookup the resource in the replacementValues map and use any defined
			// substitution...
			BusinessModelResource bmres = res.getBusinessModelResource();
			// This method is always reached with a non-null map, so the else branch below is
			// reached only when a null map is passed on directly.
			if(replacementValues != null)
			{
				// An unmapped resource leaves szBuff null unless the data item recursion below
				// finds text.
				szBuff = (String)( replacementValues.get(bmres) );

				// Recursion descends through data item definitions until a mapped resource or a
				// non-resource identifier is reached.
				if(szBuff == null && (bmres instanceof DataItem))
				{
					// Expressions that are not resource-aware strings give no substitute, and
					// szBuff stays null.
					ExpressionInterface subExpr = ((DataItem)bmres).getExpression();
					if(subExpr instanceof	ResourceAwareStringExpression)
						szBuff = getText((ResourceAwareStringExpression)subExpr, replacementValues);
				}
			}
			else
				szBuff = ri.getResourceString();
		}
		else
			szBuff = ri.getResourceString();

		return szBuff;
	}

	/**
	 * Expansion path used when there is no map. An identifier whose resource cannot be resolved
	 * keeps its stored resource string.
	 */
	private String getText(ResourceIdentifier ri)
		throws MetadataException
	{
		String szBuff = null;
		Resource res = ri.getResource();

		if(res != null)
		{
			BusinessModelResource brs = res.getBusinessModelResource();

			// Resources that are themselves expressions are converted recursively with the current
			// settings, so a data item is replaced by the text of its own definition.
			if(brs instanceof ExpressionInterface)
				szBuff = getText((ExpressionInterface)brs, _scope, _businessModel, _isDescription,
				                 _applySASFormatText);
	
			else if (brs instanceof BusinessModelObject)
				szBuff = getText((BusinessModelObject)brs);

			else
			{
				// A BusinessModelResource that is neither an expression nor a
				// BusinessModelObject is written using its resource string.
				szBuff = ri.getResourceString();
			}
		}
		else
			szBuff = ri.getResourceString();

		return szBuff;
	}

	/**
	 * A model is identified only by its ID. That ID forms the qualifier in "<<modelID.objectID>>".
	 */
	private String getText(BusinessModel bm)
	{
		StringBuffer buff = new StringBuffer();

		buff.append(bm.getID());
		return buff.toString();
	}

	/**
	 * In physical scope every business object except a DataSourceTable is rejected with a
	 * ResourceIdentificationException, and its position arguments are -1 and -1. Outside physical
	 * scope, prompts get their own syntax and every other object is written as
	 * "<<modelID.intraModelID>>". For example, model "M1" and object "X" give "<<M1.X>>".
	 */
	private String getText( BusinessModelObject bmo )
		throws MetadataException
	{
		// Depending on the scope, a metadata object may or may not be
		// allowed. Some objects depend on aspects of the Business scope
		// and so are never valid in the Physical scope. In this case,
		// just throw an exception.
		if ( ResourceScope.PHYSICAL_SCOPE == _scope &&
		     !(bmo instanceof DataSourceTable)
		   )
		{
			// Message arguments: the object kind first, then the name of the scope that rejected
			// it.
			Object[] faa = new Object[ 2 ];
			faa[0] = BUSINESS_OBJ;
			faa[1] = _scope.toString();
			throw new ResourceIdentificationException(
				IQMetadataResourceBundle.getMessageString( EXPR_INVALID_IN_SCOPE, faa), _scope, -1, -1 );
		}
		
		String retVal = null;
	
		if ( bmo instanceof Prompt )
			retVal = getText( (Prompt)bmo );
		else
		{
			// The model qualifier keeps identical intra-model IDs from different models apart.
			StringBuffer buff = new StringBuffer();
	
			// Qualify the syntax by using the business model's id.
			buff.append( "<<" );
			buff.append( getText(bmo.getBusinessModel()) );
			buff.append( '.');
	
			buff.append( bmo.getIntraModelID() );
			buff.append( ">>" );
	
			retVal = buff.toString();
		}
		return retVal;
	}
	
	/**
	 * Prompts are written in persistent form as "prompt::<<id>>" and in description mode as "&"
	 * followed by the label. A prompt labelled Region therefore reads "&Region".
	 */
	private String getText(Prompt p)
		throws MetadataException	
	{
		StringBuffer buff = new StringBuffer();
		
		// The persistent form uses the ID so that it can be resolved again, while the description
		// uses the label meant for display.
		if ( ! _isDescription )
		{
			buff.append( "prompt::" );
			buff.append( "<<" );
			buff.append(p.getIntraModelID());
			buff.append( ">>" );
		}
		else
		{
			buff.append("&");
			buff.append( p.getLabel() );
		}
		return buff.toString();
	}
	

	/**
	 * Reached from the dispatcher, a member is written as its unique name alone, with no "<<...>>"
	 * wrapping and no "physical::" prefix.
	 */
	private String getText(Member mbr)
		throws MetadataException
	{
		StringBuffer buff = new StringBuffer();

		buff.append( mbr.getMemberUniqueName() );
		return buff.toString();
	}


	/**
	 * A hierarchy is qualified by its dimension label, for example "Geography.Regions".
	 */
	private String getText(Hierarchy h)
		throws MetadataException
	{
		StringBuffer buff = new StringBuffer();

		buff.append( getText(h.getOwningDimension()) );
		buff.append('.');
		buff.append( h.getLabel() );
		return buff.toString();
	}


	/**
	 * A measure is qualified by the first level of its dimension's first hierarchy. Dimension D
	 * with hierarchy H and first level L gives "D.H.L.M" for measure M. If there is no hierarchy,
	 * or the first hierarchy has no levels, the result falls back to "D.M".
	 */
	private String getText(Measure m)
		throws MetadataException
	{
		StringBuffer buff = new StringBuffer();

		Dimension dim = m.getOwningDimension();
		List l_hier = dim.getHierarchies();
		
		if ( l_hier.size() > 0 ) // if there are one or more hierarchies
		{
			Hierarchy hier = (Hierarchy)l_hier.get(0);

			List l_level = hier.getLevels(); // get the levels
			if ( l_level.size() > 0 ) // if this hier has 1 or more levels
				// use the first level in the hier to qualify this measure
				buff.append( getText( (Level)l_level.get(0) ) );
			else // use the dim name to qualify the measure
				buff.append( getText( dim ) );
		}
		else // use the dim name to qualify the measure
			buff.append( getText( dim )  );

		// The separator and label are appended after whichever qualifier was chosen above.
		buff.append( '.' );
		buff.append( m.getLabel() );
		return buff.toString();
	}


	private String getText( Dimension d )
		throws MetadataException
	{
		StringBuffer buff = new StringBuffer();
	
		buff.append( d.getLabel() );
		return buff.toString();
	}


	/**
	 * A qualified level uses its own owning hierarchy. Any other level uses the first hierarchy of
	 * its dimension, which must have at least one hierarchy, or get(0) throws
	 * IndexOutOfBoundsException. Either way the result has the form "Dim.Hier.Level".
	 */
	private String getText( Level l )
		throws MetadataException
	{
		StringBuffer buff = new StringBuffer();
	
		// Only a QualifiedLevel knows its owning hierarchy, so for other levels the hierarchy must
		// be taken from the dimension.
		if ( l instanceof QualifiedLevel ) // if this is a qualified level
			// qualify this qualified level's name with the hier name
			buff.append( getText( ((QualifiedLevel)l).getOwningHierarchy() ) );
		else // this is not a qualified level
			// get the dim this lvl is in and use its first hier to qualify the level
			buff.append( getText( (Hierarchy)(l.getOwningDimension().getHierarchies()).get(0) ) );
		buff.append( '.' );
		buff.append( l.getLabel() );
	
		return buff.toString();
	}


	/**
	 * A column becomes "<<T.C>>", with a "physical::" prefix only in persistent form when
	 * shouldQualifyPhysicalItem agrees. For example, table ID "T1" and column "Amount" give
	 * "T1.Amount". If the model has a business item with the ID "T1.Amount", the
	 * business-and-physical persistent form is "physical::<<T1.Amount>>".
	 */
	private String getText(Column c)
		throws MetadataException
	{
		StringBuffer buff = new StringBuffer();
		StringBuffer buffQualifiedColumn = new StringBuffer();

		// The table part is the intra-model ID for a DataSourceTable and the label for any other
		// table.
		Table owningTable = c.getOwningTable();
		if(owningTable instanceof DataSourceTable)
			// For a DataSourceTable, use its intra-model ID.
			buffQualifiedColumn.append(((DataSourceTable)owningTable).getIntraModelID());

		else
			// If the Table is not a DataSourceTable use only the owningTable's label.
			buffQualifiedColumn.append(owningTable.getLabel());
		
		// The same dotted "table.column" name is both written out and checked against business
		// item IDs.
		buffQualifiedColumn.append( '.' );
		buffQualifiedColumn.append( c.getLabel() );
		
		// Description text never carries the prefix. In persistent form it depends on the scope
		// and on whether the name clashes with a business ID.
		if ( !_isDescription && shouldQualifyPhysicalItem(buffQualifiedColumn.toString()) )
			buff.append( "physical::" );

		buff.append( "<<" );
		buff.append( buffQualifiedColumn );
		buff.append( ">>" );
		return buff.toString();
	}


	/**
	 * Qualified OLAP names are wrapped like columns. Any OlapItem subtype outside the five handled
	 * here causes an exception whose message names its class.
	 */
	private String getText(OlapItem item)
		throws MetadataException
	{
		StringBuffer buffQualifiedItem = new StringBuffer();
		StringBuffer buff = new StringBuffer();

		if(item instanceof Dimension)
			buffQualifiedItem.append( getText( (Dimension)item ) );
		else if(item instanceof Measure)
			buffQualifiedItem.append( getText( (Measure)item ) );
		else if(item instanceof Hierarchy)
			buffQualifiedItem.append( getText( (Hierarchy)item ) );
		else if(item instanceof Level)
			buffQualifiedItem.append( getText( (Level)item ) );
		else if(item instanceof Member)
			buffQualifiedItem.append( getText( (Member)item ) );
		else
		{
			// The unsupported class is the only argument of the message.
			Object[] faa = new Object[1];
			faa[0] = item.getClass();
			throw new ResourceIdentificationException( IQMetadataResourceBundle.getMessageString(UNSUPPORTED_EXPR_TYPE,
													   faa), _scope, -1, -1 );
		}

		// Prefix with "physical::" only for persistent-form text when required.
		if ( !_isDescription && shouldQualifyPhysicalItem(buffQualifiedItem.toString()) )
			buff.append( "physical::" );
			
		// The "physical::" decision uses the unwrapped qualified name, which must match a business
		// item ID exactly to trigger the prefix.
		buff.append( "<<" );
		buff.append( buffQualifiedItem );
		buff.append( ">>" );
		
		return buff.toString();
	}

	/**
	 * Function calls are rendered through the syntax template their signature gives for this
	 * argument list, with each argument converted recursively into the placeholder with its index.
	 * For example, a template "SUM({0})" with one argument that converts to "<<M.X>>" yields
	 * "SUM(<<M.X>>)". Without a signature, the null-object text is used as the template.
	 */
	private String getText(FunctionCall fc)
		throws MetadataException
	{
		// Default template, kept when the call has no function signature.
		String szResult = IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);
		List	argsList = fc.getArguments();
		
		if ( fc != null )
		{
			// The template can depend on the actual arguments, so the list is passed to the
			// signature.
			FunctionSignature funcSig = fc.getFunctionSignature();
			if ( funcSig!= null )
				szResult = funcSig.getSyntaxTemplateFor( argsList );
		}

		// One slot per argument, filled in list order so that slot i matches placeholder {i}.
		String[] tmp =  new String[argsList.size()]; 

		int i = 0;
		Iterator iter = argsList.iterator();
		
		// Arguments are converted with the current settings, which leaves the instance fields
		// unchanged, so no restore is needed afterwards.
		while( iter.hasNext() )
			tmp[i++] = getText( (ExpressionInterface)(iter.next()), _scope, _businessModel, _isDescription, _applySASFormatText );

		// Substitute the argument texts into the syntax template.
		return MessageFormat.format(szResult, tmp);
	}

	/**
	 * Returns true only when the scope is business-and-physical and either no model is known or a
	 * business item has the same ID. In every other scope no prefix is added.
	 */
	private boolean shouldQualifyPhysicalItem( String potentialPhysicalItem )
		throws MetadataException
	{
		boolean shouldQualify = false;
		// Without a combined scope a name cannot be confused with a business item, so the prefix
		// is never needed.
		if ( _scope.isBusinessAndPhysical() )
		{
			// Only qualify the object with "physical::" if the scope is Business+Physical
			// and either there is no model or a business item with the same ID exists.
			if ( _businessModel == null || doesExistBusinessItemWithSameID(potentialPhysicalItem) )
				shouldQualify = true;
		}

		return shouldQualify;
	}

	/**
	 * Must be called only with a non-null model. shouldQualifyPhysicalItem ensures this by
	 * short-circuiting on a null model.
	 */
	private boolean doesExistBusinessItemWithSameID( String id )
		throws MetadataException
	{
		BusinessModelObject bmo = _businessModel.getBusinessItemByID(id);
		boolean retVal = bmo != null;

		return retVal;
	}


	/**
	 * Persistent form is the expression's own toString(). In description mode each known subtype
	 * has a helper that fills a localized template, and an unknown subtype falls back to the
	 * locale-aware string conversion.
	 */
	private String getText(ConditionalExpression ce)
		throws MetadataException
	{
		if (ce == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		// Only description mode uses templates, so a persistent result is unaffected by locale.
		if (!_isDescription)
			return ce.toString();

		String retVal = "";

		if (ce instanceof CompoundConditionalExpression)
			retVal = getText ((CompoundConditionalExpression)ce);

		else if (ce instanceof DataBasedFilterExpression)
			retVal = getText ((DataBasedFilterExpression)ce);

		else if (ce instanceof DataBasedFilterExpression_Between)
			retVal = getText ((DataBasedFilterExpression_Between)ce);

		else if (ce instanceof MemberFilterExpression)
			retVal = getText ((MemberFilterExpression)ce);

		else if (ce instanceof MultipleConditionalExpression)
			retVal = getText ((MultipleConditionalExpression)ce);

		else if (ce instanceof SimpleConditionalExpression_Between)
			retVal = getText ((SimpleConditionalExpression_Between)ce);

		else if (ce instanceof SimpleConditionalExpression_Comparison)
			retVal = getText ((SimpleConditionalExpression_Comparison)ce);

		else if (ce instanceof SimpleConditionalExpression_Contains)
			retVal = getText ((SimpleConditionalExpression_Contains)ce);

		else if (ce instanceof SimpleConditionalExpression_In)
			retVal = getText ((SimpleConditionalExpression_In)ce);

		else if (ce instanceof SimpleConditionalExpression_Like)
			retVal = getText ((SimpleConditionalExpression_Like)ce);

		else if (ce instanceof SimpleConditionalExpression_TestForNull)
			retVal = getText ((SimpleConditionalExpression_TestForNull)ce);

		else
			retVal = _toStringWithLocalAndTimeZone(ce);

		return retVal;
	}
	
	/**
	 * A compound with no relation and exactly one side is a parenthesized single expression and
	 * takes the one-argument group template. Otherwise left, relation and right fill a
	 * three-argument template. When both sides are null the second branch is used, and each side
	 * converts to null.
	 */
	private String getText(CompoundConditionalExpression cce)
		throws MetadataException
	{
		if (cce == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		boolean isNegated = cce.isNegated();
		ExpressionInterface leftExpr = cce.getLeftExpression();
		ConditionalRelationType rel = cce.getRelationType();
		ExpressionInterface rightExpr = cce.getRightExpression();
		
		String retVal;
		String formatText;
		List args = new ArrayList();
		// the following preserves the original sasFormat text so it can be restored 
		// after this method completes
		String originalSASFormatText = _applySASFormatText; 

		// Exactly one non-null side together with a missing relation marks the group case. Two
		// sides without a relation still go to the three-argument form.
		if (rel == null && ((leftExpr == null && rightExpr != null) || (rightExpr == null && leftExpr != null)))
		{
			// we have a single expression wrapped in parentheses, not a compound expression
			formatText = isNegated ? FORMAT_CCE_GROUP_NOT : FORMAT_CCE_GROUP;
			if (leftExpr != null)
				args.add (getText(leftExpr, _scope, _businessModel, _isDescription, _applySASFormatText));
			else
				args.add (getText(rightExpr, _scope, _businessModel, _isDescription, _applySASFormatText));
		}
		else
		{
		
			formatText = isNegated ? FORMAT_CCE_NOT : FORMAT_CCE;

			// When the left side is a data item, its format replaces the inherited one for both
			// sides, so a constant on the right is displayed in the same format as the item it is
			// compared with. A data item whose format is null switches off the inherited format
			// for both sides.
			String applySASFormatText = originalSASFormatText;
			// The data item's format is read before either side is converted, so it also applies
			// to the right side.
			if (leftExpr instanceof DataItem)
			{
				applySASFormatText = ((DataItem)leftExpr).getFormat();
			}
			// left
			args.add (getText(leftExpr, _scope, _businessModel, _isDescription, applySASFormatText));

			// rel
			args.add (getText (rel));
		
			// right
			args.add (getText(rightExpr, _scope, _businessModel, _isDescription, applySASFormatText));
		}
		// The nested calls left the field holding the last format passed, so it is put back before
		// templates are filled and before the caller continues.
		_applySASFormatText = originalSASFormatText;
		// Templates are looked up by key, and the argument strings fill {0}, {1} and {2}.
		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());
		
		return retVal;
	}
	
	/**
	 * Data-based filters fill four placeholders in order: the filtered item, the left member list,
	 * the operator and the right member list.
	 */
	private String getText(DataBasedFilterExpression dbfe)
		throws MetadataException
	{
		if (dbfe == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();

		boolean isNegated = dbfe.isNegated();
		// The negated template is chosen here, so the relation and the operands themselves never
		// carry a "not".
		formatText = isNegated ? FORMAT_DBFE_NOT : FORMAT_DBFE;

		// whatToFilter
		args.add(getText(dbfe.getWhatToFilter(), _scope, _businessModel, _isDescription, _applySASFormatText));
		
		// leftExpression
		args.add(getTextForMemberList(dbfe.getLeftExpression()));

		// comparisonOperator
		args.add(getText(dbfe.getComparisonOperator()));

		// rightExpression
		args.add(getTextForMemberList(dbfe.getRightExpression()));

		// List arguments are already wrapped by the member list templates before they are
		// substituted here.
		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());

		return retVal;
	}

	/**
	 * The between form fills the filtered item, the compared member list, and the lower and upper
	 * bound lists in that order.
	 */
	private String getText(DataBasedFilterExpression_Between dbfeb)
		throws MetadataException
	{
		if (dbfeb == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();

		boolean isNegated = dbfeb.isNegated();
		formatText = isNegated ? FORMAT_DBFE_BETWEEN_NOT : FORMAT_DBFE_BETWEEN;

		// whatToFilter
		args.add(getText(dbfeb.getWhatToFilter(), _scope, _businessModel, _isDescription, _applySASFormatText));

		// whatToCompare
		args.add(getTextForMemberList(dbfeb.getWhatToCompare()));

		// lowerBound
		args.add(getTextForMemberList(dbfeb.getLowerBound()));

		// upperBound
		args.add(getTextForMemberList(dbfeb.getUpperBound()));

		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());
		return retVal;
	}
	
	/**
	 * Member filters take two placeholders: the compared item and its wrapped list of member
	 * names.
	 */
	private String getText(MemberFilterExpression mfe)
		throws MetadataException
	{
		if (mfe == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();

		boolean isNegated = mfe.isNegated();
		formatText = isNegated ? FORMAT_MFE_NOT : FORMAT_MFE;

		// whatToCompare
		args.add(getText(mfe.getWhatToCompare(), _scope, _businessModel, _isDescription, _applySASFormatText));

		// memberNames
		args.add(getTextForMemberList(mfe.getMemberNames()));

		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());
		return retVal;
	}

	/**
	 * The expressions are joined with the relation word as the separator and wrapped in the
	 * multiple-expression template. For example, with a join template "{0}{1} {2}", the items a, b
	 * and c and the separator "AND" fold to "aAND b" and then "aAND bAND c".
	 */
	private String getText(MultipleConditionalExpression mce)
		throws MetadataException
	{
		if (mce == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		boolean isNegated = mce.isNegated();
		formatText = isNegated ? FORMAT_MCE_NOT : FORMAT_MCE;

		// The relation text is passed in the separator position of the list helper, so the join
		// template sees it as {1}.
		retVal = getText(
				mce.getExpressionList(), 
				IQMetadataResourceBundle.getStringResource(formatText), 
				IQMetadataResourceBundle.getStringResource(FORMAT_MCE_LIST_JOIN), 
				getText(mce.getRelationType()));
		return retVal;
	}
	
	/**
	 * Both bounds of a between test take the compared data item's format, so a value compared with
	 * a date item displays as a date. Without a data item, the inherited format is used
	 * throughout.
	 */
	private String getText(SimpleConditionalExpression_Between bte)
		throws MetadataException
	{
		if (bte == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();
		boolean isNegated = bte.isNegated();
		formatText = isNegated ? FORMAT_SCE_BETWEEN_NOT : FORMAT_SCE_BETWEEN;

		// whatToCompare
		ExpressionInterface expr = bte.getWhatToCompare();
		// Saved because the nested conversions below overwrite the field with applySASFormatText.
		String originalSASFormatText = _applySASFormatText;
		String applySASFormatText = _applySASFormatText;
		// The format is read from the item, and a null format removes the explicit format for all
		// three parts.
		if (expr instanceof DataItem)
			applySASFormatText = ((DataItem)expr).getFormat();
		args.add(getText(expr, _scope, _businessModel, _isDescription, applySASFormatText));

		// leftExpression
		args.add(getText(bte.getLeftExpression(), _scope, _businessModel, _isDescription, applySASFormatText));

		// rightExpression
		args.add(getText(bte.getRightExpression(), _scope, _businessModel, _isDescription, applySASFormatText));
		// Restored before the template is filled so that later siblings in an enclosing expression
		// see the original format.
		_applySASFormatText = originalSASFormatText;

		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());
		return retVal;
	}
	
	/**
	 * The comparison form takes left, operator and right. The right operand is formatted with the
	 * left data item's format, so a constant compared with a formatted item is shown the same way.
	 */
	private String getText(SimpleConditionalExpression_Comparison sce)
		throws MetadataException
	{
		if (sce == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();
		boolean isNegated = sce.isNegated();
		formatText = isNegated ? FORMAT_SCE_COMPARE_NOT : FORMAT_SCE_COMPARE;

		// leftExpression
		ExpressionInterface expr = sce.getLeftExpression();
		// Saved because the nested conversions below overwrite the field.
		String originalSASFormatText = _applySASFormatText; 
		String applySASFormatText = _applySASFormatText;
		if (expr instanceof DataItem)
			applySASFormatText = ((DataItem)expr).getFormat();
		args.add(getText(expr, _scope, _businessModel, _isDescription, applySASFormatText));
		
		// comparisonOperator
		args.add(getText(sce.getComparisonOperator()));

		// rightExpression
		args.add(getText(sce.getRightExpression(), _scope, _businessModel, _isDescription, applySASFormatText));
		// The field is restored after both operands are converted and before formatting, so the
		// template step does not depend on it.
		_applySASFormatText = originalSASFormatText;
		
		// Unlike the other helpers, this one formats the raw template string directly with
		// MessageFormat.
		retVal = MessageFormat.format(IQMetadataResourceBundle.getStringResource(formatText), args.toArray());

		return retVal;
	}
	
	private String getText(SimpleConditionalExpression_Contains sce)
		throws MetadataException
	{
		if (sce == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();
		boolean isNegated = sce.isNegated();
		formatText = isNegated ? FORMAT_SCE_CONTAINS_NOT : FORMAT_SCE_CONTAINS;

		// whatToCompare
		args.add(getText(sce.getWhatToCompare(), _scope, _businessModel, _isDescription, _applySASFormatText));

		// whatToContain
		args.add(getText(sce.getWhatToContain(), _scope, _businessModel, _isDescription, _applySASFormatText));

		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());
		return retVal;
	}
	
	/**
	 * The IN form takes the compared item and its value list. The value list is converted after
	 * the compared item, while the field normally still holds the format the compared data item's
	 * conversion stored, so the listed constants are displayed in that format too.
	 */
	private String getText(SimpleConditionalExpression_In sce)
		throws MetadataException
	{
		if (sce == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();
		boolean isNegated = sce.isNegated();
		formatText = isNegated ? FORMAT_SCE_IN_NOT : FORMAT_SCE_IN;

		// whatToCompare
		ExpressionInterface expr = sce.getWhatToCompare();
		// Saved before the compared item's conversion overwrites the field.
		String originalSASFormatText = _applySASFormatText;
		String applySASFormatText = _applySASFormatText;
		if (expr instanceof DataItem)
			applySASFormatText = ((DataItem)expr).getFormat();
		args.add(getText(expr, _scope, _businessModel, _isDescription, applySASFormatText));

		// valueList
		args.add(getTextForValueList(sce.getComparisonList()));

		// Restored only after the value list has been converted, because the list helper reads the
		// field.
		_applySASFormatText = originalSASFormatText; 
		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());
		return retVal;
	}
	
	private String getText(SimpleConditionalExpression_Like sce)
		throws MetadataException
	{
		if (sce == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();
		boolean isNegated = sce.isNegated();
		formatText = isNegated ? FORMAT_SCE_LIKE_NOT : FORMAT_SCE_LIKE;

		// whatToCompare
		args.add(getText(sce.getWhatToCompare(), _scope, _businessModel, _isDescription, _applySASFormatText));

		// patternExpression
		args.add(getText(sce.getPatternExpression(), _scope, _businessModel, _isDescription, _applySASFormatText));

		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());
		return retVal;
	}
	
	private String getText(SimpleConditionalExpression_TestForNull sce)
		throws MetadataException
	{
		if (sce == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String retVal;
		String formatText;
		List args = new ArrayList();
		boolean isNegated = sce.isNegated();
		formatText = isNegated ? FORMAT_SCE_ISNULL_NOT : FORMAT_SCE_ISNULL;

		// whatToCompare
		args.add(getText(sce.getWhatToCompare(), _scope, _businessModel, _isDescription, _applySASFormatText));

		retVal = IQMetadataResourceBundle.getMessageString(formatText, args.toArray());
		return retVal;
	}
	
	/**
	 * Member lists use the qualified-member wrapper, join and separator templates.
	 */
	private String getTextForMemberList(List members)
		throws MetadataException
	{
		return getText(
				members, 
				IQMetadataResourceBundle.getStringResource(FORMAT_QUALIFIED_MEMBER), 
				IQMetadataResourceBundle.getStringResource(FORMAT_QUALIFIED_MEMBER_JOIN), 
				IQMetadataResourceBundle.getStringResource(FORMAT_QUALIFIED_MEMBER_SEPR));
	}
	
	/**
	 * Value lists use the list-of-values wrapper, join and separator templates.
	 */
	private String getTextForValueList(List values)
		throws MetadataException
	{
		return getText(
				values, 
				IQMetadataResourceBundle.getStringResource(FORMAT_LIST_OF_VALUES), 
				IQMetadataResourceBundle.getStringResource(FORMAT_LIST_OF_VALUES_JOIN), 
				IQMetadataResourceBundle.getStringResource(FORMAT_LIST_OF_VALUES_SEPR));
	}

	/**
	 * Folds a list into one string. Each later item is joined as {0} for the text so far, {1} for
	 * the separator and {2} for the new item, and the result is then wrapped as {0}. For example,
	 * items A, B and C with join "{0}{1} {2}", separator "," and wrapper "({0})" yield "A, B",
	 * then "A, B, C", and finally "(A, B, C)".
	 */
	private String getText(List items, String formatTextWrapper, String formatTextJoin, String formatTextSeparator)
		throws MetadataException
	{
		String retVal = "";

		// A null list returns the bare null-object text without the wrapper. An empty list gets
		// the wrapper around that text.
		if (items == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);

		String tmp = null;
		if (items.size() == 0)
			tmp = IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);
		else
		{
			// The first item is converted on its own, since there is nothing yet to join it to.
			Iterator expItr = items.iterator();
			Object expr = expItr.next();
			if (expr instanceof ExpressionInterface)
				tmp = getText((ExpressionInterface)expr, _scope, _businessModel, _isDescription, _applySASFormatText);
			else
				tmp = _toStringWithLocalAndTimeZone(expr);

			while (expItr.hasNext())
			{
				Object nextExpr = expItr.next();
				String nextTmp = null;
				if (nextExpr instanceof ExpressionInterface)
					nextTmp = getText((ExpressionInterface)nextExpr, _scope, _businessModel, _isDescription, _applySASFormatText);
				else
					nextTmp = _toStringWithLocalAndTimeZone(nextExpr);

				// A single-item list never reaches this line, so it is only wrapped.
				tmp = MessageFormat.format(formatTextJoin, new String[]{tmp, formatTextSeparator, nextTmp});
			}
		}
		
		// The wrapper is applied once, after all joining is done.
		retVal = MessageFormat.format(formatTextWrapper, new String[]{tmp});

		return retVal;
	}
	
	/**
	 * Persistent form is the relation's toString(). Description mode uses the localized AND and OR
	 * words, and any other relation value uses the locale-aware string conversion.
	 */
	private String getText(ConditionalRelationType crt)
		throws MetadataException
	{
		if (crt == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);
		

		// Checked after the null test, so a null relation gives the null-object text in both
		// modes.
		if (!_isDescription)
			return crt.toString();

		String retVal;
		
		// Compared with equals against the two constants, so a relation type other than these two
		// uses the fallback.
		if (crt.equals(ConditionalRelationType.AND))
			retVal = IQMetadataResourceBundle.getStringResource(FORMAT_RELATIONAL_TYPE_AND);
			
		else if (crt.equals(ConditionalRelationType.OR))
			retVal = IQMetadataResourceBundle.getStringResource(FORMAT_RELATIONAL_TYPE_OR);
		
		else
			retVal = _toStringWithLocalAndTimeZone(crt);
		
		return retVal;
	}
	
	/**
	 * Persistent form is the operator's toString(). Description mode maps the six known operators
	 * to localized words and converts any other value as a string.
	 */
	private String getText(ComparisonOperator co)
	{
		if (co == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);
		

		// A null operator has already returned the null-object text, in either mode.
		if (!_isDescription)
			return co.toString();
		
		String retVal;
		
		if (co.equals(ComparisonOperator.COMPARE_LT))
			retVal = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_LT);

		else if (co.equals(ComparisonOperator.COMPARE_LE))
			retVal = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_LE);

		else if (co.equals(ComparisonOperator.COMPARE_GT))
			retVal = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_GT);

		else if (co.equals(ComparisonOperator.COMPARE_GE))
			retVal = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_GE);

		else if (co.equals(ComparisonOperator.COMPARE_EQ))
			retVal = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_EQ);

		else if (co.equals(ComparisonOperator.COMPARE_NEQ))
			retVal = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_NEQ);
		else
			retVal = _toStringWithLocalAndTimeZone(co);
		
		return retVal;
	}
	
	/**
	 * Wraps the value in single quotes and doubles any quote inside it, so O'Brien becomes
	 * 'O''Brien'. A null value throws a NullPointerException at replaceAll.
	 */
	public String generateQuotedLiteral(String value)
	{
		StringBuffer buff = new StringBuffer();
		buff.append("\'");
		// replaceAll treats its first argument as a regular expression, but a single quote has no
		// special meaning there and matches literally.
		buff.append(value.replaceAll("\'", "\'\'"));
		buff.append("\'");
		
		return buff.toString();
	}

	private String getText(ConstantExpressionInterface cei)
		throws MetadataException
	{
		// In persistent mode, expression type 3 is written as a quoted literal and every other
		// type as cei.toString().
		if(!_isDescription)
		{
			String retVal = null;
			
			// expression type 3 is written as a quoted literal; other types use
			// cei.toString().
			if (cei.getExpressionType() == 3)
				retVal = generateQuotedLiteral(cei.getValue());
			else
				retVal = cei.toString();
				
			return retVal;
		}
		
		// get the expression type and the matching default format from StringExpressionUtil
		int expressionType = cei.getExpressionType();
		// This default is the second format tried, after any explicit _applySASFormatText.
		String applySASFormatText = StringExpressionUtil.getDefaultSASFormatText(expressionType);
		Object value = cei.getValue();
		// A String value, apart from "." and types 3 and 11, is parsed as a Double so that numeric
		// SAS formats can apply. For example, "42" becomes 42.0, while text that does not parse
		// stays a String.
		if (value instanceof String && !((String)value).equals(".") && expressionType != 3 && expressionType != 11)
		{
			try {
				// A NumberFormatException is ignored and the original string is kept as the value.
				value = new Double((String)value);
			}
			catch (NumberFormatException nfe) {
				//value is not a Number. Valid, but would then be the text of the variable
			}
			
		}
		// The explicit format comes first and the type default second. getText(Object, String,
		// String) skips the second when it equals the first.
		String sqlExpressionText = getText(value, _applySASFormatText, applySASFormatText);
		return sqlExpressionText;
		
	}
	
	/**
	 * Persistent form is toString(). In description mode an explicit double value is converted in
	 * the format time zone according to its type: 5 through the SAS time conversion, 4 through the
	 * SAS date conversion and 6 through the SAS datetime conversion. It is then formatted like a
	 * constant.
	 */
	private synchronized String getText(AbstractTimeValueExpression tve)
		throws MetadataException
	{
		if(!_isDescription)
		{
			return tve.toString();
		}

		int expressionType = tve.getExpressionType();
		String applySASFormatText = StringExpressionUtil.getDefaultSASFormatText(expressionType);
		
		// convert an explicit SAS time, date or datetime value to the matching Java value
		Object value = null;
		
		// A null explicit value means the expression's plain getValue() is formatted instead.
		Double doubleVal = tve.getExplicitDoubleValue();
		
		if (doubleVal != null)
		{
			double sasTimeOrDateOrTimestamp = doubleVal.doubleValue();
			TimeZone tz = getFormatTimeZone();
			// The value is converted with the format time zone, so the Java value matches the zone
			// that formatting will later use to turn it back.
			if (expressionType == 5)
				value = StringExpressionUtil.convertSASTimeToJavaTime(sasTimeOrDateOrTimestamp, tz);
			else if (expressionType == 4)
				value = StringExpressionUtil.convertSASDateToJavaDate(sasTimeOrDateOrTimestamp, tz);
			else if (expressionType == 6)
				value = StringExpressionUtil.convertSASDateTimeToJavaTimestamp(sasTimeOrDateOrTimestamp, tz);

			// Types other than 4, 5 and 6, or a conversion that returns null, leave the raw Double
			// for the formatter.
			if (value == null)
				value = doubleVal;
		}
		else
			value = tve.getValue();

		String sqlExpressionText = getText(value, _applySASFormatText, applySASFormatText);
		return sqlExpressionText;
		
	}
	
	/**
	 * Formats a value for display. The explicit SAS format is tried first, then the
	 * additional (default) format unless it is the same, and finally a locale and
	 * time zone aware string conversion. Results made only of '*' are rejected.
	 * 
	 * @param sqlExpressionValue The value to format.
	 * @param sasFormatText The explicitly requested SAS format, may be null.
	 * @param addlApplySASFormatText The fallback SAS format, may be null.
	 * @return a formatted value
	 */

	private synchronized String getText(Object sqlExpressionValue, String sasFormatText, String addlApplySASFormatText)
		throws MetadataException
	{
		// A null value shows as the null-object text, not "null".
		if (sqlExpressionValue == null)
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT);
	
		// In persistent mode the value is returned as toString() without any format being applied.
		if (!_isDescription)
			return sqlExpressionValue.toString();
		
		String retVal = null;
		
		if (sasFormatText != null)
		{
			// The general character format is widened to the value's length before it is used.
			sasFormatText = fixupFormatIfNeeded(sqlExpressionValue, sasFormatText);
			Format formatter =  StringExpressionUtil.getSASFormat(sasFormatText, getFormatLocale());
			retVal = getText(sqlExpressionValue, formatter);
			// A result made only of asterisks, or an empty one, counts as a failure, so the next
			// format is tried.
			if (retVal != null && isOverflowString(retVal))
				retVal = null;
		}
		if (retVal == null)
		{
			// check if addtlApplySASFormatText is the same as the input sas format text - if so,
			// we already checked and failed, so don't go through same steps again
			if (addlApplySASFormatText != null && (sasFormatText == null || (!addlApplySASFormatText.equals(sasFormatText))))
			{
				// The fallback format also gets the character-width fix before it is applied.
				String fixedAddlSASFmt = fixupFormatIfNeeded(sqlExpressionValue, addlApplySASFormatText);
			 	Format formatter =  StringExpressionUtil.getSASFormat(fixedAddlSASFmt, getFormatLocale());
				retVal = getText(sqlExpressionValue, formatter);
				if (retVal != null && isOverflowString(retVal))
					retVal = null;
			}
		}
		
		// Reached when both formats are missing, throw, or overflow.
		if (retVal == null)
		{
			retVal = _toStringWithLocalAndTimeZone(sqlExpressionValue);
		}

		return retVal;
	}

	/**
	 * Returns true if the string consists only of '*' characters, which a format
	 * produces when the value does not fit its width.
	 * 
	 * @param inString - The string to check
	 * 
	 * @return true if the string contains no character other than '*'
	 */
	private boolean isOverflowString(String inString)
	{
	    // Starts as true, so an empty string is reported as an overflow and an empty formatted
	    // result is rejected.
	    boolean overflow = true;
	    int strLen = inString.length();
	    // Stops at the first character that is not an asterisk. "***" returns true, and "*1"
	    // returns false at index 1.
	    for (int idx = 0; idx < strLen && overflow == true; idx++)
	    {
	        overflow = inString.charAt(idx) == '*';
	    }
		return overflow;
	}

	/**
	 * For the general character format "$.", returns a format whose width matches
	 * the trimmed length of the value, capped at 80.
	 * 
	 * @param inValue - The value to be formatted
	 * @param formatString - sas format
	 * 
	 * @return The revised format string, or formatString if no change is needed
	 */
	private String fixupFormatIfNeeded(Object inValue, String formatString)
	{
	    // Only the exact text "$." is changed. Any format that already has a width is returned as
	    // given.
	    if (formatString.equals("$."))
	    {
	    	// Surrounding blanks are ignored, so " Boston " gives a width of 6 and the format
	    	// "$6.".
	    	int strLen = inValue.toString().trim().length();
	    	if (strLen > 0)
	    	{
	    	    // Caps the width, so a 120-character value gets "$80.". A value that is blank
	    	    // keeps the format "$." unchanged.
	    	    strLen = Math.min(strLen, 80);
	    		formatString = "$" + strLen + ".";
	    	}
	    }
	    return formatString;
	}

	/**
	 * Applies one format and returns null on any failure, so the caller can try the next option.
	 * Java time values are first turned into SAS numbers in the format time zone.
	 */
	private String getText(Object obj, Format format)
	{
		String retVal = null;
		
		// A null format, such as when getSASFormat could not build one, gives null and not an
		// exception.
		if (format == null)
			return null;

		// The zone used here for the conversion is the same one the time value path used to build
		// the Java value.
		TimeZone tz = getFormatTimeZone();		
		// Time and Timestamp both extend java.util.Date, so they must be tested before Date or
		// they would be converted as plain dates.
		if (obj instanceof Time)
		{
			double sasTimeValue = StringExpressionUtil.convertJavaTimeToSASTime((Time)obj, tz);
			obj = new Double(sasTimeValue);
		}
		else if (obj instanceof Timestamp)
		{
			double sasDateTimeValue = StringExpressionUtil.convertJavaTimestampToSASDateTime((Timestamp)obj, tz);
			obj = new Double(sasDateTimeValue);
		}
		else if (obj instanceof Date)
		{
			double sasDateValue = StringExpressionUtil.convertJavaDateToSASDate((Date)obj, tz);
			obj = new Double(sasDateValue);
		}
		
		// Date and time formatters are shared, so the class lock allows only one thread at a time
		// to format through any SASDateTimeFormat here.
		if (format instanceof SASDateTimeFormat)
		{
			// Whatever zone the formatter holds after formatting is reset to the zone it had
			// before, while the lock is still held.
			synchronized (SASDateTimeFormat.class)
			{
				SASDateTimeFormat sdf = (SASDateTimeFormat)format;
				TimeZone origTimeZone = sdf.getTimeZone();
				try
				{
					retVal = format.format(obj);
				}
				catch (Exception e)
				{
					// leave retVal null
				}
				finally
				{
					// Runs whether or not format() threw, so a failed call leaves the formatter's
					// zone unchanged.
					sdf.setTimeZone(origTimeZone);
				}
			}
		}
		else 
		{
			try
			{
				retVal = format.format(obj);
			}
			catch (Exception e)
			{
				// leave retVal null
			}
		}
		return retVal;
	}

	/**
	 * Converts a value with the format locale while the JVM default time zone is temporarily set
	 * to the format time zone, so any conversion that relies on the default zone uses the util's
	 * zone. If the conversion fails, the value's own toString() is used.
	 */
	private synchronized String _toStringWithLocalAndTimeZone(Object value)
	{
		String retVal = null;
		// Locks on TimeZone.class so that the swaps of the default zone made through this method
		// are serialized across instances.
		synchronized (TimeZone.class)
		{
			TimeZone oldTz = TimeZone.getDefault();
			try
			{
				TimeZone newTimeZone = getFormatTimeZone();
				// TimeZone.setDefault changes the zone for the whole JVM until the finally block
				// restores it.
				TimeZone.setDefault(newTimeZone);
				retVal = new ObjectToStringTransform(getFormatLocale()).transform(value).toString();
			}
			catch (Exception e)
			{
				// Any exception from the transform is turned into a null result, so the fallback
				// below applies.
				retVal = null;
			}
			finally
			{
				TimeZone.setDefault(oldTz);
			}
		}
		// Fallback when the transform failed. The value must be non-null here.
		if (retVal == null)
			retVal = value.toString();
		return retVal;
	}
}
