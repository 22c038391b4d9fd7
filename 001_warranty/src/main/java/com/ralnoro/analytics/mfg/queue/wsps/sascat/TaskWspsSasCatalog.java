package com.ralnoro.analytics.mfg.queue.wsps.sascat;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.SASLogRetriever;
import com.ralnoro.analytics.mfg.queue.task.BaseTask;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogSummary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A task that reads entries of catalogs on the compute server, in the owning job's session.
 * Subclasses do their work in {@link #execute()} and read entries with
 * {@link #readCatalogEntry(String, String, String)}.
 */
public abstract class TaskWspsSasCatalog extends BaseTask {

	private static final String CATALOG_APP = "queueCatalog";

	protected TaskWspsSasCatalog(JobInterface owningJob) {
		super(owningJob);
	}

	/**
	 * Reads a text entry of a catalog: the code run on the compute server writes each line of
	 * the entry to the log, where it is picked up.
	 *
	 * @param libName library of the catalog, e.g. "work"
	 * @param catalogName name of the catalog
	 * @param entryName entry name with its type, e.g. "metag.xml"
	 * @return the text of the entry, lines separated by new lines
	 * @throws FileNotFoundException when the catalog has no such entry
	 */
	public String readCatalogEntry(String libName, String catalogName, String entryName) throws FileNotFoundException, QueuingException {
		String entry = libName + "." + catalogName + "." + entryName;
		String[] code = {
			"filename _qcat catalog \"" + entry + "\";",
			"data _null_;",
			"   if fexist('_qcat') = 0 then put \"" + SASLogRetriever.formatSolutionMessage(CATALOG_APP, "MISSING\";"),
			"   else do;",
			"      infile _qcat lrecl=32767;",
			"      input;",
			"      put \"" + SASLogRetriever.formatSolutionMessage(CATALOG_APP, "LINE=\" _infile_;"),
			"   end;",
			"run;",
			"filename _qcat clear;"
		};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < code.length; i++) {
			sb.append(code[i]).append('\n');
		}
		List<String> log = getOwningJob().getWorkspaceSession().submit(sb.toString());
		SASLogSummary summary = SASLogRetriever.summarize(log);
		StringBuilder content = null;
		boolean missing = false;
		for (SASLogLineItem item : summary.getApplicationUserMessages()) {
			if (!CATALOG_APP.equals(item.getAppName())) {
				continue;
			}
			String message = item.getMessage();
			if (message.startsWith("LINE=")) {
				if (content == null) {
					content = new StringBuilder();
				} else {
					content.append('\n');
				}
				content.append(message.substring("LINE=".length()));
			} else if ("MISSING".equals(message)) {
				missing = true;
			}
		}
		if (missing || (content == null && summary.hasErrors())) {
			throw new FileNotFoundException("Catalog entry " + entry + " not found" + QueueClientUtil.EL + summary.getLogText());
		}
		if (content == null) {
			return "";
		}
		return content.toString();
	}

	/**
	 * Asks the compute server whether a catalog holds an entry.
	 *
	 * @param libName library of the catalog
	 * @param catalogName name of the catalog
	 * @param entryName entry name with its type
	 * @return true when the entry exists
	 */
	public boolean getCatalogEntryExists(String libName, String catalogName, String entryName) throws QueuingException {
		String entry = libName + "." + catalogName + "." + entryName;
		String code = "data _null_;\n"
			+ "   if cexist(\"" + entry + "\") then put \"" + SASLogRetriever.formatSolutionMessage(CATALOG_APP, "EXISTS\";") + "\n"
			+ "run;\n";
		List<String> log = getOwningJob().getWorkspaceSession().submit(code);
		for (SASLogLineItem item : SASLogRetriever.summarize(log).getApplicationUserMessages()) {
			if (CATALOG_APP.equals(item.getAppName()) && "EXISTS".equals(item.getMessage())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a text entry of a catalog into a file.
	 *
	 * @param toFile the file written (replaced when it exists); its folder is created when missing
	 */
	public void readCatalogEntry(String libName, String catalogName, String entryName, File toFile) throws IOException, QueuingException {
		String content = readCatalogEntry(libName, catalogName, entryName);
		File dir = toFile.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		Writer w = new OutputStreamWriter(new FileOutputStream(toFile), StandardCharsets.UTF_8);
		try {
			w.write(content);
		} finally {
			w.close();
		}
	}

	/**
	 * Writes an entry of a catalog (replacing it when it exists): the bytes go to the compute
	 * server as hexadecimal data lines of the code that writes the entry.
	 */
	public void writeCatalogEntry(String libName, String catalogName, String entryName, byte[] content) throws QueuingException {
		StringBuilder sb = new StringBuilder();
		sb.append("filename _qcat catalog \"").append(libName).append('.').append(catalogName).append('.').append(entryName).append("\";\n");
		sb.append("data _null_;\n   file _qcat recfm=n;\n   infile datalines;\n   input b $hex2. @@;\n   put b $char1. @@;\ndatalines;\n");
		for (int i = 0; i < content.length; i++) {
			sb.append(String.format("%02X", content[i] & 0xff));
			if (i % 32 == 31 || i == content.length - 1) {
				sb.append('\n');
			}
		}
		sb.append(";\nrun;\nfilename _qcat clear;\n");
		List<String> log = getOwningJob().getWorkspaceSession().submit(sb.toString());
		SASLogSummary summary = SASLogRetriever.summarize(log);
		if (!summary.getErrorLines().isEmpty()) {
			throw new QueuingException("Failed to write catalog entry " + libName + "." + catalogName + "." + entryName + ": " + summary.getErrorLines());
		}
	}
}
