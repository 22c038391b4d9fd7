package com.ralnoro.iquery.metadata.business;

/**
 * One entry of the change history of a model.
 */
public class ChangeHistoryItem
{
}
