/*
 * Writes small XML files whose ROOT/HEAD/BUSSINESS_ID holds a given id and checks the kind
 * getXmlType returns. The id cdb10004 maps to QGXX_XML, CDB10042 maps to KPZS_XML, and cdb10031
 * maps to null.
 */
package com.qualatec.zhihuishequ.support.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {
	private String xml(String id) throws Exception {
		File f = File.createTempFile("nxt", ".xml");
		// The declaration names utf-8 to match the bytes written, so the parser reads the id text
		// as written.
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><ROOT><HEAD><BUSSINESS_ID>" + id
				+ "</BUSSINESS_ID></HEAD></ROOT>").getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void businessIdDecidesTheKind() throws Exception {
		assertEquals(XmlUtils.XmlType.QGXX_XML, XmlUtils.getXmlType(xml("cdb10004")));
		assertEquals(XmlUtils.XmlType.KPZS_XML, XmlUtils.getXmlType(xml("CDB10042")));
		assertNull(XmlUtils.getXmlType(xml("cdb10031")));
	}
}
