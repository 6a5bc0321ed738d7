/*
 * Submits a user's answers to a questionnaire (ask ticket) for a district and returns the parsed
 * result. commit() sends userId, tel, districtId and the questionnaire id as separate single-key
 * objects. It then appends one object whose answer value is the text of an array holding one entry
 * per topic. Unlike most request classes here, a ZHSQException from the request is rethrown to the
 * caller after logging.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.AskTicketAnswer;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitAskTicketDao extends BaseDao<CommonResult> {

	private String mUserId;
	private String mTel;
	private String mDistrictId;
	private AskTicketAnswer mAnswer;

	public CommitAskTicketDao(String userId, String tel, String districtId,
			AskTicketAnswer answer) {
		super(R.string.ask_ticket_interface,
				R.string.ask_ticket_commit_method);
		this.mUserId = userId;
		this.mTel = tel;
		this.mDistrictId = districtId;
		this.mAnswer = answer;
	}

	public CommonResult commit() throws ZHSQException {
		// A missing topic list ends the call with null before any request is built or sent.
		if (null == mAnswer.topicAnswerList) {
			return null;
		}
		GlobalContext globalContext = GlobalContext.getInstance();
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jUserId = new JSONObject();
			jUserId.put(globalContext.getString(R.string.user_id), mUserId);
			jArray.put(jUserId);
			JSONObject jTel = new JSONObject();
			jTel.put("tel", mTel);
			jArray.put(jTel);
			JSONObject jDistrictId = new JSONObject();
			jDistrictId.put("districtId", mDistrictId);
			jArray.put(jDistrictId);
			JSONObject jQsId = new JSONObject();
			jQsId.put("qsId", mAnswer.qsId);
			jArray.put(jQsId);
			JSONArray jAnswerArr = new JSONArray();
			for (int i = 0; i < mAnswer.topicAnswerList.size(); i++) {
				AskTicketAnswer.TopicAnswer topicAnswer = mAnswer.topicAnswerList.get(i);
				JSONObject jTopic = new JSONObject();
				jTopic.put("topicid", topicAnswer.topicId);
				// Topic types 1 and 2 mark each chosen option by using the option string as a key
				// with value 1; choices A and C give {"topicid":..,"A":"1","C":"1"}, and a
				// repeated choice just overwrites the same key.
				if ("1".equals(topicAnswer.topicType)
						|| "2".equals(topicAnswer.topicType)) {
					for (int j = 0; j < topicAnswer.answerList.size(); j++) {
						String choice = topicAnswer.answerList.get(j);
						jTopic.put(choice, "1");
					}
				} else if ("3".equals(topicAnswer.topicType)) {
					jTopic.put("content", topicAnswer.answer);
				}
				jAnswerArr.put(jTopic);
			}
			JSONObject jAnswer = new JSONObject();
			// The answers array is stored as its string form, not as a nested array.
			jAnswer.put("answer", jAnswerArr.toString());
			jArray.put(jAnswer);
			return execute(jArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ZHSQException e) {
			e.printStackTrace();
			// Rethrown so callers can react to a failed request; JSON and parse failures still end
			// in null.
			throw e;
		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
		}
		return null;
	}

}
