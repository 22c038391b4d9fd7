/* Stand-in for the vendor platform's PromptsPersistUtil (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.prompt;

public class PromptsPersistUtil {
}
