/*
 * Answers to one questionnaire for one district. Each TopicAnswer holds a single answer string and
 * a list for multiple choices.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;
import java.util.List;

public class AskTicketAnswer {
	public String districtId;
	public String qsId;
	/**
	 * The list starts empty, not null, so answers can be appended right away.
	 */
	public List<TopicAnswer> topicAnswerList = new ArrayList<TopicAnswer>();
	
	public class TopicAnswer{
		public String topicId;
		public String topicType;
		public String answer;
		public List<String> answerList = new ArrayList<String>();
	}
}
