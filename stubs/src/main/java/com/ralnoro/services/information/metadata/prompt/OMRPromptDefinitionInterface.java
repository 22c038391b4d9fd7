/* Stand-in for the vendor platform's OMRPromptDefinitionInterface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.prompt;

public interface OMRPromptDefinitionInterface {
}
