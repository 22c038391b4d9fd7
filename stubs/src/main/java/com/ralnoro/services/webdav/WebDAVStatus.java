/* Stand-in for the vendor platform's WebDAV status codes (see README, "Stand-ins"). */
package com.ralnoro.services.webdav;

public final class WebDAVStatus {
	private WebDAVStatus() {
	}

	/** The reason phrase of an HTTP/WebDAV status code, or null for an unknown code. */
	public static String getStatusText(int status) {
		switch (status) {
		case 200: return "OK";
		case 201: return "Created";
		case 204: return "No Content";
		case 207: return "Multi-Status";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 409: return "Conflict";
		case 412: return "Precondition Failed";
		case 423: return "Locked";
		case 500: return "Internal Server Error";
		case 503: return "Service Unavailable";
		case 507: return "Insufficient Storage";
		default: return null;
		}
	}
}
