/*
 * Checks that JsDepends turns the require calls in a script into dependency paths for the module
 * "/UI2/demo/main.js". execute returns bare paths, while requireCss, requireJs and toUrl return
 * paths with the "$model" prefix. Each test calls the static methods directly with fixed strings,
 * so the tests share no state.
 */
package com.callavel.min.depends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class JsDependsTest {

	private static final String MODEL = "/UI2/demo/main.js";
	private static final String FILE_URL = "$model/UI2/demo/main.js";

	/**
	 * Comparing sets makes the checks ignore the order of the results and any duplicates in them.
	 */
	private static Set<String> set(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	@Test
	public void executeResolvesEachKindOfRequire() {
		String js = "define(function(require){\n" //
				+ " require('./a');\n" //
				+ " require(\"css!./s\");\n" //
				+ " require(\"res!./r\");\n" //
				+ " require(\"w!./v.w\");\n" //
				+ " require(\"text!./t.html\");\n" //
				+ " require(\"cordova!plugin\");\n" //
				+ " require(\"./q?v=1#f\");\n" //
				+ " require(\"jquery\");\n" //
				+ " require(\"w!./p.a\");\n" //
				+ " obj.require(\"./not\");\n" //
				+ " var u = require.toUrl(\"./img/x.png\");\n" //
				+ " var m = require.toUrl(\"$model/d/q.a\");\n" //
				+ " var n = require.toUrl(\"./u.A\");\n" //
				+ "});\n";
		// Per this expectation, './a' gains ".js" and "css!" gives ".css". "res!" keeps its prefix
		// and gets no extension. A "w!" or toUrl path ending in ".a" or ".A" yields both a ".w"
		// and a ".m.w" path. The query and hash of "./q?v=1#f" are dropped, and "cordova!",
		// "obj.require" and the ".png" extension add nothing extra.
		assertEquals(set("/UI2/demo/a.js", "/UI2/demo/s.css", "res!/UI2/demo/r", "/UI2/demo/v.w", "/UI2/demo/t.html",
				"/UI2/demo/q.js", "/UI2/system/lib/jquery/jquery-1.11.1.min.js", "/UI2/demo/p.w", "/UI2/demo/p.m.w",
				"/UI2/demo/img/x.png", "/UI2/d/q.w", "/UI2/d/q.m.w", "/UI2/demo/u.w", "/UI2/demo/u.m.w"), JsDepends.execute(js, MODEL));
		// Empty source gives an empty result, not null.
		assertTrue(JsDepends.execute("", MODEL).isEmpty());
	}

	@Test
	public void requireCssAndRequireJsListEachOnce() {
		String js = " require(\"css!./s\"); require(\"css!./s\"); require('./a'); require('./a'); require(\"b\");"
				+ " require(\"res!./r\");";
		assertEquals(Arrays.asList("$model/UI2/demo/s.css"), JsDepends.requireCss(js, MODEL));
		// The size check shows that the repeated './a' is listed once. "b", which has no "./",
		// resolves beside the file, and "res!" appears in neither list.
		assertEquals(2, JsDepends.requireJs(js, MODEL).size());
		assertEquals(set("$model/UI2/demo/a.js", "$model/UI2/demo/b.js"), new HashSet<String>(JsDepends.requireJs(js, MODEL)));
	}

	@Test
	public void toUrlResolvesAgainstTheFile() {
		// A bare name resolves in the file's folder just like "./a".
		assertEquals("$model/UI2/demo/a", JsDepends.toUrl(FILE_URL, "a"));
		assertEquals("$model/UI2/demo/a", JsDepends.toUrl(FILE_URL, "./a"));
		assertEquals("$model/UI2/x/a", JsDepends.toUrl(FILE_URL, "../x/a"));
		assertEquals("$model/UI2/z", JsDepends.toUrl(FILE_URL, "/UI2/z"));
		// "$UI" takes the UI folder name from the file url, here "UI2".
		assertEquals("$model/UI2/sys/k", JsDepends.toUrl(FILE_URL, "$UI/sys/k"));
		// A "$model" path is kept as given, even outside UI2.
		assertEquals("$model/UI3/m", JsDepends.toUrl(FILE_URL, "$model/UI3/m"));
		assertEquals("$model/UI2/system/lib/jquery/jquery-1.11.1.min.js", JsDepends.toUrl(FILE_URL, "jquery"));
	}

	@Test
	public void toUrlAndGetUIValueRefuseBadPaths() {
		// From "UI2/demo", three ".." steps already climb past the "$model" root, so the call
		// throws.
		assertThrows(RuntimeException.class, () -> JsDepends.toUrl(FILE_URL, "../../../../x"));
		assertThrows(RuntimeException.class, () -> JsDepends.toUrl(FILE_URL, "../../../x"));
		// "UI2" is expected despite the "$v1" segment before it.
		assertEquals("UI2", JsDepends.getUIValue("$model/$v1/UI2/a"));
		assertThrows(RuntimeException.class, () -> JsDepends.getUIValue(null));
	}
}
