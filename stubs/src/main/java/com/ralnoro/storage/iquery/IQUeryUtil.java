/* Stand-in for the vendor's storage client library: IQUeryUtil, the prompts whose values come from the signed-in user's identity. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.iquery;

import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class IQUeryUtil {
	/** The identity properties a query can be filtered by: user id, person name, identity name and type. */
	private static final String[][] IDENTITY_PROMPTS = {
		{ "Userid", "User ID of the signed-in user" },
		{ "PersonName", "Name of the signed-in person" },
		{ "IdentityName", "Name of the identity (person or group) of the signed-in user" },
		{ "IdentityType", "Type of the identity of the signed-in user (Person or Group)" },
	};

	private IQUeryUtil() {}

	/** One hidden text prompt definition per identity property; the server and logger are not needed to make them. */
	public static List getIdentityDrivenPrompts(MetadataServerInterface server, LoggerFactoryInterface loggerFactory) {
		List<TextDefinition> out = new ArrayList<TextDefinition>();
		for (String[] p : IDENTITY_PROMPTS) {
			TextDefinition d = new TextDefinition();
			d.setPromptName(p[0]);
			d.setPromptLabel(p[0], Locale.getDefault());
			d.setPromptDescription(p[1], Locale.getDefault());
			d.setHidden(true);
			out.add(d);
		}
		return out;
	}
}
