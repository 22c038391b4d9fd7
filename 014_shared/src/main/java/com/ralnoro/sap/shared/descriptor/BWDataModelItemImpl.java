/*
 * Holds one data model item: trimmed copies of the descriptor strings, handed back unchanged by
 * the interface getters. Both constructors end in the nine-argument one, so every instance is
 * trimmed the same way, and only the field name may be absent.
 */
package com.ralnoro.sap.shared.descriptor;

public class BWDataModelItemImpl implements BWDataModelItemDescriptor {
	private String dimension;
	private String infoObject;
	private String type;
	private String attribute;
	private String attributeType;
	private String dimensionText;
	private String text;
	private String attributeText;
	
	// fieldName (physical existence in a DB)
	private String fieldName;
	
	
	/**
	 * Leaves the field name null, so getFieldName returns null for items built this way.
	 */
	public BWDataModelItemImpl(String dimension, String infoObject,
			String type, String attribute, String attributeType,
			String dimensionText, String text, String attributeText){
		this(dimension, infoObject, type, attribute, attributeType,
				dimensionText, text, attributeText, null);
	}
	
	/**
	 * The first eight arguments must be non-null, because each is trimmed unconditionally and a
	 * null throws NullPointerException here.
	 */
	public BWDataModelItemImpl(String dimension, String infoObject,
			String type, String attribute, String attributeType,
			String dimensionText, String text, String attributeText, String attrFieldName) {
		super();
		this.dimension = dimension.trim();
		this.infoObject = infoObject.trim();
		this.type = type.trim();
		this.attribute = attribute.trim();
		this.attributeType = attributeType.trim();
		this.dimensionText = dimensionText.trim();
		this.text = text.trim();
		this.attributeText = attributeText.trim();
		// A null field name stays null rather than becoming empty, which keeps "no stored field"
		// apart from a blank name; " ZNAME " becomes "ZNAME".
		this.fieldName = attrFieldName != null ? attrFieldName.trim() : null;
	}

	public String getDimension() {
		return dimension;
	}

	public String getInfoObject() {
		return infoObject;
	}

	public String getType() {
		return type;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getAttributeType() {
		return attributeType;
	}

	public String getDimensionText() {
		return dimensionText;
	}

	public String getText() {
		return text;
	}

	public String getAttributeText() {
		return attributeText;
	}

	/*
	 * Human-readable listing of the item's properties, one per line.
	 */
	public String toString() {
		// Each property line starts with a newline, so the result begins with "\n dimension: "
		// followed by the value, and the field name is not listed.
		StringBuffer buffer =  new StringBuffer();
		
		buffer.append(new StringBuffer().append("\n dimension: ").append(this.dimension).toString());
		buffer.append(new StringBuffer().append("\n infoObject: ").append(this.infoObject).toString());
		buffer.append(new StringBuffer().append("\n type: ").append(this.type).toString());
		buffer.append(new StringBuffer().append("\n attribute: ").append(this.attribute).toString());
		buffer.append(new StringBuffer().append("\n attributeType: ").append(this.attributeType).toString());
		buffer.append(new StringBuffer().append("\n dimensionText: ").append(this.dimensionText).toString());
		buffer.append(new StringBuffer().append("\n text: ").append(this.text).toString());
		buffer.append(new StringBuffer().append("\n attributeText: ").append(this.attributeText).toString());
	 
		return buffer.toString();
	}
	public String getFieldName(){
		return fieldName;
	}
}
