package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.dcwebapp.view.LogFileView;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Shows a file of the server whose path is a request parameter (a job log the console redirects
 * to, a cached XML file). Only files under the root directory are shown: the job log directory
 * unless another one is configured.
 * <p>
 * Spring properties (besides those of the base): fileParameterName [LogFile], rootDirectory,
 * fileName (a file under the root directory that the page always shows, e.g. the job summary
 * index; the request then names none).
 */
public class LogFileController extends BaseNavigationController {

	private String _fileParameterName = "LogFile";
	private String _rootDirectory;
	private String _fileName;

	public void setFileParameterName(String fileParameterName) {
		_fileParameterName = fileParameterName;
	}

	public void setRootDirectory(String rootDirectory) {
		_rootDirectory = rootDirectory;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	protected String getViewTitleKey() {
		return "dc.logFileView.title.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {
		try {
			File root = new File(_rootDirectory != null ? _rootDirectory : QueueUtil.getJobLogDirectoryPath()).getCanonicalFile();
			String path = _fileName != null ? new File(root, _fileName).getPath() : request.getParameter(_fileParameterName);
			if (path == null) {
				throw new IllegalArgumentException("Missing request parameter " + _fileParameterName);
			}
			File file = new File(path).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath() + File.separator)) {
				throw new IllegalArgumentException("File [" + path + "] is outside " + root);
			}
			model.put(LogFileView.MODELATTR_LOG_FILE_NAME, file.getPath());
		} catch (Exception e) {
			throw new QueuingException("Failed to initialize the model for " + getClass().getName(), e);
		}
	}
}
