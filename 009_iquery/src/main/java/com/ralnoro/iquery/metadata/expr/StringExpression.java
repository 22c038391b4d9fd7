package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 ****************************************************************************
 * Encapsulates a String-based ExpressionInterface. This has the following minimum information:
 * - a display string for use in user interfaces.
 * - a database string for use in SQL query syntax.
 *
 */
public class StringExpression extends AbstractBusinessModelItem
							  implements ExpressionInterface, BusinessModelResourceReferencer {

    private int _expressionType;

    /**
     * Resources this expression references. setResources and clone fill it with copies, so this
     * list object is never shared with callers or clones.
     */
    private List resources;

    /**
     * The display, value and plain text accessors all read and write this one field, so setting
     * any of them changes all three.
     */
    private String _text;

    private List listeners;


    /**
     * Constructor for StringExpression.
     */
    public StringExpression() {
        resources = new ArrayList();
        listeners = new ArrayList();
    }

public String getText() throws MetadataException {
    return _text;
}

    public String getVisualText() {
	    // A MetadataException yields the empty string instead of propagating. If the text was
	    // never set, null is still returned.
	    String ret = "";

		try {
	    	ret = getText();
		} catch(MetadataException me) {
		}
	    return ret;
    }

    public void setVisualText(String text) {
		_text = text;
    }

    public String getValueText() {
	    String ret = "";

		try {
	    	ret = getText();
		} catch(MetadataException me) {
		}
	    return ret;
    }

    public void setValueText(String text) {
		_text = text;
    }


    public void setText(String text) {
		_text = text;
	}

	public int getExpressionType() {
	    return _expressionType;
	}

	public void setExpressionType(int expressionType) {
	    _expressionType = expressionType;
	}


	public List getResources( Class resourceType, int ff) {

	    ArrayList ret = new ArrayList();
	    // The class filter is normalized by Utils before filtering; ff is passed through unchanged
	    // for every resource.
	    resourceType = Utils.verifyResourceClass( resourceType );
	    for (Iterator i = resources.iterator(); i.hasNext(); ) {
			Utils.addResource(ret, i.next(), resourceType, ff);
	    }
	    return ret;
	}
	
	public void setResources(List resources) {
	    // A null argument just empties the list. Copying keeps later changes to the caller's list
	    // out of this expression.
	    this.resources.clear();
	    if (resources != null) this.resources.addAll(resources);
	}
	
	public List getDirectlyReferencedItems() {
	    ArrayList dri = new ArrayList();
	    Utils.accumulate(dri, resources);
	    return dri;
	}
	public void replaceResource(BusinessModelResource existingResource,
							    BusinessModelResource newResource,
							    BusinessModel model)
									throws MetadataException
	{
	    // The four-argument form with inverses defaulted to true.
	    replaceResource(existingResource, newResource, model, true);
	}
	
	public void replaceResource(BusinessModelResource existingResource,
							    BusinessModelResource newResource,
							    BusinessModel model,
							    boolean inverses)
									throws MetadataException
	{
	    BusinessModelResource afterItem = null;
	    // Each resource is replaced in place by index, so the list keeps its size and order. An
	    // entry that does not match is kept as Utils returns it.
	    for (int i = 0; i < resources.size(); i++) {
		afterItem = (BusinessModelResource)resources.get(i);
		afterItem = (BusinessModelResource)Utils.replaceResource(afterItem, existingResource,
																 newResource, model, inverses);
		resources.set(i, afterItem);
	    }
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//     Part of ExpressionInterface
	//
	////////////////////////////////////////////////////////////////////////////
	
	public boolean isUsableInQuery() {			
	    // Usable only when no reasons are collected.
	    return (getReasonsUnusable().size() == 0);
	}
	
	public  List getReasonsUnusable() {

	    List list = new ArrayList();

	    if (_text == null) {
	    }
	    if (_text == null) {
	    }
	    if (_expressionType == 0) {
	    }

	    return list;
	    
	}

    ////////////////////////////////////////////////////////////////////////////
	//
	//     Part of Object
	//
	////////////////////////////////////////////////////////////////////////////
	
    public Object clone() throws CloneNotSupportedException {
	    StringExpression clone = (StringExpression)super.clone();
	
	    // make new resources list with same references as old list
	    clone.resources = new ArrayList(resources);
	    // do not copy listeners
	    clone.listeners = new ArrayList();
	    return clone;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
	    // Visual and value text print the same field, because both are backed by it.
	    sb.append("StringExpression:  visualText=")
		    .append(_text)
		    .append(", valueText=")
		    .append(_text)
		    .append(", expressionType=")
		    .append(_expressionType)
		    .append(", resourceList=")
		    .append(Utils.toString(resources));
	
		return sb.toString();
	}

    ////////////////////////////////////////////////////////////////////////////
	//
	//     Part of PropertyChangeListener
	//
	////////////////////////////////////////////////////////////////////////////

	public void propertyChange(PropertyChangeEvent evt) {
		// Our resources have changed their definitions, so this expression
		// must have changed its definition.
		Utils.fireChangeEvent(listeners, this, BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED, null, null);
	}

    ////////////////////////////////////////////////////////////////////////////
	//
	//     Part of PropertyChangeSource
	//
	////////////////////////////////////////////////////////////////////////////

	public void addListener(PropertyChangeListener listener) {
		Utils.addListener(listeners, listener);
	}
	
	public void removeListener(PropertyChangeListener listener) {
		Utils.removeListener(listeners, listener);
	}
	
	public List getListeners() {
		// Returns a copy, so callers cannot add or remove registered listeners through it.
		return new ArrayList(listeners);
	}
	
		public boolean equals(Object obj) 
		{
			// equal when the expression type and the text are equal

			if (obj == this) 
			{
				return true;
			} else if (obj instanceof StringExpression)
			{
				try
				{
					// Only the expression type and text are compared; resources and listeners are
					// ignored. A MetadataException makes the objects unequal.
					if (((StringExpression)obj).getExpressionType() == getExpressionType() &&
						 ((StringExpression)obj).getText().equals(getText()))
					{
						return true;
						
					} else 
					{
						return false;
					}
				} catch(MetadataException me)
				{
					return false;
				}
				
			} else
			{
				return false;
			}
			
		}
  
		public int hashCode() 
		{
			int hashCode = 0;

				try
				{
					// Hashes only the text, which equals also requires to match, so equal
					// expressions get equal hashes. The identity hash is used only if getText
					// throws.
					hashCode = getText().hashCode(); 
				} catch(MetadataException me)
				{
					hashCode = super.hashCode();
				}
				
			return hashCode;
		}
	
	/**
	 * Returns true if the expression contains an aggregate function; 
	 * returns false otherwise.
	 * 
	 * @param props a server properties object
	 * @return boolean 
	 */
	 
	public boolean containsAggregateFunction(ServerProperties props) throws MetadataException {
		// Without server properties no aggregate can be detected, so this reports false instead of
		// throwing.
		if (props == null) {
			return false;
		}
		String valueText = getValueText();
		return props.containsAggregateFunction(valueText);
 	}	


	public boolean isCalculatedItem() {
		// Always true for this class.
		return true;
	}
	

}
