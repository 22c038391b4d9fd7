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
		// a missing folder: said once, though the message and its cause both say it
		MetadataException noFolder = assertThrows(MetadataException.class, () -> proc.newMap(
				new String[] { "/Shared Data/Nope", "M", null, null }, null, new boolean[9]));
		proc.destroySession();

		String text = JavaExceptionUtil.getMessageFromException(e, JavaExceptionUtil.GET_DEFAULT, "en_US");
		// the translated message alone; the one-argument form gives the whole stack trace
		assertEquals("No information map is open.", text);
		assertEquals("The folder /Foundation/Shared Data/Nope does not exist.",
				JavaExceptionUtil.getMessageFromException(noFolder, JavaExceptionUtil.GET_DEFAULT, "en_US"));
		assertTrue(JavaExceptionUtil.getMessageFromException(e).contains("\tat com.ralnoro.iquery.baseinteg.ProcInfoMaps"));
		assertEquals("", JavaExceptionUtil.getMessageFromException(null, JavaExceptionUtil.GET_ALL, "en_US"));
	}
}
