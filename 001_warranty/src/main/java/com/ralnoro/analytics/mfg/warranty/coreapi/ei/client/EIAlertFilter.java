package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EIAccess;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserPrivs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which alerts of a category are listed: all of them, or only those the user subscribed to.
 */
public class EIAlertFilter extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final EIAlertFilter ALL_ALERTS = new EIAlertFilter(1, "ALL_ALERTS");
	public static final EIAlertFilter MY_SUBSCRIBED_ALERTS = new EIAlertFilter(2, "MY_SUBSCRIBED_ALERTS");

	private EIAlertFilter(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * The filters the user may choose: both with full access, only the subscribed alerts with
	 * restricted access, none when access is denied.
	 */
	public static List getEIAlertFiltersBasedOnPrivilege(UserPrivs privs) {
		List filters = new ArrayList();
		EIAccess access = privs == null ? EIAccess.DENIED : privs.getEIAccess();
		if (EIAccess.FULL.equals(access)) {
			filters.add(ALL_ALERTS);
		}
		if (!EIAccess.DENIED.equals(access)) {
			filters.add(MY_SUBSCRIBED_ALERTS);
		}
		return filters;
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return getBundleString(EIAlertFilter.class, "EIAlertFilter." + rbKey + ".txt", locale);
	}
}
