package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Base for business model items. Reading a V1 definition is rejected, resource lookup is bounded
 * by item-type barriers, usability is reported as a list of reasons, and clones listen to the same
 * referenced items as the original.
 */
public abstract class AbstractModelItem extends AbstractBase implements ModelItem {

    /** single element array allowing any expression */
    protected static final Class<?>[] VALID_TYPES_ANY_EXPRESSION = { ExpressionInterface.class };

    /** types allowed for a non calculated value */
    protected static final Class<?>[] VALID_TYPES_NONCALCULATED_VALUE = { StringExpression.class,
                                                                        ConstantExpressionInterface.class,
                                                                        Prompt.class };

    private static final Logger _logger = LogManager.getLogger ( AbstractModelItem.class );

    @Override
    protected void readDefinitionV1 ( Element thisElement, ReadingContext readingContext ) throws MetadataException {
        // This level has no V1 format of its own, so any element that reaches here raises a
        // MetadataException that names its tag.
        MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter ( "AbstractModelItem.UnsupportedObjectType.fmt.txt", // NOI18N
                                                                                       thisElement.getTagName ( ) );
        throw new MetadataException ( messageFormatter );
    }

    /**
     * Read an external reference to this item.
     * By default this is not supported.
     */
    protected void readExternalReferenceV1 ( Element thisElement, ReadingContext readingContext ) throws MetadataException {
        throw new UnsupportedOperationException ( );
    }

    /**
     * An unresolved item counts as reachable only when it has an inter-model identity. A resolved
     * item needs an intra-model identity and must really be contained in its own model, and then
     * the answer is that model's reachability.
     */
    @Override
    boolean isReachableViaPersistenceFromGivenModel ( AbstractModel model ) {
        boolean result = false;
        if ( isUnresolved ( ) ) {
            String interModelID = getInterModelIdentity ( );
            if ( interModelID != null ) {
                result = true;
            }
        } else {
            if ( getIntraModelIdentity ( ) != null ) {
                AbstractModel itemModel = getModel ( );
                if ( itemModel != null ) {
                    // An item whose getModel returns a model that does not contain it stays
                    // unreachable.
                    if ( itemModel.contains ( this ) ) {
                        result = itemModel.isReachableViaPersistenceFromGivenModel ( model );
                    }
                }
            }
        }
        return result;
    }

    @Override
    boolean isLocatedExternalToGivenModel ( AbstractModel model ) {
        return false;
    }

    @Override
    public Object clone ( ) throws CloneNotSupportedException {
        AbstractModelItem clone = (AbstractModelItem) super . clone ( );
        // The clone references the same objects we do, so register the clone as a listener on them
        List<ModelItem> referencedObjects = getDirectlyReferencedItemsInDownwardDefinition ( );
        for ( ModelItem item : referencedObjects ) {
            if ( item instanceof AbstractBase ) {
                AbstractBase referencedBase = (AbstractBase) item;
                referencedBase . addListener ( clone );
            }
        }
        return clone;
    }

    /**
     * These defaults return null, so an item that does not override them is never reachable via
     * persistence.
     */
    String getIntraModelIdentity ( ) {
        return null;
    }

    String getInterModelIdentity ( ) {
        return null;
    }

    AbstractModel getModel ( ) {
        return null;
    }

    @Override
    public String getIdentityString ( ) {
        // Fallback identity built from the class name
        String identityString = IQModelImplUtilities . getMessage ( "AbstractModelItem.getIdentityString.fmt.txt", // NOI18N
                                                                    getClass ( ) . getName ( ) );
        return identityString;
    }

    // Barrier type arrays for getResources, built once instead of on every call.
    private static final Class<?>[] DATA_ITEM_AND_FILTER_BARRIER = { DataItem.class, FilterItem.class };

    private static final Class<?>[] DATA_ITEM_BARRIER = { DataItem.class };

    private static final Class<?>[] FILTER_BARRIER = { FilterItem.class };

    private static final Class<?>[] PROMPT_BARRIER = { Prompt.class };

    private static final Class<?>[] DATA_ITEM_FILTER_AND_PROMPT_BARRIER = { DataItem.class, FilterItem.class, Prompt.class };

    private static final Class<?>[] DATA_ITEM_AND_PROMPT_BARRIER = { DataItem.class, Prompt.class };

    private static final Class<?>[] FILTER_AND_PROMPT_BARRIER = { FilterItem.class, Prompt.class };

    /**
     * Get all resources referenced in this object's definitions, excluding unqualified physical columns and levels.
     * @param resourceClass Class <T> (required) Type of resources to find.
     * @param flags bit 1 looks into filter items, bit 2 into data items, bit 4 into prompts;
     *              the recursion stops at the item types whose bit is not set.
     * @return List<T> An entry for each resource of the type specified.
     */
    public final <T> List<T> getResources ( @Nonnull Class<T> resourceClass,
                                            int flags ) {
        return getResources ( resourceClass, flags, false );
    }

    /**
     * Get all resources referenced in this object's definitions.
     * @param resourceClass Class <T> (required) Type of resources to find.
     * @param flags bit 1 looks into filter items, bit 2 into data items, bit 4 into prompts;
     *              the recursion stops at the item types whose bit is not set.
     * @param includePhysical whether unqualified physical columns and levels are kept
     * @return List<T> A list with entry per found resource.
     */
    public final <T> List<T> getResources ( @Nonnull Class<T> resourceClass,
                                            int flags,
                                            boolean includePhysical ) {
        // dispatch to correct constant based on flags
        Class<?>[] barrierItemTypes;
        // The barrier holds the item types whose flag bit is clear, and bits above 4 are ignored.
        // For example, flags 5 (1 | 4) leaves only data items as a barrier, flags 7 gives no
        // barrier, and flags 0 stops at all three types.
        if ( ( flags & 2 ) == 0 && ( flags & 1 ) == 0 ) {
            if ( ( flags & 4 ) == 0 ) {
                barrierItemTypes = DATA_ITEM_FILTER_AND_PROMPT_BARRIER;
            } else {
                barrierItemTypes = DATA_ITEM_AND_FILTER_BARRIER;
            }
        } else if ( ( flags & 2 ) == 0 ) {
            if ( ( flags & 4 ) == 0 ) {
                barrierItemTypes = DATA_ITEM_AND_PROMPT_BARRIER;
            } else {
                barrierItemTypes = DATA_ITEM_BARRIER;
            }
        } else if ( ( flags & 1 ) == 0 ) {
            if ( ( flags & 4 ) == 0 ) {
                barrierItemTypes = FILTER_AND_PROMPT_BARRIER;
            } else {
                barrierItemTypes = FILTER_BARRIER;
            }
        } else if ( ( flags & 4 ) == 0 ) {
            barrierItemTypes = PROMPT_BARRIER;
        } else {
            barrierItemTypes = NO_BARRIER_TYPES;
        }

        List<T> out = getRecursivelyReferencedItemsInDownwardDefinition ( barrierItemTypes,
                                                                          null,
                                                                          resourceClass );

        // If we found physical column. Was one unwanted?
        if ( includePhysical == false ) {
            int outSize = out . size ( );
            // The loop walks backwards so that removing index i does not shift entries that are
            // still to be visited. Qualified columns and levels are always kept.
            for ( int i = outSize - 1; i >= 0; i-- ) {
                Object item = out . get ( i );
                // Unwrapped physical column? unwanted.
                if ( item instanceof Column && ! ( item instanceof QualifiedColumn ) ) {
                    out . remove ( i );
                }
                // Unwrapped level? unwanted.
                else if ( item instanceof Level && ! ( item instanceof QualifiedLevel ) ) {
                    out . remove ( i );
                }
            }
        }

        return out;
    }

    @Override
    public final List<Reason> getReasonsUnusable ( ) {
        List<Reason> reasons = new ArrayList<> ( );
        try {
            accumulateReasonsUnusable ( reasons );
        } catch ( MetadataUnresolvedException e ) {
            BusinessModelResource bmr = e . getUnresolvedResource ( );
            MessageFormatter formatter = IQModelImplUtilities . getMessageFormatter ( "BusinessModelObjectImplObjectNotResolved.fmt.txt", // NOI18N
                                                                                        bmr == null ? "null" : bmr . getIdentityString ( ) ); // NOI18N
            Reason reason = new Reason ( bmr, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_UNRESOLVED, formatter );
            reasons . add ( reason );
        }
        return reasons;
    }

    /**
     * If any recursively referenced object "requires work" before this object is to be treated as
     * a usable part of a business model, that fact is reported.
     * @param reasons list the reasons are added to
     */
    protected void accumulateReasonsUnusable ( List<Reason> reasons ) {
        // A cyclic definition reports only the cycle reason, and its sub-items are not walked.
        if ( hasCycleInDownwardDefinition ( ) ) {
            reasons . add ( new Reason ( this,
                                         Reason.REASON_NOT_USABLE_IN_QUERY,
                                         200,
                                         "AbstractModelItem.ObjectHasCycleInItsDefinition.fmt.txt", // NOI18N
                                         getIdentityString ( ) ) );
        } else {
            accumulateReasonsUnusableNonrecursiveForOneItem ( reasons, this );
            accumulateReasonsUnusableForSubitems ( reasons );
        }
    }

    protected final void accumulateReasonsUnusableForSubitems ( List<Reason> reasons ) {
        // The recursion does not go past ColumnManagerImpl2 items, so their contents add no
        // reasons here.
        List<AbstractModelItem> items = getRecursivelyReferencedItemsInDownwardDefinition ( new Class[] { ColumnManagerImpl2 . class },
                                                                                            null,
                                                                                            AbstractModelItem . class );
        for ( AbstractModelItem item : items ) {
            accumulateReasonsUnusableNonrecursiveForOneItem ( reasons, item );
        }
    }

    protected static final void accumulateReasonsUnusableNonrecursiveForOneItem ( List<Reason> reasons,
                                                                                  AbstractModelItem item ) {
        // An unresolved item gets only the not-resolved reason, and its own checks are skipped.
        if ( item . isUnresolved ( ) ) {
            reasons . add ( new Reason ( item,
                                         Reason.REASON_NOT_USABLE_IN_QUERY,
                                         Reason.SUBREASON_OBJECT_IS_UNRESOLVED,
                                         "BusinessModelObjectImplObjectNotResolved.fmt.txt", // NOI18N
                                         item . getIdentityString ( ) ) );
        } else {
            item . accumulateReasonsItemItselfIsUnusable ( reasons );
        }
    }

    /**
     * Hook for subclasses. By default it adds nothing.
     */
    protected void accumulateReasonsItemItselfIsUnusable ( List<Reason> reasons ) {
    }

    @Override
    public final boolean isUsableInQuery ( ) {
        // Each call runs the whole reason accumulation again, and nothing is cached.
        return getReasonsUnusable ( ) . size ( ) == 0;
    }

    /**
     * Return a prefix for a newly generated ID
     * @return the prefix, or null if we have none.
     */
    protected String getDefaultIDPrefix ( ) {
        return null;
    }

    /**
     * A model item is always persistable.
     */
    public final boolean isPersistable ( ) {
        return true;
    }

    /**
     * This method always throws, after logging, so the caller never continues past it.
     */
    protected final void error ( Throwable errorFound ) throws MetadataException {
        _logger . error ( "", errorFound ); // NOI18N
        throw new MetadataException ( errorFound );
    }

    protected final void error ( MessageFormatter msg,
                                 Throwable errorFound ) throws MetadataException {
        // The level check avoids building the message text when error logging is off.
        if ( _logger . isEnabled ( org.apache.logging.log4j.Level . ERROR ) ) {
            _logger . error ( msg == null ? "" : msg . toString ( ), errorFound ); // NOI18N
        }
        throw new MetadataException ( msg, errorFound );
    }

    @Override
    public void propertyChange ( PropertyChangeEvent event ) {
        // A referenced object changed, so the definition of this item changed too
        fireChangeEvent ( BusinessModelResourceReferencer . EVENT_OBJECT_DEFINITION_CHANGED );
    }

    /**
     * Null means there is no constant equivalent.
     */
    protected AbstractModelItem getConstantEquivalent ( ) {
        return null;
    }

    /**
     * For clone purpose, BBCs references should not be cloned but be replaced by the reference item.
     * This static utility looks at the argument and decides whether it is a BBC an needs to be directly
     * linked or is another ExpressionInterface and needs to be clone
     * @param expr
     * @return an expression, reference to the same original object, or a clone of it.
     * @throws CloneNotSupportedException 
     */
    protected static ExpressionInterface cloneReferencedExpression ( ExpressionInterface expr ) throws CloneNotSupportedException {
        ExpressionInterface out = expr;
        // A BusinessModelResource is returned as the same object so that the clone shares it, and
        // null comes back as null.
        if ( ! ( expr instanceof BusinessModelResource ) && expr != null) {
            //clone the expression
            out = (ExpressionInterface) expr . clone ( );
        }
        return out;
    }

    /**
     * applies "cloneReferencedExpression" on each element of the list.
     * @param exprs
     * @return a new list of the results, or null if exprs is null
     * @throws CloneNotSupportedException 
     */
    @SuppressWarnings ( { "unchecked", "rawtypes" } )
    protected static List cloneReferencedExpressionList ( List exprs ) throws CloneNotSupportedException {
        // A null list gives null. Order is kept, null elements stay null, and every element must
        // be an ExpressionInterface or the cast fails.
        List out = null;
        if ( exprs != null ) {
            out = new ArrayList<ExpressionInterface> ( );
            for ( int i = 0; i < exprs . size ( ); i++ ) {
                ExpressionInterface expr = (ExpressionInterface) exprs . get ( i );
                ExpressionInterface cloneExpr = cloneReferencedExpression ( expr );
                out.add ( cloneExpr );
            }
        }
        return out;        
    }

}
