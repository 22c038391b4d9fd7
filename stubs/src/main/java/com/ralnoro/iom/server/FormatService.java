/* Stand-in for the vendor's compute (workspace) server: FormatService, the server's formats (a small built-in table) and their enumeration. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.BaseType;
import com.ralnoro.iom.SAS.BaseTypeSeqHolder;
import com.ralnoro.iom.SAS.IFormatEnumerator;
import com.ralnoro.iom.SAS.IFormatService;
import com.ralnoro.iom.SAS.IFormatServicePackage.FormattingMethod;
import com.ralnoro.iom.SAS.IFormatServicePackage.FormattingMethodSeqHolder;
import com.ralnoro.iom.SAS.IFormatServicePackage.IFType;
import com.ralnoro.iom.SAS.IFormatServicePackage.IFTypeSeqHolder;
import com.ralnoro.iom.SAS.IFormatServicePackage.ImplType;
import com.ralnoro.iom.SAS.IFormatServicePackage.ImplTypeSeqHolder;
import com.ralnoro.iom.SAS.IFormatServicePackage.NameMatchOp;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.omg.CORBA.IntHolder;

/**
 * Every entry of the table is a format, so a request for informats alone finds nothing here, while
 * the real server lists informats as well.
 */
public class FormatService extends ServerObject implements IFormatService {
	/** name, base type (N/C), min, max, default width, max, default decimals, method (N/C/D), keywords, description, example. */
	private static final String[][] FORMATS = {
		{ "BEST", "N", "1", "32", "12", "0", "0", "N", "numeric", "Best notation for the value", "1234.5" },
		{ "COMMA", "N", "1", "32", "6", "31", "0", "N", "numeric", "Commas between groups of three digits", "1,234.50" },
		{ "DOLLAR", "N", "2", "32", "6", "31", "0", "N", "currency", "Dollar sign, commas and decimal point", "$1,234.50" },
		{ "PERCENT", "N", "4", "32", "6", "31", "0", "N", "numeric", "Percentage", "12%" },
		{ "Z", "N", "1", "32", "1", "31", "0", "N", "numeric", "Leading zeros", "001234" },
		{ "DATE", "N", "5", "11", "7", "0", "0", "D", "date", "Date as ddmmmyy or ddmmmyyyy", "17DEC2026" },
		{ "MMDDYY", "N", "2", "10", "8", "0", "0", "D", "date", "Date as mm/dd/yy or mm/dd/yyyy", "12/17/2026" },
		{ "YEAR", "N", "2", "32", "4", "0", "0", "D", "date", "Year of a date", "2026" },
		{ "DATETIME", "N", "7", "40", "16", "39", "0", "D", "datetime", "Date and time as ddmmmyy:hh:mm:ss", "17DEC26:01:02:03" },
		{ "TIME", "N", "2", "20", "8", "19", "0", "D", "time", "Time as hh:mm:ss", "01:02:03" },
		{ "$CHAR", "C", "1", "32767", "8", "0", "0", "C", "character", "Character data with blanks kept", "abc" },
		{ "$", "C", "1", "32767", "1", "0", "0", "C", "character", "Standard character data", "abc" },
		{ "$UPCASE", "C", "1", "32767", "8", "0", "0", "C", "character", "Character data in upper case", "ABC" },
	};

	/** The built-in formats that match the filters (empty filter arrays match all). */
	public IFormatEnumerator EnumerateFormats(IFType[] types, NameMatchOp op, String name, BaseType[] baseTypes, ImplType[] implTypes, String keyword,
			FormattingMethod[] methods, IntHolder numberFound) throws GenericError {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] f : FORMATS) {
			BaseType bt = f[1].equals("N") ? BaseType.BaseTypeNumeric : BaseType.BaseTypeCharacter;
			if (types != null && types.length > 0 && !Arrays.asList(types).contains(IFType.IFTypeFormat)) continue;
			if (baseTypes != null && baseTypes.length > 0 && !Arrays.asList(baseTypes).contains(bt)) continue;
			// Each entry counts as installed, so asking only for user-defined formats finds
			// nothing, whereas the real server also has formats that users define.
			if (implTypes != null && implTypes.length > 0 && !Arrays.asList(implTypes).contains(ImplType.ImplTypeSASInstalled)) continue;
			if (methods != null && methods.length > 0 && !Arrays.asList(methods).contains(method(f))) continue;
			// The op argument is not read: a name always matches as a case-insensitive substring,
			// while the real service uses op to choose the kind of match.
			if (name != null && !name.isEmpty() && !f[0].toUpperCase(Locale.ROOT).contains(name.toUpperCase(Locale.ROOT))) continue;
			if (keyword != null && !keyword.isEmpty() && !f[8].contains(keyword.toLowerCase(Locale.ROOT))) continue;
			found.add(f);
		}
		numberFound.value = found.size();
		return new Enumerator(found);
	}

	private static FormattingMethod method(String[] f) {
		return f[7].equals("N") ? FormattingMethod.FormattingMethodNumeric : f[7].equals("C") ? FormattingMethod.FormattingMethodCharacter : FormattingMethod.FormattingMethodDateTime;
	}

	private static final class Enumerator extends org.omg.CORBA.LocalObject implements IFormatEnumerator {
		private final List<String[]> _formats;

		Enumerator(List<String[]> formats) {
			_formats = formats;
		}

		public int NumFormats() { return _formats.size(); }

		public void GetInfo(int start, int count, IFTypeSeqHolder types, StringSeqHolder canonicalNames, BaseTypeSeqHolder baseTypes,
				LongSeqHolder minimumWidths, LongSeqHolder maximumWidths, LongSeqHolder defaultWidths, LongSeqHolder minimumDecimals,
				LongSeqHolder maximumDecimals, LongSeqHolder defaultDecimals, LongSeqHolder justifications, ImplTypeSeqHolder implTypes,
				FormattingMethodSeqHolder formattingMethods, StringSeqHolder correspondings, StringSeqHolder keywords, StringSeqHolder descriptions,
				StringSeqHolder examples) throws GenericError {
			int n = Math.max(0, Math.min(count, _formats.size() - start));
			types.value = new IFType[n];
			canonicalNames.value = new String[n];
			baseTypes.value = new BaseType[n];
			minimumWidths.value = new int[n];
			maximumWidths.value = new int[n];
			defaultWidths.value = new int[n];
			minimumDecimals.value = new int[n];
			maximumDecimals.value = new int[n];
			defaultDecimals.value = new int[n];
			justifications.value = new int[n];
			implTypes.value = new ImplType[n];
			formattingMethods.value = new FormattingMethod[n];
			correspondings.value = new String[n];
			keywords.value = new String[n];
			descriptions.value = new String[n];
			examples.value = new String[n];
			for (int i = 0; i < n; i++) {
				String[] f = _formats.get(start + i);
				types.value[i] = IFType.IFTypeFormat;
				canonicalNames.value[i] = f[0];
				baseTypes.value[i] = f[1].equals("N") ? BaseType.BaseTypeNumeric : BaseType.BaseTypeCharacter;
				minimumWidths.value[i] = Integer.parseInt(f[2]);
				maximumWidths.value[i] = Integer.parseInt(f[3]);
				defaultWidths.value[i] = Integer.parseInt(f[4]);
				maximumDecimals.value[i] = Integer.parseInt(f[5]);
				defaultDecimals.value[i] = Integer.parseInt(f[6]);
				justifications.value[i] = f[1].equals("N") ? 1 : 0;
				implTypes.value[i] = ImplType.ImplTypeSASInstalled;
				formattingMethods.value[i] = method(f);
				correspondings.value[i] = f[1].equals("N") ? f[0] : f[0].substring(1);
				keywords.value[i] = f[8];
				descriptions.value[i] = f[9];
				examples.value[i] = f[10];
			}
		}

		public void Close() throws GenericError {}
	}
}
