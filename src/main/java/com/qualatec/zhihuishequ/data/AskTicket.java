/*
 * Serializable questionnaire: a title, district and time window, plus topics, each with a type,
 * text and up to eight option strings.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;
import java.util.List;

public class AskTicket implements Serializable{
	public String qsId;
	public String qsTitle;
	public String districtId;
	public String startTime;
	public String endTime;
	/**
	 * Topic and Options are non-static inner classes, so each instance belongs to an enclosing
	 * AskTicket and is serialized along with it.
	 */
	public List<Topic> topics;
	
	public class Topic implements Serializable{
		public String topicId;
		public String topicType;
		public String topicContent;
		public Options options;
	}
	
	public class Options implements Serializable{
		public String resultA;
		public String resultB;
		public String resultC;
		public String resultD;
		public String resultE;
		public String resultF;
		public String resultG;
		public String resultH;
	}
}
