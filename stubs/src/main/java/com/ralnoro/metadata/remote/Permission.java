/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Permission, a permission (Name, Type = Grant or Deny). */
package com.ralnoro.metadata.remote;

public interface Permission extends PrimaryType {}
