package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.util.UsageVersion;

/**
 * The usage versions of information maps stored on the metadata server: the version a map is
 * written with tells which releases can read it.
 */
public final class IQUsageVersions {

    /** Version of objects stored with no version. */
    public static final UsageVersion VERSION_ZERO = new UsageVersion(0, 0);

    /** Version of the 9.2 storage format of information maps. */
    public static final UsageVersion VERSION_92 = ModelVersion.VERSION_92.getEquivalentUsageVersion();

    /** Maps stored with an older version are upgraded when they are opened. */
    public static final UsageVersion INFOMAP_UPGRADE_VERSION = VERSION_92;

    /** Version this software writes. */
    public static final UsageVersion CURRENT_VERSION = ModelVersion.THIS_SOFTWARE_VERSION.getEquivalentUsageVersion();

    private IQUsageVersions() {
    }

    /** @return the later of the two versions (a null one is ignored). */
    public static UsageVersion max(UsageVersion v1, UsageVersion v2) {
        if (v1 == null) {
            return v2;
        }
        if (v2 == null) {
            return v1;
        }
        return v1.compareTo(v2) >= 0 ? v1 : v2;
    }
}
