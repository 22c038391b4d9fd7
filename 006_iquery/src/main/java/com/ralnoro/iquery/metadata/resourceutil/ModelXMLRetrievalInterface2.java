/*
 * Contract for an object that holds a model's XML together with a target ID, source and target
 * Sbip URLs, an import-validity flag, a base resource tree, a prompts flag, transformation sources
 * and a public type. processModelXML takes source XML and returns a String, and it may throw
 * MetadataException.
 */
package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.resourceutil.physical.PhysicalResourceTree2;

import java.util.List;

public interface ModelXMLRetrievalInterface2 {

	public abstract String getModelXML();

	public abstract Object getMap();

	public abstract String getTargetID();

	public abstract String getSourceSbipUrl();

	public abstract String getTargetSbipUrl();

	public abstract boolean isValidForImport();

	public abstract void setIsValidForImport(boolean isValidForImport);

	public abstract String processModelXML(String sourceXML) throws MetadataException;

	public abstract void setBaseResourceTree(PhysicalResourceTree2 baseResourceTree);

	public abstract PhysicalResourceTree2 getBaseResourceTree();

	public abstract void setContainsPrompts(boolean containsPrompts);

	public abstract boolean getContainsPrompts();

	public abstract void setTranformationSources(List sources);

	public abstract List getTranformationSources();

	public abstract String getPublicType();

	public abstract void setPublicType(String publicType);

}
