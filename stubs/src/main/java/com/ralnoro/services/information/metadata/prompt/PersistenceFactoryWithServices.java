/* Stand-in for the vendor platform's PersistenceFactoryWithServices (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.prompt;

public class PersistenceFactoryWithServices {
}
