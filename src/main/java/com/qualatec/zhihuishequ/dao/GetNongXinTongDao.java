/*
 * Downloads the newest archive from a fixed FTP directory into a local folder, unzips it and
 * stores the messages from its XML files in the local database. get keeps the name of the last
 * processed archive in GlobalContext, so an archive whose name sorts the same as or before that
 * name is not fetched again. It returns true only when a new archive was fetched, unzipped and
 * held at least one .xml file. IO and other exceptions are wrapped in a ZHSQException, and the
 * finally block closes the FTP connection if it is still open.
 */
package com.qualatec.zhihuishequ.dao;

import android.text.TextUtils;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.XmlUtils;
import com.qualatec.zhihuishequ.support.utils.XmlUtils.XmlType;
import com.qualatec.zhihuishequ.support.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class GetNongXinTongDao
{
	/**
	 * Local directory that receives the downloaded archive and the folder it is unzipped into.
	 */
	String mPath;
	
	public GetNongXinTongDao(String path)
	{
		mPath = path;
	}
	
	public boolean get() throws ZHSQException
	{
		FTPClient ftp = new FTPClient();
		boolean isGetData = false;
		try
		{
			// 连接至服务器
			ftp.connect(GlobalContext.getInstance().getString(R.string.nongxintong_ftp_host), Integer.parseInt(GlobalContext.getInstance().getString(R.string.nongxintong_ftp_port)));
			ftp.login("FTP_USER", "FTP_PASSWORD");
			// 获取返回值
			int reply = ftp.getReplyCode();
			// Only the reply to the login is checked. A non-positive code disconnects and reports
			// no new data without throwing.
			if (!FTPReply.isPositiveCompletion(reply))
			{
				ftp.disconnect();
				return false;
			}
			ftp.changeWorkingDirectory("/ftpfile/001018");
			// 设置被动模式
			ftp.enterLocalPassiveMode();
			// The listing runs after passive mode is entered just above. Only names passing
			// isPlainFileName are kept, because a kept name is later reused as a local file name.
			ArrayList<String> fileNameList = new ArrayList<String>();
			for (FTPFile ff : ftp.listFiles()) {
				if (isPlainFileName(ff.getName())) {
					fileNameList.add(ff.getName());
				}
			}
			// pick the file name that sorts last
			String lastFile = "";
			// Keeps the name that sorts greatest ignoring case; for example, from "a.zip" and
			// "B.zip" it keeps "B.zip". An empty list leaves lastFile as "".
			for (String fileName : fileNameList) {
				if(!TextUtils.isEmpty(lastFile))
				{
					if(lastFile.compareToIgnoreCase(fileName) < 0)
					{
						lastFile = fileName;
					}
				}
				else
				{
					lastFile = fileName;
				}
			}
			if(!TextUtils.isEmpty(lastFile))
			{
				String savedLastFile = GlobalContext.getInstance().getLastNongXinTongFile();
				// Skips the download when the stored name sorts the same as or later than the
				// newest remote name. For example, a stored "B.zip" against a remote "b.zip"
				// returns false.
				if(savedLastFile != null && !TextUtils.isEmpty(savedLastFile) && savedLastFile.compareToIgnoreCase(lastFile) >= 0)
				{
					ftp.logout();
					return false;
				}
				else
				{
					// The new name is recorded before retrieveFile runs.
					GlobalContext.getInstance().setLastNongXinTongFile(lastFile);
				}
				String remote = lastFile;
				// The remote name becomes the local file name directly under mPath.
				File localFile = new File(mPath + "/" + remote);
				OutputStream os = new FileOutputStream(localFile);
				// Binary type is set before the transfer so the archive bytes arrive unchanged.
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				ftp.retrieveFile(remote, os);
			}
			ftp.logout();
			// With no file found, lastFile is "" and pos is -1, so the method skips to return
			// false. A name without a dot is likewise never unzipped.
			int pos = lastFile.indexOf(".");
			if(-1 != pos)
			{
				// The folder is named after the text before the first dot; for example,
				// "news.v2.zip" unzips into mPath/news/.
				String dirName = lastFile.substring(0, pos);
				boolean ret = ZipUtils.Unzip(mPath + "/" + lastFile, mPath + File.separator + dirName + File.separator);
				if(ret)
				{
					File file = new File(mPath + File.separator + dirName + File.separator);
					FilenameFilter filter = new FilenameFilter()
					{
						public boolean accept(File dir, String filename)
						{
							if(filename.endsWith(".xml"))
								return true;
							return false;
						}
					};
					String[] xmlFiles = file.list(filter);
					
					for(String xmlFile: xmlFiles)
					{
						String fileName = file.getAbsolutePath() + File.separator + xmlFile;
						XmlType xmlType = XmlUtils.getXmlType(fileName);
						// QGXX files get msg.type "4" but are passed to addCommonMsg with "3". The
						// three article kinds use the same code for both: ZFLC "1", KPZS "2", SCDT
						// "3".
						if(XmlType.QGXX_XML == xmlType)
						{
							CommonMsg msg = XmlUtils.getQgxxXml(fileName);
							msg.type = "4";
							DatabaseManager.getInstance().addCommonMsg(msg, "3");
						}
						else if(XmlType.KPZS_XML == xmlType || XmlType.SCDT_XML == xmlType
								|| XmlType.ZFLC_XML == xmlType)
						{
							CommonMsg msg = XmlUtils.getArticleXml(fileName);
							String type = "";
							if (XmlType.ZFLC_XML == xmlType) {
								type = "1";
								msg.type = type;
							}
							else if (XmlType.KPZS_XML == xmlType) {
								type = "2";
								msg.type = type;
							}
							else if (XmlType.SCDT_XML == xmlType) {
								type = "3";
								msg.type = type;
							}
							
							DatabaseManager.getInstance().addCommonMsg(msg, type);
						}
					}
					// True only if the unzipped folder held at least one XML file. Otherwise
					// execution reaches the final return of isGetData, which stays false.
					if(xmlFiles.length > 0) return true;
				}
				else
				{
					// A failed unzip reports no data.
					return false;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		}
		finally
		{
			// Runs on every path, including the early returns and the wrapped exceptions; an error
			// from disconnect is ignored.
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		return isGetData;
	}

	/**
	 * Accepts a name only if it is non-empty, is not "." or "..", has neither '/' nor the local
	 * separator, and equals its own File.getName(). For example, "sub/a.zip" is rejected.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null && name.length() > 0
				&& !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
				&& name.equals(new File(name).getName());
	}

	/**
	 * Parses an XML response. Only when the root's rc attribute is "0" does it read id, time,
	 * clickcount and title from the first news_info, and text and imageurl from the first content
	 * of its first contentList, into a CommonMsg.
	 */
	private List<CommonMsg> parseResult(String str)
	{
		InputStream is = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Entity references are left unexpanded when the DOM is built.
		factory.setExpandEntityReferences(false);

		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			str.replace("\"", "\\\"");
			is = new ByteArrayInputStream(str.getBytes());

			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();
			String status = root.getAttribute("rc");
			if ("0".equals(status))
			{
				CommonMsg msg = new CommonMsg();
				Element news_info = (Element) root.getElementsByTagName("news_info").item(0);
				msg.id = news_info.getAttribute("id");
				msg.time = news_info.getAttribute("time");
				msg.clickCount = news_info.getAttribute("clickcount");
				msg.title = news_info.getAttribute("title");
				Element contentList = (Element) news_info.getElementsByTagName("contentList").item(0);
				Element content = (Element) contentList.getElementsByTagName("content").item(0);
				msg.content = content.getAttribute("text");
				msg.detailImgUrl = content.getAttribute("imageurl");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed on every path once it has been created.
			try
			{
				if (is != null)
					is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}
}
