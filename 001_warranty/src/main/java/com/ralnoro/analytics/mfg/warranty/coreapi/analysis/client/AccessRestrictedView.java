package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;

/**
 * Shown in place of a result the user may not see, with the reason.
 */
public class AccessRestrictedView extends AnalysisView {
	private static final long serialVersionUID = 16448L;

	private final ErrorCode _errorCode;

	public AccessRestrictedView(ErrorCode errorCode) {
		_errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return _errorCode;
	}
}
