/* Stand-in for the vendor platform's OMI repository base class (see README, "Stand-ins"). */
package com.ralnoro.services.information;

/** The repositories of the metadata server; see OMIServerRepository. */
public abstract class OMIRepository implements OMIRepositoryInterface {
	/** The information service of this process. */
	public static InformationServiceInterface getInformationService() {
		return InformationService.getDefault();
	}
}
