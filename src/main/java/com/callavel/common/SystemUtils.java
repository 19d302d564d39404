/*
 * Adds, strips and fills in the "$model" prefix and "$UI" placeholder on path strings; each method
 * is a stateless string operation.
 */
package com.callavel.common;

/**
 * Path helpers for "$model" and "$UI" URLs.
 */
public class SystemUtils {

	/** 模型路径前缀, "$model/UI2/a/b.js" */
	public static final String MODEL_VAR = "$model";

	/** UI目录的占位符, "$UI/system/lib/bind/bind" */
	public static final String UI_VAR = "$UI";

	public static boolean isNotEmptyString(String str) {
		// Null and "" both count as empty.
		return str != null && !str.equals("");
	}

	/**
	 * "/UI2/a/b.js" gives "$model/UI2/a/b.js".
	 */
	public static String addModelVar(String url) {
		return MODEL_VAR + url;
	}

	/**
	 * "$model/UI2/d/p.a" gives "/UI2/d/p.a"; a path not starting with "$model" is returned as it is.
	 */
	public static String removeModelVar(String url) {
		if (url.startsWith(MODEL_VAR)) {
			// Only a leading "$model" is stripped, and a null url throws a NullPointerException.
			return url.substring(MODEL_VAR.length());
		}
		return url;
	}

	/**
	 * Puts the UI folder's name where "$UI" stands: ("$model/$UI/a", "UI2") gives "$model/UI2/a".
	 */
	public static String processUIVar(String url, String uiValue) {
		// Every occurrence is replaced, not just the first.
		return url.replace(UI_VAR, uiValue);
	}
}
