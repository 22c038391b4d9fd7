/* Stand-in for the vendor's JDBC driver to the compute server (rio): RIOException, an error of the driver. See README, "Stand-ins". */
package com.ralnoro.rio;

import java.sql.SQLException;

public class RIOException extends SQLException {
	public RIOException(String reason) { super(reason); }

	public RIOException(String reason, Throwable cause) { super(reason, cause); }
}
