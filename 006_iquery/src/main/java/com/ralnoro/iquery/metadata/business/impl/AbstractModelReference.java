package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;

/**
 * A persisted reference from one model to another (e.g. from a data selection to the information
 * map it is built on): the identity of the referenced model and where it is stored. Models offered
 * for reuse during a read are keyed by their reference.
 */
public abstract class AbstractModelReference extends AbstractModelItem implements BusinessModelReferenceInfo {

    /** @return the identity of the referenced model. */
    public abstract String getReferencedContainerIdentity();

    /** @return the identities of the referenced models, separated by ", " (for messages). */
    public static String commaSeparatedListOfIDs(AbstractModelReference[] refs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < refs.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(refs[i] == null ? null : refs[i].getReferencedContainerIdentity());
        }
        return sb.toString();
    }
}
