/*
 * A resource reference tagged as a prompt, which toString writes with the Prompt:: qualifier in
 * front.
 */
package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * Identifies a reference to the value of a prompt:
 * <code>Prompt::&lt;&lt;id&gt;&gt;</code>.
 */
public class PromptResourceIdentifier extends ResourceIdentifier {

    public PromptResourceIdentifier(ResourceIdentifier parent, String resourceString, int startIndex, int endIndex) {

        super(PROMPT_RESOURCE_IDENTIFIER, parent, resourceString, startIndex, endIndex);
    }

    /**
     * Builds a single segment with no parent and indices of -1 from a resource already resolved,
     * so getResource returns it at once; getIdentityString may throw MetadataException.
     */
    public PromptResourceIdentifier(Resource resource) throws MetadataException {

        super(PROMPT_RESOURCE_IDENTIFIER, null, resource.getBusinessModelResource().getIdentityString(), -1, -1);
        setResource(resource);
    }

    protected String getQualifier() {

        return "Prompt::";
    }
}
