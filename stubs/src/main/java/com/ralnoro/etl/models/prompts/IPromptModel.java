/* Stand-in for the ETL model layer's IPromptModel: the prompts (options) of a transform (see README, "Stand-ins"). */
package com.ralnoro.etl.models.prompts;

/**
 * The options of a transform, shown by an options tab.
 */
public interface IPromptModel
{
}
