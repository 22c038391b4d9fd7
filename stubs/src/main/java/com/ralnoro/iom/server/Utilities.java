/* Stand-in for the vendor's compute (workspace) server: Utilities, the option and format services of a workspace. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.IFormatService;
import com.ralnoro.iom.SAS.IOptionService;
import com.ralnoro.iom.SAS.IUtilities;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SAS.IOptionServicePackage.DataType;
import com.ralnoro.iom.SAS.IOptionServicePackage.DataTypeSeqHolder;
import com.ralnoro.iom.SAS.IOptionServicePackage.GetError;
import com.ralnoro.iom.SAS.IOptionServicePackage.GetErrorSeqHolder;
import com.ralnoro.iom.SAS.IOptionServicePackage.SetError;
import com.ralnoro.iom.SAS.IOptionServicePackage.SetErrorSeqHolder;

import java.util.ArrayList;
import java.util.List;

public class Utilities extends ServerObject implements IUtilities {
	private final Workspace _workspace;
	private final Options _options = new Options();
	private final FormatService _formats = new FormatService();

	Utilities(Workspace workspace) {
		_workspace = workspace;
	}

	public IOptionService OptionService() { return _options; }

	public IFormatService FormatService() { return _formats; }

	/** The workspace's options (LOCALE, ENCODING, VALIDVARNAME and those set by OPTIONS statements). */
	private final class Options extends org.omg.CORBA.LocalObject implements IOptionService {
		public void GetOptions(String[] names, DataTypeSeqHolder types, BooleanSeqHolder isPortable, BooleanSeqHolder isStartupOnly, StringSeqHolder values,
				LongSeqHolder errorIndices, GetErrorSeqHolder errorCodes, StringSeqHolder errorMessages) throws GenericError {
			int n = names.length;
			types.value = new DataType[n];
			isPortable.value = new boolean[n];
			isStartupOnly.value = new boolean[n];
			values.value = new String[n];
			List<Integer> errIdx = new ArrayList<Integer>();
			List<String> errMsg = new ArrayList<String>();
			for (int i = 0; i < n; i++) {
				String v = _workspace.options().get(names[i]);
				// Each option comes back as a string, portable and not startup-only, whatever it
				// holds; an unknown name gets an empty value and a not-found error at its index.
				types.value[i] = DataType.DataTypeString;
				isPortable.value[i] = true;
				values.value[i] = v == null ? "" : v;
				if (v == null) {
					errIdx.add(Integer.valueOf(i));
					errMsg.add("Option " + names[i] + " is not known.");
				}
			}
			errorIndices.value = new int[errIdx.size()];
			errorCodes.value = new GetError[n];
			errorMessages.value = new String[n];
			for (int k = 0; k < errIdx.size(); k++) {
				int i = errIdx.get(k).intValue();
				errorIndices.value[k] = i;
				errorCodes.value[i] = GetError.GetErrorNotFound;
				errorMessages.value[i] = errMsg.get(k);
			}
		}

		public void SetOptions(String[] names, String[] values, LongSeqHolder errorIndices, SetErrorSeqHolder errorCodes, StringSeqHolder errorMessages) throws GenericError {
			// Every name is stored as given, unknown ones included, and no error is ever reported.
			for (int i = 0; i < names.length; i++) _workspace.options().put(names[i], values[i]);
			errorIndices.value = new int[0];
			errorCodes.value = new SetError[names.length];
			errorMessages.value = new String[names.length];
		}
	}
}
