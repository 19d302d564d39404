/*
 * Runs MinDepends.main on a throwaway UI2 tree in a JUnit temp folder and checks the depends XML
 * it writes. config builds demo/demo.min.js.xml with one output and the listed files, plus a
 * second config whose "skipped.js" never exists and is expected to be ignored. One test reads the
 * result back with MinDependsUtils.readFile, and the other checks that bad input throws.
 */
package com.callavel.min.depends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MinDependsTest {

	/**
	 * Each test gets a fresh folder, so the files one test writes never reach another.
	 */
	@TempDir
	Path tmp;

	private String ui() {
		return tmp.resolve("UI2").toString();
	}

	private void write(String path, String content) throws Exception {
		Path file = tmp.resolve("UI2").resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	private void config(String... files) throws Exception {
		StringBuilder members = new StringBuilder();
		for (String f : files) {
			members.append("<file>").append(f).append("</file>");
		}
		// Each call rewrites the whole config, replacing any earlier file list.
		write("demo/demo.min.js.xml", "<root><config><output name=\"out/demo.min.js\"/>" + members
				+ "</config><config><file>skipped.js</file></config></root>");
	}

	@Test
	public void writesDependsBesideEachOutput() throws Exception {
		config("main.js", "b.js", "jquery");
		write("demo/main.js", "define(function(require){\n require(\"css!./a\");\n var b = require('./b');\n"
				+ " var $ = require(\"jquery\");\n});");
		write("demo/b.js", "var c = require(\"../lib/c\");");
		write("system/lib/jquery/jquery-1.11.1.min.js", "var jQuery = {};");

		MinDepends.main(new String[] { ui() });

		// The depends file sits beside the configured output, with ".depends.xml" appended to its
		// name.
		File depends = tmp.resolve("UI2/demo/out/demo.min.js.depends.xml").toFile();
		Map<String, Set<String>> found = new HashMap<String, Set<String>>();
		for (Element e : MinDependsUtils.readFile(depends).getRootElement().elements("file")) {
			// depends holds a comma-joined list, and splitting it into a set ignores order.
			found.put(e.attributeValue("name"), new HashSet<String>(Arrays.asList(e.attributeValue("depends").split(","))));
		}
		Map<String, Set<String>> expected = new HashMap<String, Set<String>>();
		expected.put("/UI2/demo/main.js", new HashSet<String>(
				Arrays.asList("/UI2/demo/a.css", "/UI2/demo/b.js", "/UI2/system/lib/jquery/jquery-1.11.1.min.js")));
		expected.put("/UI2/demo/b.js", new HashSet<String>(Arrays.asList("/UI2/lib/c.js")));
		assertEquals(expected, found);
	}

	@Test
	public void stopsOnBadInput() throws Exception {
		// assertThrows also accepts subclasses, so comparing getClass requires exactly
		// RuntimeException.
		assertEquals(RuntimeException.class, assertThrows(RuntimeException.class, () -> MinDepends.main(new String[0])).getClass());

		write("demo/main.js", "require('./b');");
		// A config entry with a leading slash is rejected.
		config("/main.js");
		assertThrows(RuntimeException.class, () -> MinDepends.main(new String[] { ui() }));

		// A listed file that does not exist also throws.
		config("missing.js");
		assertThrows(RuntimeException.class, () -> MinDepends.main(new String[] { ui() }));
	}
}
