/*
 * Scans JavaScript text for require("...") and require.toUrl("...") calls and turns each quoted
 * argument into a dependency path. executeRegex finds the raw arguments, splits off any "name!"
 * loader prefix, swaps short names from MAPPING and resolves the rest against the calling script
 * through toUrl. execute then cuts query and fragment parts, handles loader prefixes and adds file
 * extensions. getUIValue picks the UI segment of a path, which toUrl hands to SystemUtils. All
 * members are static and keep no state between calls.
 */
package com.callavel.min.depends;

import com.callavel.common.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsDepends {

	/** require引入 的正则表达式 */
	public final static String REQUIRE_REG = "[^.]\\s*require\\s*\\(\\s*[\"']([^'\"\\s]+)[\"']\\s*\\)";

	/** css!前缀 */
	public static final String CSS = "css!";
	public static final String RES = "res!";
	public static final String W = "w!";
	public static final String CORDOVA = "cordova!";

	public static final String CORDOVA_REG = "[\"']" + CORDOVA + "([^'\"\\s]+)[\"']";

	/** require引入toUrl的正则表达式 */
	public final static String REQUIRE_TO_URL_REG = "[^.]\\s*require\\.toUrl\\s*\\(\\s*[\"']([^'\"\\s]+)[\"']\\s*\\)";

	/**
	 * execute runs both patterns, but only REQUIRE_REG results get loader-prefix and extension
	 * handling; toUrl arguments keep the path as written.
	 */
	public final static String[] REGS = new String[] { REQUIRE_REG, REQUIRE_TO_URL_REG };

	/** 简写映射 */
	public final static Map<String, String> MAPPING;
	static {
		MAPPING = new HashMap<String, String>();
		MAPPING.put("jquery", "$UI/system/lib/jquery/jquery-1.11.1.min");
		MAPPING.put("bind", "$UI/system/lib/bind/bind");
		MAPPING.put("text", "$UI/system/lib/require/text.2.0.10");
		MAPPING.put("modernizr", "$UI/system/lib/base/modernizr-2.8.3.min");
		MAPPING.put("bootstrap", "$UI/system/components/bootstrap/lib/js/bootstrap");
	}

	/**
	 * 执行
	 * 
	 * @param jsText
	 * @param jsModel
	 * @return
	 */
	public static Set<String> execute(String jsText, String jsModel) {
		Set<String> result = new HashSet<String>();
		if (SystemUtils.isNotEmptyString(jsText)) {
			for (String regex : REGS) {
				for (String depend : executeRegex(jsText, regex, jsModel)) {
					String prefix = "";
					// Query is cut before fragment, so "a/b?v=1#x" becomes "a/b".
					if (depend.contains("?")) {
						depend = depend.substring(0, depend.indexOf("?"));
					}
					if (depend.contains("#")) {
						depend = depend.substring(0, depend.indexOf("#"));
					}
					if (regex.equals(REQUIRE_REG)) {
						// "css!X" becomes "X.css", "w!X" becomes "X", "res!X" keeps its "res!"
						// prefix when added to the result, cordova! entries are dropped, and any
						// other "p!X" simply becomes "X".
						if (depend.contains("!")) {
							if (depend.startsWith(CSS)) {
								depend = depend + ".css";
							} else if (depend.startsWith(RES)) {
								prefix = RES;
							} else if (depend.startsWith(W)) {
								prefix = "";
							} else if (depend.startsWith(CORDOVA)) {
								// 放过,不处理
								continue;
							}
							depend = depend.substring(depend.indexOf("!") + 1);
						} else {
							depend = depend + ".js";
						}
					}
					String model = SystemUtils.removeModelVar(depend);
					// A ".a" or ".A" dependency yields two entries. For a model under "/UI2", "/UI2/d/p.a"
					// gives "/UI2/d/p.w" and "/UI2/d/p.m.w"; a path not starting with the UI
					// segment gets it prepended first.
					if (model.endsWith(".a") || model.endsWith(".A")) {
						if (!model.startsWith("/" + getUIValue(jsModel) + "/")) {
							model = "/" + getUIValue(jsModel) + model;
						}
						// Drops the trailing ".a" or ".A".
						String modelPrefix = model.substring(0, model.length() - 2);
						result.add(prefix + modelPrefix + ".w");
						result.add(prefix + modelPrefix + ".m.w");
					} else {
						result.add(prefix + model);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 分析CSS依赖文件
	 * 
	 * @param jsText
	 * @return
	 */
	public static List<String> requireCss(String jsText, String jsModel) {
		// Keeps css! matches as "path.css" without the prefix, in the iteration order of
		// executeRegex's set; query and fragment parts are not cut here.
		List<String> result = new ArrayList<String>();
		for (String depend : executeRegex(jsText, REQUIRE_REG, jsModel)) {
			if (depend.startsWith(CSS)) {
				depend = depend + ".css";
				depend = depend.substring(depend.indexOf("!") + 1);
				if (!result.contains(depend)) {
					result.add(depend);
				}
			}
		}
		return result;
	}

	/**
	 * 分析JS依赖文件
	 * 
	 * @param jsText
	 * @return
	 */
	public static List<String> requireJs(String jsText, String jsModel) {
		List<String> result = new ArrayList<String>();
		for (String depend : executeRegex(jsText, REQUIRE_REG, jsModel)) {
			if (!depend.contains("!")) {
				depend = depend + ".js";
				if (!result.contains(depend)) {
					result.add(depend);
				}
			}
		}
		return result;
	}

	public static Set<String> executeRegex(String jsText, String regex, String jsModel) {
		Set<String> result = new HashSet<String>();
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(jsText);
		while (m.find()) {
			String found = jsText.substring(m.start(), m.end()).trim();
			// In f(require('x')) the [^.] character is "(", and without removing it the next step
			// would take the text after that outer parenthesis instead of require's own.
			if (found.startsWith("(")) {
				found = found.substring(1, found.length());
			}
			// Takes the text between the first "(" and the last ")", so " require( 'a/b' )" gives
			// "'a/b'" before the quotes are removed.
			String depend = found.substring(found.indexOf("(") + 1, found.lastIndexOf(")")).trim();
			if ((depend.startsWith("'") && depend.endsWith("'")) || (depend.startsWith("\"") && depend.endsWith("\""))) {
				depend = depend.substring(1, depend.length() - 1);
			}

			String prefix = "";
			if (depend.contains("!")) {
				prefix = depend.substring(0, depend.indexOf("!") + 1);
				depend = depend.substring(depend.indexOf("!") + 1);
			}
			if (MAPPING.containsKey(depend)) {
				depend = MAPPING.get(depend);
			}
			String url = toUrl(SystemUtils.addModelVar(jsModel), depend);
			result.add(prefix + url);
		}
		return result;
	}

	/**
	 * Returns the first segment that is non-empty and starts with neither "$v" nor MODEL_VAR, so
	 * MODEL_VAR + "/UI2/a" gives "UI2"; null or a path with no such segment throws.
	 */
	public static String getUIValue(String modelUrl) {
		if (modelUrl != null) {
			for (String x : modelUrl.split("/")) {
				if (x != null && !x.equals("") && !x.startsWith("$v") && !x.startsWith(SystemUtils.MODEL_VAR)) {
					return x;
				}
			}
		}
		throw new RuntimeException("获取UI时, 参数是非法路径: " + modelUrl);
	}

	/**
	 * 计算出一个URL路径
	 * 
	 * @param fileUrl
	 *            源文件路径
	 * @param targetUrl
	 *            相对路径
	 * @return
	 */
	public static String toUrl(String fileUrl, String targetUrl) {
		if (MAPPING.containsKey(targetUrl)) {
			targetUrl = MAPPING.get(targetUrl) + ".js";
		}
		// fileUrl must contain "/", since lastIndexOf returns -1 otherwise and substring throws.
		String uiDir = fileUrl.substring(0, fileUrl.lastIndexOf("/"));
		String uiValue = getUIValue(uiDir);
		String prefix = "";
		String result = targetUrl;
		if (targetUrl.startsWith(SystemUtils.MODEL_VAR)) {
			// 以$model开头的绝对路径保持不变
		} else if (targetUrl.startsWith(SystemUtils.UI_VAR)) {
			// 以$UI开头的需要转换成$model路径
			result = SystemUtils.MODEL_VAR + "/" + targetUrl;
		} else if (targetUrl.startsWith("/")) {
			// 以/开头的绝对路径转换后就是$model路径
			result = SystemUtils.MODEL_VAR + targetUrl;
		} else {
			result = uiDir + "/" + targetUrl;
		}

		// Example: fileUrl MODEL_VAR + "/UI2/a/x.js" with target "../b/c" gives MODEL_VAR +
		// "/UI2/a/../b/c", which the loop reduces to MODEL_VAR + "/UI2/b/c"; a ".." with nothing
		// left to remove throws.
		if (result.contains("/./") || result.contains("/../")) {
			// 需要处理相对路径的情况
			List<String> parts = new ArrayList<String>();
			for (String part : result.split("/")) {
				if (part.equals(".")) {
					continue;
				} else if (part.equals("..")) {
					if (parts.size() > 0) {
						parts.remove(parts.size() - 1);
					} else {
						throw new RuntimeException("基于文件:" + fileUrl + "计算 " + targetUrl + "的url出错, 相对路径超出范围！");
					}
				} else {
					parts.add(part);
				}
			}
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < parts.size(); i++) {
				if (builder.length() > 0) {
					builder.append("/");
				}
				builder.append(parts.get(i));
			}
			result = builder.toString();

			// Catches results whose ".." steps climbed above the MODEL_VAR segment.
			if (!result.startsWith(SystemUtils.MODEL_VAR)) {
				throw new RuntimeException("基于文件:" + fileUrl + "计算 " + targetUrl + "的url出错, 计算结果必须是$model开头！");
			}
		}

		return SystemUtils.processUIVar(result, uiValue);
	}
}
