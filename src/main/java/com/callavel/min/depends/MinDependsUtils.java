/*
 * File and path helpers for the dependency tool: reading text as UTF-8, parsing XML with dom4j,
 * turning file-system paths into UI-relative URLs and resolving config entries to file paths.
 * Checked errors are rethrown as RuntimeException.
 */
package com.callavel.min.depends;

import com.callavel.common.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MinDependsUtils {

    /**
     * 读取文件中的内容
     * 
     * @param file
     * @return
     */
    public static String readFileToString(File file) {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuffer buffer = new StringBuffer();

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            // readLine drops "\n" or "\r\n" and each line gets "\n" back, so line endings become
            // "\n" and non-empty text ends with one; an empty file gives "".
            for (String line = null; (line = br.readLine()) != null;) {
                buffer.append(line + "\n");
            }

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() + "", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return buffer.toString();
    }

    /**
     * 读取文件内容，并返回文档对象
     * 
     * @param file
     * @return
     */
    public static Document readFile(File file) {
        try {
            SAXReader sax = new SAXReader();
            // 禁止加载外部实体
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // setFeature raises SAXException for a feature the parser does not support, which is
            // wrapped like a parse error.
            return sax.read(file);
        } catch (DocumentException e) {
            throw new RuntimeException(e.getMessage() + "", e);
        } catch (SAXException e) {
            throw new RuntimeException(e.getMessage() + "", e);
        }
    }
    
    public static String getUrl(String ui, String file) {
    	String uiPath = ui.replaceAll("\\\\", "/");
    	// Cuts the file path by the length of ui's parent, so ui "C:\w\UI2" and file
    	// "C:\w\UI2\a\x.js" give "/UI2/a/x.js"; file must lie under that parent, and a trailing
    	// separator on ui drops the UI segment.
    	String uiParentPath = uiPath.substring( 0, uiPath.lastIndexOf("/") );
    	return file.replaceAll("\\\\", "/").substring(uiParentPath.length());
    }
    
    public static String getRealPath( String ui, String minFile, String jsFile ){
    	if(jsFile == null || jsFile.equals("")){
    		return null;
    	}
    	// Short names resolve inside ui: the mapped path plus ".js" loses as many leading
    	// characters as UI_VAR has, and the rest is appended to ui.
    	if(JsDepends.MAPPING.containsKey(jsFile)){
    		jsFile = JsDepends.MAPPING.get(jsFile) + ".js";
    		return ui + jsFile.substring(SystemUtils.UI_VAR.length());
    	}
    	//不支持/开头的写法
    	if(jsFile.startsWith("/")){
			throw new RuntimeException("配置文件:" + minFile+", 中的file: " + jsFile + "不支持/开头");
    	}
    	// Other entries resolve against the config's own directory without normalisation, e.g.
    	// "lib/y.js" beside /w/UI2/a/x.min.js.xml gives /w/UI2/a/lib/y.js.
    	String parent = new File(minFile).getParent();
    	return parent + "/" + jsFile;
    }
}
