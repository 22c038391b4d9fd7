/*
 * Orders LinkedIdentityInfo entries by name using a locale-aware comparator. When isPersonsFirst
 * is set, every non-group entry sorts ahead of every group before names are compared. The public
 * constructor chosen decides the name comparator: a locale string goes through the queue client
 * MiscUtil, and a Locale goes through WebUtil.
 */
package com.ralnoro.analytics.mfg.warranty.core.util;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.warranty.dcwebapp.util.WebUtil;

import java.util.Comparator;
import java.util.Locale;

public class LinkedIdentityInfoComparator implements Comparator
{
    private Comparator comparator = null;
    private boolean isPersonsFirst;

    private LinkedIdentityInfoComparator(boolean isPersonsFirst)
    {
        this.isPersonsFirst = isPersonsFirst;
    }

    public LinkedIdentityInfoComparator(String locale, boolean isPersonsFirst)
    {
        this(isPersonsFirst);
        comparator =
            com.ralnoro.analytics.mfg.queueapi.client.MiscUtil.getComparator(locale, true);
    }

    public LinkedIdentityInfoComparator(Locale locale, boolean isPersonsFirst)
    {
        this(isPersonsFirst);
        comparator = WebUtil.getComparator(locale, true);
    }

    public int compare(Object o1, Object o2)
    {
        try
        {
            LinkedIdentityInfo info1 = (LinkedIdentityInfo) o1;
            LinkedIdentityInfo info2 = (LinkedIdentityInfo) o2;
            // Only pairs of different kinds are decided here. For example, if info1 is a group and
            // info2 is not, the result is 1, so info1 sorts later. Pairs of the same kind fall
            // through to name order.
            if (isPersonsFirst && info1.getIsGroup() != info2.getIsGroup())
            {
                int compareValue = -1;
                if (info1.getIsGroup())
                {
                    compareValue = 1;
                }
                return compareValue;
            }

            return comparator.compare(info1.getName(), info2.getName());
        }
        catch (Exception e)
        {
            // Any failure, including a cast of a foreign type, surfaces unchecked because compare
            // cannot declare checked exceptions.
            throw new RuntimeException("Failed to sort metadata objects", e);
        }
    }
}
