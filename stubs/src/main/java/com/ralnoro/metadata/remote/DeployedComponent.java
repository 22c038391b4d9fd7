/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DeployedComponent, a deployed software component. */
package com.ralnoro.metadata.remote;

public interface DeployedComponent extends PrimaryType {}
