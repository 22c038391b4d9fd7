package com.ralnoro.analytics.mfg.queue.dcwebapp.view;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Shows a text file of the server (a job log, a cached XML file) as preformatted text. The path
 * is the model attribute {@value #MODELATTR_LOG_FILE_NAME}.
 */
public class LogFileView extends BaseEmbeddedHtmlView {

	public static final String MODELATTR_LOG_FILE_NAME = "modattrLogFileName";

	protected void registerRequiredModelAttributeNames(List<String> requiredNames) {
		requiredNames.add(MODELATTR_LOG_FILE_NAME);
	}

	protected void getPageContent(StringBuffer sb, Map<String, Object> model) throws Exception {
		String path = (String)model.get(MODELATTR_LOG_FILE_NAME);
		File file = new File(path);
		sb.append("<p><b>").append(escape(file.getAbsolutePath())).append("</b></p>");
		if (!file.isFile()) {
			String message = RB.getStringResource("dc.logFile.notFound.fmt.txt", getUserLocale(model));
			sb.append("<p>").append(escape(MessageFormat.format(message, file.getAbsolutePath()))).append("</p>");
			return;
		}
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		sb.append("<pre>").append(escape(content)).append("</pre>");
	}
}
