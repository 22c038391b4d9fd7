package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * An object that can be usable or not.
 */
public interface UsabilityInterface
{
    List<Reason> getReasonsUnusable();

    boolean isUsableInQuery();
}
