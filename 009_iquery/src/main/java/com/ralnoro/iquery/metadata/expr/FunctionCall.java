package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.entities.persist.EntityHelper;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A function call is an ExpressionInterface that is composed of a function and
 * a list of arguments.
 */
public class FunctionCall extends AbstractExpression 
                    implements DataItemContainerExpression, BusinessModelResourceReferencer {
    /** Flag fired by events for arguments changed */
    public static final String EVENT_ARGUMENTS_CHANGED = "The FunctionCall arguments have changed";
    
    /** Flag fired by events for the function variable changing */
    public static final String EVENT_FUNCTION_CHANGED = "The FunctionCall function has changed";
    
    private Function function;
    private List args = new ArrayList(); // ExpressionInterface objects
    
    // Valid set of data for parameters
    private static final Class []VALID_ARG_TYPES = new Class[] {ExpressionInterface.class};
    
    /**
     * Leaves the function null. getReasonsUnusable reports that, and getFunctionSignature throws.
     */
    public FunctionCall(){}
    
    /**
     * Constructs a new function call with the given Function, and containing an empty
     * argument list.
     * @param func Function of this call
     */
    public FunctionCall(Function func) {
        function = func;
    }
    
    /**
     * Constructs a new function call with the given Function and 1 argument.
     * @param func Function of this call
     * @param arg ExpressionInterface to add as an argument (null not allowed). 
     */    
    public FunctionCall(Function func, ExpressionInterface arg) {
        // Each argument is null-checked before this registers as its listener. Argument events are
        // then re-fired as EVENT_OBJECT_DEFINITION_CHANGED.
        function = func;
        Utils.ensureNonNullArgument(arg);
        arg.addListener(this);
        args.add(arg);
    }
    
    /**
     * Constructs a new function call with the given Function and 2 arguments.
     * @param func Function of this call
     * @param arg0 ExpressionInterface to add as argument 0 (null not allowed).
     * @param arg1 ExpressionInterface to add as argument 1 (null not allowed).
     */
    public FunctionCall(Function func, ExpressionInterface arg0,
            ExpressionInterface arg1)
    {
        function = func;
        Utils.ensureNonNullArgument(arg0);
        arg0.addListener(this);
        args.add(arg0);
        Utils.ensureNonNullArgument(arg1);
        arg1.addListener(this);
        args.add(arg1);
    }
    
    /**
     * Constructs a new function call with the given function, and 3 arguments.
     * @param func Function of this call
     * @param arg0 ExpressionInterface to add as argument 0 (null not allowed).
     * @param arg1 ExpressionInterface to add as argument 1 (null not allowed).
     * @param arg2 ExpressionInterface to add as argument 2 (null not allowed).
     */    
    public FunctionCall(Function func, ExpressionInterface arg0,
            ExpressionInterface arg1, ExpressionInterface arg2)
    {
        function = func;
        Utils.ensureNonNullArgument(arg0);
        arg0.addListener(this);
        args.add(arg0);
        Utils.ensureNonNullArgument(arg1);
        arg1.addListener(this);
        args.add(arg1);
        Utils.ensureNonNullArgument(arg2);
        arg2.addListener(this);
        args.add(arg2);
    }
    
    /**
     * Constructs a new function call with the given function, and with the given
     * arguments. The argument list can be null or empty.
     * @param func Function of this call
     * @param arguments List of ExpressionInterface objects to add as arguments, or null.
     */    
    public FunctionCall(Function func, List arguments) {
        // A null or empty list gives no arguments. Elements keep their order, and each is
        // type-checked before it is registered and added.
        function = func;
        
        // If we were given a non-null input list, process it
        List inList = Utils.getGoodInputList(arguments);
        
        // Process the items in the input list (if any)
        for (Iterator i = inList.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            
            // Make sure the object is an ExpressionInterface
            Utils.ensureProperArgumentType(obj, VALID_ARG_TYPES);
            
            ExpressionInterface ei = (ExpressionInterface)obj;
            
            // add this as a change listener to the object
            ei.addListener(this);
            
            args.add(ei);
        }
    }
    
    /**
     * Returns the function of this function call.
     * @return the function associated with this object. 
     */    
    public Function getFunction() {
        return function;
    }
    
    /**
     * Sets the function of this function call.
     * @param func Function of this call
     */    
    public void setFunction(Function func) {
        // No comparison is made, so the event fires even when the same function is set again.
        function = func;
        fireChangeEvent(EVENT_FUNCTION_CHANGED);
    }
    
    /**
     * Returns the arguments to this function call.  The returned list is a copy
     * of the internal list; adding/removing objects in this list won't affect
     * this class' internal list.  If there are no arguments, the list is empty
     * (not null).  The items in the returned list are ExpressionInterface objects.
     * @return the arguments associated with this object.
     */
    public List<ExpressionInterface> getArguments() {
        return new ArrayList<ExpressionInterface>(args);
    }
    
    /**
     * Sets the arguments for this function call.  This may be an empty list
     * for a function without parameters.  This method does not check to ensure
     * that the parameters correspond to the function's list of parameters.  The
     * items in the input list must be ExpressionInterface objects.  
     * This method copies the given list; 
     * adding/removing to the input list after calling this method will not affect
     * this class' internal list.  Thus, the input list can be null or empty.
     * @param arguments List of arguments to the call, or null.
     */
    public void setArguments(List arguments) {
        // Only the differences get listener changes. For example, old [a, b] and new [b, c] remove
        // this listener from a, add it to c and leave b's single registration alone. The types are
        // checked before any listener is touched.
        List newArgs = Utils.getGoodInputList(arguments);
        Utils.ensureProperArgumentTypes(newArgs, VALID_ARG_TYPES);
        
        // determine objects that are being removed, and objects being added
        List removeList = Utils.inList1ButNotInList2(args, newArgs);
        List addList = Utils.inList1ButNotInList2(newArgs, args);
        
        Utils.removeListenerOnTheseObjects(this, removeList);
        Utils.addListenerOnTheseObjects(this, addList);
        
        args = newArgs;
        fireChangeEvent(EVENT_ARGUMENTS_CHANGED);
    }
    
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
    	// Iterate through all the arguments and accumulate their referenced items 
    	for (Iterator i = args.iterator(); i.hasNext(); ) {
            Utils.accumulate(intoList, (ExpressionInterface)i.next());
        }    	
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(args, oldObject, newObject);
    }
    
    public void replaceResource(BusinessModelResource old, BusinessModelResource replace,
            BusinessModel desiredModel) throws MetadataException 
    {
        replaceResource(old, replace, desiredModel, true /** copy */);
    }
    
    public void replaceResource(BusinessModelResource old, BusinessModelResource replace,
            BusinessModel desiredModel, boolean copy) throws MetadataException 
    {
        // References are compared by identity. A replaced argument keeps its position and the
        // listener moves to the new object.
        for (int i = 0; i < args.size(); i++) {
            ExpressionInterface oldObj = (ExpressionInterface)args.get(i);
            
            // Replace the resource
            ExpressionInterface newObj = (ExpressionInterface)Utils.replaceResource(oldObj, 
                    old, replace, desiredModel, copy);
            
            // If that the object is actually changed, update it
            if (oldObj != newObj) {
                // Remove/add the source as listeners
                oldObj.removeListener(this);
                newObj.addListener(this);
                
                args.set(i, newObj);
            }            
        }   
        
        // Fire an event to let the reference objects know that a resource has
        // been replaced in this expression
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }
    
    /**
     * Provides extendable detailed information about the usability of this model item.
     * Adds a Reason object for each glitch in the object which
     * prevents it from  being usable in query.
     */
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // The checks run in order and exclude each other. The function is tested first, so
        // getFunctionSignature below cannot throw for a null function. Prompts are checked only
        // once a signature matches.
        // reason category 2 is completeness, 8 is a warning
        if (function == null) {
            reasons.add(new Reason(this, 2, 42,
                    "FunctionCall.HasNullFunction.txt", new String[]{}));            
        } else if (getFunctionSignature() == null) {
            reasons.add(new Reason(this, 2, 43,
                    "FunctionCall.HasNoFunctionSignatureForArgumentsGiven.txt", new String[] {}));
        } else {
            // check for prompts that allow multiple values
            List prompts = getResources(Prompt.class, BusinessModel.SEARCH_NONRECURSIVELY);
            boolean promptsHasWhereOrHaving = false;
            for (Iterator iter = prompts.iterator();iter.hasNext() && (! promptsHasWhereOrHaving);) {
		          Prompt prompt = (Prompt) iter.next();
		          promptsHasWhereOrHaving = EntityHelper.isMultipleValuesAllowed(prompt.getAttributeDescriptor(), null);
	        }
	        if (promptsHasWhereOrHaving) {
                reasons.add(new Reason(this, 8, 88,
                    "Expression.MultiValuePromptNotSupported.txt", new String[] {}));
	        }
        }
    }
    
    /**
     * Gets the signature of the function that would be used for the current set of arguments.
     * @return FunctionSignature based on arguments, or null if no signature 
     * matches the arguments.
     * @throws IllegalStateException if the function/arguments list 
     * are not defined fully
     */
    public FunctionSignature getFunctionSignature() {
        // A missing function is an exception here. A null return only means that no signature
        // matches the arguments.
        if (function == null || args == null)
            throw new IllegalStateException(IQMetadataResourceBundle.getMessageString(
                "FunctionCall.NotFullyDefined.fmt.txt", 
                new String[]{toString()} // binding objects
                )); 
        
        return function.getCompatibleSignature(args);
    }
    
    /**
     * Returns the type of expression that the current FunctionCall represents.
     * If no function signature is found that matches the given arguments,
     * then 0 is returned.
     * @return the expression type of the signature's return type, or 0.
     */
    public int getExpressionType() {
        // Stays 0 when no signature matches. A null function throws from getFunctionSignature
        // instead.
        int returnType = 0;
        
        FunctionSignature sig = getFunctionSignature();

        if (sig != null) {
            returnType = sig.getReturnType().toExpressionType();
        }

        return returnType;
    }    
    
    public Object clone() throws CloneNotSupportedException {
        // The argument list is copied, but the argument objects are shared with the original. The
        // clone starts with an empty listener list.
        FunctionCall obj = (FunctionCall)super.clone();
        obj.args = new ArrayList(args);
        return obj;
    }
    
    /**
     * Returns a String representing this object.
     * @return the arguments formatted with the syntax template of the
     * matching signature, or "null" if there is none.
     */
    public String toString() {
        // This does not go through getFunctionSignature. getFunctionSignature builds its exception
        // message from toString, so calling it here with a null function would recurse.
        String descr = "null";
        
        // If the function isn't null, then get a function signature that
        // tells what the output is
        if (function != null) {

            FunctionSignature sig = function.getCompatibleSignature(args);
            
            // If the signature isn't null, then use the signature's output
            // description of this call
            if (sig != null) {
                descr = sig.getSyntaxTemplateFor(args);
            }
        }
        
        // With no function or no matching signature the pattern is "null". It has no placeholders,
        // so the result is the text "null".
        return MessageFormat.format(descr, args.toArray());
    }    
    
    /**
     * Stops at the first argument that reports user-typed aggregation. Arguments that are not
     * DataItemContainerExpression are ignored.
     */
    public boolean containsUserTypedAggregation() throws MetadataException {
        boolean userTypedAggregation = false;
        
        for (Iterator iterEI = getArguments().iterator(); iterEI.hasNext();) {
            ExpressionInterface argEI = (ExpressionInterface)iterEI.next();
            if (argEI instanceof DataItemContainerExpression) {
                userTypedAggregation = ((DataItemContainerExpression)argEI).containsUserTypedAggregation();
                if (userTypedAggregation) {
                    break;
                }
            }
        }
        
        return userTypedAggregation;
    }
    
	/**
	 * Merges the leaf data items of container arguments in argument order, keeping only the first
	 * occurrence of each.
	 */
	public List getLeafDataItems() {
		List leafDataItems = new ArrayList(); 
		for (Iterator iterEI = getArguments().iterator(); iterEI.hasNext(); ) {
			ExpressionInterface argEI = (ExpressionInterface)iterEI.next();
			if (argEI instanceof DataItemContainerExpression) {
				Utils.addButNoDuplicates(leafDataItems, ((DataItemContainerExpression)argEI).getLeafDataItems());
			}
		}
		return leafDataItems;
	}

    // persistence: element "FunctionCall", attribute "function" (the function's full ID),
    // relationship "Args" (the arguments in order)

    @Override
    protected String getDefinitionElementName() {
        return "FunctionCall"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        if (function != null) {
            IQModelImplUtilities.setAttr(thisElement, "function", function.getID()); //$NON-NLS-1$
        }
        writeRelatedObjects(args, thisElement, writingContext, "Args"); //$NON-NLS-1$
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        function = readFunction(attrsProvider.consumeAttr("function")); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException {
        super.consumeRelatedObjects(rilsHolder);
        args = new ArrayList(rilsHolder.consumeObjects("Args", ExpressionInterface.class)); //$NON-NLS-1$
        listenTo(args);
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        String id = IQModelImplUtilities.getAttr(thisElement, "function"); //$NON-NLS-1$
        function = id == null ? null : ServerProperties.getFunctionByFullID(id);
        args = new ArrayList(v1_readItemListUnderSubelement(thisElement, readingContext, "Args", VALID_TYPES_ANY_EXPRESSION)); //$NON-NLS-1$
        listenTo(args);
    }

    /**
     * Looks the function up by its full ID; a missing ID leaves the function null.
     */
    private static Function readFunction(String id) throws SAXException {
        try {
            return id == null ? null : ServerProperties.getFunctionByFullID(id);
        } catch (MetadataException e) {
            throw new SAXException(e);
        }
    }
}
