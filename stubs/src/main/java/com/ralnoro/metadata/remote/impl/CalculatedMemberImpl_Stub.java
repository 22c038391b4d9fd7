/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CalculatedMemberImpl_Stub (the client-side class of a CalculatedMember). */
package com.ralnoro.metadata.remote.impl;

public class CalculatedMemberImpl_Stub extends CalculatedMemberImpl {
}
