package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * OLAP Business Layer: a snapshot of one member chosen by a member filter, as the OLAP server
 * reported it when the filter was built: its name, the name of its parent in the filter, whether
 * it is itself a parent of other chosen members, whether it has children and whether all its
 * descendants are included. A member whose ancestors are missing from the cube (lost ancestors)
 * is orphaned.
 */
public class MemberTuple extends AbstractModelItem
{
	private String _name;
	private String _parentName;
	private boolean _filterParent;
	private boolean _children;
	private boolean _continued;
	private boolean _includeAllDescendents = true;
	private List<String> _lostAncestors = new ArrayList<String>();

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getParentName()
	{
		return _parentName;
	}

	public void setParentName(String parentName)
	{
		_parentName = parentName;
	}

	public boolean isFilterParent()
	{
		return _filterParent;
	}

	public void setFilterParent(boolean filterParent)
	{
		_filterParent = filterParent;
	}

	public boolean hasChildren()
	{
		return _children;
	}

	public void setChildren(boolean children)
	{
		_children = children;
	}

	/**
	 * @return true if the member continues the run of members under the same parent
	 */
	public boolean isContinued()
	{
		return _continued;
	}

	public void setContinued(boolean continued)
	{
		_continued = continued;
	}

	public boolean isIncludeAllDescendents()
	{
		return _includeAllDescendents;
	}

	public void setIncludeAllDescendents(boolean includeAllDescendents)
	{
		_includeAllDescendents = includeAllDescendents;
	}

	public List<String> getLostAncestors()
	{
		return _lostAncestors;
	}

	public void setLostAncestors(List<String> lostAncestors)
	{
		_lostAncestors = lostAncestors == null ? new ArrayList<String>() : lostAncestors;
	}

	/**
	 * @return true if some ancestors of the member are missing from the cube
	 */
	public boolean isOrphaned()
	{
		return !_lostAncestors.isEmpty();
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "MemberTuple";
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		IQModelImplUtilities.setAttr(thisElement, "name", _name);
		IQModelImplUtilities.setAttr(thisElement, "parentName", _parentName);
		IQModelImplUtilities.setBooleanAttr(thisElement, "isFilterParent", _filterParent);
		IQModelImplUtilities.setBooleanAttr(thisElement, "hasChildren", _children);
		IQModelImplUtilities.setBooleanAttr(thisElement, "isContinued", _continued);
		IQModelImplUtilities.setBooleanAttr(thisElement, "includeAllDescendents", _includeAllDescendents);
		if (!_lostAncestors.isEmpty())
		{
			// The names are kept in one attribute, separated by tabs, which member names do not hold.
			IQModelImplUtilities.setAttr(thisElement, "lostAncestors", String.join("\t", _lostAncestors));
		}
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		_name = attrsProvider.consumeAttr("name");
		_parentName = attrsProvider.consumeAttr("parentName");
		_filterParent = attrsProvider.consumeBooleanAttr("isFilterParent", false);
		_children = attrsProvider.consumeBooleanAttr("hasChildren", false);
		_continued = attrsProvider.consumeBooleanAttr("isContinued", false);
		_includeAllDescendents = attrsProvider.consumeBooleanAttr("includeAllDescendents", true);
		String lost = attrsProvider.consumeAttr("lostAncestors");
		_lostAncestors = new ArrayList<String>();
		if (lost != null && lost.length() > 0)
		{
			for (String ancestor : lost.split("\t"))
			{
				_lostAncestors.add(ancestor);
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		MemberTuple clone = (MemberTuple) super.clone();
		clone._lostAncestors = new ArrayList<String>(_lostAncestors);
		return clone;
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
		// A snapshot refers to no other item.
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		// A snapshot refers to no other item.
	}

	@Override
	public String toString()
	{
		return _name;
	}
}
