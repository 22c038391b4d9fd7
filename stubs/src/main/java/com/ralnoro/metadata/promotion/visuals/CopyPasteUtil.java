/* Stand-in for the framework's CopyPasteUtil: the list of metadata objects cut or copied for pasting (see README, "Stand-ins"). */
package com.ralnoro.metadata.promotion.visuals;

import java.util.ArrayList;
import java.util.List;

/**
 * The copy list; it is cleared when the connection changes.
 */
public final class CopyPasteUtil
{
	private static final List<Object> s_copyList = new ArrayList<Object>();

	private CopyPasteUtil()
	{
	}

	public static synchronized void clearCopyList()
	{
		s_copyList.clear();
	}
}
