package com.qualatec.stubs;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）：
 * 读取应用的 src/main/res/values/settings.xml，替身的地址、端口、路径与接口名都取自这里。
 */
final class Settings {

	/** 项目根目录：含 stubs/server/data.json 的目录 */
	final File root;
	private final Map<String, String> mValues = new HashMap<String, String>();

	Settings() throws Exception {
		root = findRoot();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList list = factory.newDocumentBuilder()
				.parse(new File(root, "src/main/res/values/settings.xml"))
				.getElementsByTagName("string");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			mValues.put(e.getAttribute("name"), e.getTextContent().trim());
		}
	}

	String get(String name) {
		String value = mValues.get(name);
		if (value == null) {
			throw new IllegalStateException("settings.xml has no string " + name);
		}
		return value;
	}

	URI uri(String name) {
		return URI.create(get(name));
	}

	/** 接口名/方法名对，如 "login/login" */
	String pair(String interfaceName, String methodName) {
		return get(interfaceName) + "/" + get(methodName);
	}

	private static File findRoot() {
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			if (new File(dir, "stubs/server/data.json").isFile()) {
				return dir;
			}
		}
		throw new IllegalStateException("stubs/server/data.json not found above " + System.getProperty("user.dir"));
	}
}
