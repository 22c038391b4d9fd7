package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ralnoro.iquery.metadata.MetadataException;

/** The error text the host prints for a failed call. */
class JavaExceptionUtilTest {

	@Test
	void errorTextOfFailedCall() throws Exception {
		ProcInfoMaps proc = Host.connect();
		// no map is open
		MetadataException e = assertThrows(MetadataException.class, () -> proc.addFilter("F", "1=1", null, null));
		proc.destroySession();

		String text = JavaExceptionUtil.getMessageFromException(e, JavaExceptionUtil.GET_DEFAULT, "en_US");
		// the translated message alone; the one-argument form gives the whole stack trace
		assertEquals("No information map is open.", text);
		assertTrue(JavaExceptionUtil.getMessageFromException(e).contains("\tat com.ralnoro.iquery.baseinteg.ProcInfoMaps"));
		assertEquals("", JavaExceptionUtil.getMessageFromException(null, JavaExceptionUtil.GET_ALL, "en_US"));
	}
}
