/*
 * Command-line tool that walks a UI directory for merge configs ending in .min.js.xml and, for
 * each output they declare, writes a .depends.xml file listing the dependencies of every merged
 * source. readConfigs maps each output path to its source paths through
 * MinDependsUtils.getRealPath. loadDepends reads each source and runs JsDepends.execute on it, and
 * generate writes one file element per source that has any dependencies.
 */
package com.callavel.min.depends;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MinDepends {
	public final static String MIN_JS = ".min.js.xml";
	public final static String DEPENDS = ".depends.xml";

	public static void main(String[] args) {
		if (args.length == 0 || args[0] == null || "".equals(args[0])) {
			throw new RuntimeException("参数必须指定UI所在的目录（绝对路径）");
		}
		System.out.println("UI目录：" + args[0]);
		execute(args[0]);
	}

	public static void execute(String ui) {
		// 收集所有min文件
		Set<String> minFiles = new HashSet<String>();
		collectFiles(new File(ui), minFiles);
		for (String minFile : minFiles) {
			generate(ui, minFile);
		}
	}

	private static void generate(String ui, String minFile) {
		Map<String, Set<String>> infos = MinDepends.readConfigs(ui, minFile);
		for (String min : infos.keySet()) {
			Document document = DocumentHelper.createDocument();
			Element root = document.addElement("root");

			Set<String> files = infos.get(min);
			for (String file : files) {
				Set<String> depends = loadDepends(ui, file);
				if (!depends.isEmpty()) {
					Element ele = root.addElement("file");
					// name is the source path from the UI's parent directory, e.g. "/UI2/a/x.js";
					// depends joins the set with commas in its iteration order.
					ele.addAttribute("name", MinDependsUtils.getUrl(ui, file));
					StringBuffer str = new StringBuffer();
					for (String x : depends) {
						if (str.length() != 0)
							str.append(",");
						str.append(x);
					}
					ele.addAttribute("depends", str.toString());
				}
			}
			// An output resolved to /w/UI2/a/all.js yields /w/UI2/a/all.js.depends.xml,
			// overwriting any existing file.
			writeFile(min + DEPENDS, document.asXML());
		}
	}

	/**
	 * Returns true on success; failures propagate as RuntimeException rather than as a false
	 * result.
	 */
	public static boolean writeFile(String url, String content) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		boolean result = true;
		try {
			// 因为会产生嵌套目录，所以需要把所有不
			// 存在的目录创建了
			File file = new File(url).getCanonicalFile();
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(url);
			osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(content);
			osw.flush();
		} catch (Exception e) {
			result = false;
			throw new RuntimeException(e.getMessage() + "", e);
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	private static Set<String> loadDepends(String uiDir, String url) {
		try {
			String jsText = MinDependsUtils.readFileToString(new File(url));
			String jsModel = MinDependsUtils.getUrl(uiDir, url);
			return JsDepends.execute(jsText, jsModel);
		} catch (Exception e) {
			// The wrapper adds the source path so the failing file can be identified.
			throw new RuntimeException("处理合并文件：" + url + "出错, 原因：" + e.getMessage(), e);
		}
	}

	private static Map<String, Set<String>> readConfigs(String uiDir, String minFile) {
		Map<String, Set<String>> infos = new HashMap<String, Set<String>>();
		Document document = MinDependsUtils.readFile(new File(minFile));
		for (Element config : document.getRootElement().elements("config")) {
			Element output = config.element("output");
			if (output == null)
				continue;
			// Configs without an output element or with an empty name are skipped; a later config
			// with the same output replaces an earlier one.
			String key = MinDependsUtils.getRealPath(uiDir, minFile, output.attributeValue("name"));
			if (key == null)
				continue;
			Set<String> value = new HashSet<String>();
			for (Element file : config.elements("file")) {
				String fileOrig = file.getTextTrim();
				String real = MinDependsUtils.getRealPath(uiDir, minFile, fileOrig);
				if (real != null) {
					value.add(real);
				}
			}
			// A config whose file entries all resolve to null produces no depends file.
			if (!value.isEmpty()) {
				infos.put(key, value);
			}
		}
		return infos;
	}

	private static void collectFiles(File file, Set<String> minFiles) {
		if (file == null || !file.exists())
			return;
		if (file.isFile()) {
			// Paths are stored as absolute paths, so each config is processed once.
			if (file.getName().endsWith(MIN_JS)) {
				minFiles.add(file.getAbsolutePath());
			}
		} else {
			for (File f : file.listFiles()) {
				collectFiles(f, minFiles);
			}
		}
	}
}
