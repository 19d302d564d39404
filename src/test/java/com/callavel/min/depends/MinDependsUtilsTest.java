/*
 * Checks two MinDependsUtils path helpers on plain strings, with no files needed.
 */
package com.callavel.min.depends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class MinDependsUtilsTest {

	@Test
	public void getRealPathSkipsEmptyNames() {
		// Null and empty names both give null.
		assertNull(MinDependsUtils.getRealPath("/w/UI2", "/w/UI2/d/d.min.js.xml", null));
		assertNull(MinDependsUtils.getRealPath("/w/UI2", "/w/UI2/d/d.min.js.xml", ""));
	}

	@Test
	public void getUrlTurnsBackslashesIntoSlashes() {
		// The UI folder's own name stays at the front of the url.
		assertEquals("/UI2/a/b.js", MinDependsUtils.getUrl("C:\\w\\UI2", "C:\\w\\UI2\\a\\b.js"));
	}
}
