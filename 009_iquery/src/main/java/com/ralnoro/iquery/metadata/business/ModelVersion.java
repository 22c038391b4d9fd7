/*
 * Models a version string of dotted integers and orders versions by their first three numbers,
 * then by the full text when those tie. The constructor parses the text once into major, release
 * and modification numbers. compareTo, the earlier/later helpers and equals all read those
 * numbers. Instances never change after construction, and the constants name known versions, with
 * THIS_SOFTWARE_VERSION aliasing VERSION_94.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.util.UsageVersion;

public class ModelVersion
implements Comparable
{
    public static final ModelVersion VERSION_912 = new ModelVersion("9.1.2");
    public static final ModelVersion VERSION_913 = new ModelVersion("9.1.3");
    public static final ModelVersion VERSION_913_2 = new ModelVersion("9.1.3.2");
    public static final ModelVersion VERSION_913_3 = new ModelVersion("9.1.3.3");

    /** The two forms of the 9.2 pre-releases; maps in the first are no longer read. */
    public static final ModelVersion VERSION_pre92a = new ModelVersion("9.1.9.1");
    public static final ModelVersion VERSION_pre92b = new ModelVersion("9.1.9.2");
    public static final ModelVersion VERSION_92 = new ModelVersion("9.2");
    /** 9.2 maintenance 3: data selections with a data locale. */
    public static final ModelVersion VERSION_92M3 = new ModelVersion("9.2.3");
    public static final ModelVersion VERSION_93 = new ModelVersion("9.3");
    /** 9.3 with the group and sort formatting of data items. */
    public static final ModelVersion VERSION_93a = new ModelVersion("9.3.1");
    public static final ModelVersion VERSION_94 = new ModelVersion("9.4");

    public static final ModelVersion THIS_SOFTWARE_VERSION = VERSION_94;

    private int _version;
    private int _release;
    private int _modification;
    private String _stringValue;

    private static final char DOT = '.'; //$NON-NLS-1$

    /**
     * Splits at up to three dots, and missing parts become 0, so "9.2" parses as 9/2/0. A
     * non-numeric or empty part, such as "9.x" or "", makes Integer.parseInt throw
     * NumberFormatException.
     */
    public ModelVersion (String ver)
    {
        if (ver == null)
        {
            throw new IllegalArgumentException();
        }

        String major = null;
        String minor = null;
        String subMinor = null;

        int dot = ver.indexOf(DOT);
        if (dot != -1)
        {
            major = ver.substring(0, dot);
            dot = ver.indexOf(DOT, dot + 1);
            if (dot != -1)
            {
                minor = ver.substring(major.length() + 1, dot);
                dot = ver.indexOf(DOT, dot + 1);
                if (dot != -1)
                {
                    subMinor = ver.substring(major.length() + 1 + minor.length() + 1, dot);
                }
                else
                {
                    subMinor = ver.substring(major.length() + 1 + minor.length() + 1);
                }
            }
            else
            {
                minor = ver.substring(major.length() + 1);
            }
        }
        else
        {
            major = ver;
        }

        _stringValue = ver;
        _version = (major != null) ? Integer.parseInt(major) : 0;
        _release = (minor != null) ? Integer.parseInt(minor) : 0;
        _modification = (subMinor != null) ? Integer.parseInt(subMinor) : 0;
    }

    public String toString ()
    {
        return _stringValue;
    }

    public int compareTo (Object o)
    {
        // The cast comes before the null check, so a non-ModelVersion argument fails with
        // ClassCastException while null reaches the explicit NullPointerException.
        ModelVersion other = (ModelVersion) o;
        if (other == null)
        {
            throw new NullPointerException();
        }

        int result = 0;
        if (_version < other._version)
        {
            result = -1;
        }
        else if (_version > other._version)
        {
            result = 1;
        }
        else if (_release < other._release)
        {
            result = -1;
        }
        else if (_release  > other._release)
        {
            result = 1;
        }
        else if (_modification < other._modification)
        {
            result = -1;
        }
        else if (_modification > other._modification)
        {
            result = 1;
        }
        else
        {
            result = _stringValue.compareTo(other._stringValue);
        }
        return result;
    }

    /**
     * @return the usage version of the metadata format that holds models of this version: its
     *         major and minor numbers
     */
    public UsageVersion getEquivalentUsageVersion ()
    {
        // The modification number is dropped: 9.2.3 maps to usage version 9.2.
        return new UsageVersion(_version, _release);
    }

    public boolean laterThan (ModelVersion other)
    {
        return compareTo(other) > 0;
    }

    public boolean earlierThan (ModelVersion other)
    {
        return compareTo(other) < 0;
    }

    public boolean laterThanOrSame (ModelVersion other)
    {
         return ! earlierThan(other);
    }

    public boolean earlierThanOrSame (ModelVersion other)
    {
         return ! laterThan(other);
    }

    public boolean equals(Object o)
    {
        boolean eq = false;
        if (o instanceof ModelVersion)
        {
            // True only when compareTo returns 0, which needs identical text, so hashCode on the
            // string value stays consistent with equals.
            eq = (compareTo((ModelVersion) o) == 0);
        }
        return eq;
    }

    public int hashCode()
    {
        return _stringValue.hashCode();
    }
}
