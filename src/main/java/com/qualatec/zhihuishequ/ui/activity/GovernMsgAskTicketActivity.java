/*
 * Builds a questionnaire form at run time from an AskTicket passed in the launching Intent, then
 * collects and submits the answers. init adds a numbered title for each topic and, depending on
 * the topic type, radio buttons, check boxes or a text field. It records each topic's widgets in
 * mViewList and its title in mTopicMap. When the confirm image is tapped, its handler walks
 * mViewList to build an AskTicketAnswer, and validateAnswer checks that every choice and fill-in
 * topic has a reply. CommitAskTicketTask then sends the answer off the main thread and closes the
 * screen on success. If no ticket arrives, the container stays empty.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.CommitAskTicketDao;
import com.qualatec.zhihuishequ.data.AskTicket;
import com.qualatec.zhihuishequ.data.AskTicketAnswer;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.Utility;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GovernMsgAskTicketActivity extends BaseActivity {
    
    /**
     * Container that receives every generated title, control group and the confirm button, in
     * topic order.
     */
    private LinearLayout mLayout;
    private TextView mTitle;
    private TextView mTime;
    
    private AskTicket mTicket;
    /**
     * Maps topic id to its numbered title so validateAnswer can turn an unanswered topic's title
     * red; every topic with a non-null type gets an entry, whatever the type value.
     */
    private Map<String, TextView> mTopicMap = new HashMap<String, TextView>();
    /**
     * One list per rendered topic: index 0 is the topic id and index 1 its type string. The rest
     * are Choice objects for type "1" or "2", or a single EditText for type "3". The click handler
     * relies on this layout when it casts the entries.
     */
    private List<ArrayList<Object>> mViewList = new ArrayList<ArrayList<Object>>();
    
    /**
     * Counter that gives each generated RadioGroup, RadioButton, CheckBox and EditText a distinct
     * view id; it only grows for the life of the activity.
     */
    private int mNextControlId = 6008;
    
    /**
     * Submits one AskTicketAnswer in the background with the current user's id and mobile number
     * and the current village's district id; the caller passes exactly one answer, read as
     * params[0].
     */
    class CommitAskTicketTask extends AsyncTask<AskTicketAnswer, Void, CommonResult> {
        /**
         * Set on the worker thread when commit throws, and read in onPostExecute, which runs after
         * doInBackground returns.
         */
        ZHSQException mException;

        @Override
        protected void onPreExecute() {
            showLoadingDlg();
        }
        
        @Override
        protected CommonResult doInBackground(AskTicketAnswer ...params) {
            // Stays null when there is no current user or village, or when commit throws, so
            // onPostExecute then sees no result.
            CommonResult result = null;
            User user = GlobalContext.getInstance().getCurrentUser();
            if (user != null) {
                Village village = GlobalContext.getInstance().getCurrentVillage();
                if (village != null) {
                    CommitAskTicketDao dao = new CommitAskTicketDao(user.userId, user.mobileNo, village.districtId, params[0]);
                    try {
                        result = dao.commit();
                    } catch (ZHSQException e) {
                        mException = e;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CommonResult result) {
            dismissLoadingDlg();
            // A thrown exception takes priority: its message is shown and the result is not
            // examined.
            if (mException != null) {
                Toast.makeText(GovernMsgAskTicketActivity.this, mException.getMessage(), Toast
                        .LENGTH_SHORT).show();
            } else {
                String err = null;
                // A null result (no user or no village) gets a fixed failure message; otherwise
                // the server's error text, when present, marks a failure.
                if (result == null) {
                    err = "提交失败";
                } else {
                    err = result.getError();
                }
                if (err != null) {
                    Toast.makeText(GovernMsgAskTicketActivity.this, err, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(GovernMsgAskTicketActivity.this, "提交成功", Toast.LENGTH_SHORT)
                        .show();
                    // Only a successful submission closes the screen; every failure leaves the
                    // form in place so it can be submitted again.
                    finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_government_msg_ask_ticket);
        
        Intent it = getIntent();
        if (it != null) {
            // The ticket is the Serializable stored by the list screen under its ASK_TICKET key;
            // when it is absent, init builds no form.
            mTicket = (AskTicket)it.getSerializableExtra(GovernMsgAskTicketListActivity.ASK_TICKET);
        }
        
        init();
    }
    
    /**
     * Builds the form top to bottom. Topics with a null type are skipped entirely. Any other type
     * gets a numbered title, and types "1", "2" and "3" also get controls and an mViewList entry.
     */
    private void init() {
        mLayout = (LinearLayout) findViewById(R.id.govern_msg_wqdc_container);
        if (mTicket != null) {
            mTitle = (TextView) findViewById(R.id.govern_msg_wqdc_title);
            mTime = (TextView) findViewById(R.id.govern_msg_wqdc_time);
            mTitle.setText(mTicket.qsTitle);
            // 计算时间
            if (mTicket.startTime != null) {
                // Keeps only the text before the first space, so a value "X Y" shows "X"; with no
                // space the time view keeps what the layout gave it.
                int index = mTicket.startTime.indexOf(" ");
                if (-1 != index) {
                    String date = mTicket.startTime.substring(0, index);
                    mTime.setText(date);
                }
            }
            // Counts only topics with a non-null type, so a skipped topic leaves no gap: topics
            // typed null, "1", "3" are numbered 1 and 2.
            int count = 0;
            for (int i = 0; i < mTicket.topics.size(); i++) {
                AskTicket.Topic topic = mTicket.topics.get(i);
                if (topic.topicType != null) {
                    String title = new StringBuilder().append(++count).append("、")
                            .append(topic.topicContent).toString();
                    TextView topicTitle = new TextView(this);
                    topicTitle.setTextSize(Utility.dip2px(this, 9));
                    topicTitle.setTextColor(getResources().getColor(R.color.black));
                    topicTitle.setText(title);
                    // Registered before the type check, so a topic of an unknown type still has a
                    // title on screen and a map entry.
                    mTopicMap.put(topic.topicId, topicTitle);
                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, 
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = Utility.dip2px(GovernMsgAskTicketActivity.this, 5);
                    lp.rightMargin = Utility.dip2px(GovernMsgAskTicketActivity.this, 5);
                    mLayout.addView(topicTitle, lp);
                    // Id and type go first so the click handler can tell which kind of controls
                    // follow from index 2 on.
                    ArrayList<Object> views = new ArrayList<Object>();
                    views.add(topic.topicId);
                    views.add(topic.topicType);
                    if ("1".equals(topic.topicType)) {
                        initSingleChoice(mLayout, topic, views);
                    } else if ("2".equals(topic.topicType)) {
                        initMultipleChoice(mLayout, topic, views);
                    } else if ("3".equals(topic.topicType)) {
                        EditText et = new EditText(this);
                        et.setId(mNextControlId++);
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        llp.topMargin = Utility.dip2px(GovernMsgAskTicketActivity.this, 3);
                        mLayout.addView(et, llp);
                        views.add(et);
                    } else {
                        // An unknown type keeps its title but adds no controls and no mViewList
                        // entry, so it is neither submitted nor validated.
                        continue;
                    }
                    mViewList.add(views);
                }
            }
            ImageView ok = new ImageView(this);
            ok.setImageResource(R.drawable.govern_msg_ok);
            // Reads every control's state at tap time; answers are not tracked while the user
            // edits.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AskTicketAnswer answer = new AskTicketAnswer();
                    answer.qsId = mTicket.qsId;
                    // The district id comes from the current village when tapped, not from the
                    // ticket.
                    answer.districtId = GlobalContext.getInstance().getCurrentVillage().districtId;
                    for (int i = 0; i < mViewList.size(); i++) {
                        ArrayList<Object> views = mViewList.get(i);
                        // Every list built by init holds at least the id and type, so each entry
                        // passes this check.
                        if (views.size() >= 2) {
                            AskTicketAnswer.TopicAnswer topicAnswer = answer. new TopicAnswer();
                            topicAnswer.topicId = (String)views.get(0);
                            topicAnswer.topicType = (String)views.get(1);
                            for (int j = 2; j < views.size(); j++) {
                                // Single choice: a RadioGroup allows one checked button, so
                                // answerList ends with zero or one letter.
                                if ("1".equals(topicAnswer.topicType)) {
                                    Choice choice = (Choice)views.get(j);
                                    RadioButton radioButton = (RadioButton)choice.mView;
                                    if (radioButton.isChecked()) {
                                        topicAnswer.answerList.add(choice.mChar);
                                    }
                                } else if ("2".equals(topicAnswer.topicType)) {
                                    Choice choice = (Choice)views.get(j);
                                    CheckBox checkBox = (CheckBox)choice.mView;
                                    if (checkBox.isChecked()) {
                                        topicAnswer.answerList.add(choice.mChar);
                                    }
                                } else if ("3".equals(topicAnswer.topicType)) {
                                    // Fill-in: the raw text is stored, and an empty field gives an
                                    // empty string, which validateAnswer rejects.
                                    EditText et = (EditText)views.get(j);
                                    topicAnswer.answer = et.getEditableText().toString();
                                }
                            }
                            answer.topicAnswerList.add(topicAnswer);
                        }
                    }
                    // 验证用户是否都回答
                    if (validateAnswer(answer)) {
                        // Nothing is sent unless every choice and fill-in topic has an answer.
                        new CommitAskTicketTask().execute(answer);
                    }
                }
            });
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = Utility.dip2px(this, 8);
            // The confirm button comes after all topics, centred horizontally.
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            mLayout.addView(ok, llp);
        }
    }
    
    /**
     * Scans answers in topic order and stops at the first unanswered choice or fill-in topic. It
     * turns that topic's title red, shows a toast asking for completion and returns false. Other
     * types are ignored, and an empty answer list passes.
     */
    private boolean validateAnswer(AskTicketAnswer answer) {
        for (int i = 0; i < answer.topicAnswerList.size(); i++) {
            AskTicketAnswer.TopicAnswer topicAnswer = answer.topicAnswerList.get(i);
            if ("1".equals(topicAnswer.topicType) || "2".equals(topicAnswer.topicType)) { // 单选或多选
                if (topicAnswer.answerList.isEmpty()) {
                    TextView tv = mTopicMap.get(topicAnswer.topicId);
                    if (tv != null) {
                        tv.setTextColor(getResources().getColor(R.color.red));
                        Toast.makeText(this, "请将问券填写完毕后再提交", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            } else if ("3".equals(topicAnswer.topicType)) { // 填空
                // TextUtils.isEmpty already covers null; text of only spaces counts as an answer.
                if (topicAnswer.answer == null || TextUtils.isEmpty(topicAnswer.answer)) {
                    TextView tv = mTopicMap.get(topicAnswer.topicId);
                    if (tv != null) {
                        tv.setTextColor(getResources().getColor(R.color.red));
                        Toast.makeText(this, "请将问券填写完毕后再提交", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            } else {
                continue;
            }
        }
        return true;
    }
    
    /**
     * Pairs a generated radio button or check box with the option letter that is sent when it is
     * checked.
     */
    public class Choice {
        public View mView;
        public String mChar;
        
        public Choice(View view, String c) {
            mView = view;
            mChar = c;
        }
    }

    /**
     * Adds one radio button to the topic's RadioGroup and records it with its letter in views, so
     * the order in views matches the on-screen order.
     */
    private void newRadioButton(RadioGroup radioGroup, ArrayList<Object> views, String content, 
            String character) {
        RadioButton radioButton = new RadioButton(this);
        radioButton.setId(mNextControlId++);
        radioButton.setText(content);
        radioButton.setTextColor(getResources().getColor(R.color.black));
        radioGroup.addView(radioButton);
        Choice choice = new Choice(radioButton, character);
        views.add(choice);
    }
    
    /**
     * Lays out options A to H as radio buttons in one vertical group. Null options are skipped,
     * but each option keeps its own letter, so options A and C give letters a and c. A null
     * options object adds no group and no buttons.
     */
    private void initSingleChoice(LinearLayout view, AskTicket.Topic topic, ArrayList<Object> views) {
        // 对于一个题目有一个外加的RadioGroup
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        radioGroup.setId(mNextControlId++);
        if (topic.options != null) {
            if (topic.options.resultA != null) {
                newRadioButton(radioGroup, views, topic.options.resultA, "a");
            }
            if (topic.options.resultB != null) {
                newRadioButton(radioGroup, views, topic.options.resultB, "b");
            }
            if (topic.options.resultC != null) {
                newRadioButton(radioGroup, views, topic.options.resultC, "c");
            }
            if (topic.options.resultD != null) {
                newRadioButton(radioGroup, views, topic.options.resultD, "d");
            }
            if (topic.options.resultE != null) {
                newRadioButton(radioGroup, views, topic.options.resultE, "e");
            }
            if (topic.options.resultF != null) {
                newRadioButton(radioGroup, views, topic.options.resultF, "f");
            }
            if (topic.options.resultG != null) {
                newRadioButton(radioGroup, views, topic.options.resultG, "g");
            }
            if (topic.options.resultH != null) {
                newRadioButton(radioGroup, views, topic.options.resultH, "h");
            }
            view.addView(radioGroup);
        }
    }
    
    /**
     * The check box goes straight into the form container rather than a group, since any number
     * may be checked; it is recorded with its letter just like a radio button.
     */
    private void newCheckBox(LinearLayout view, ArrayList<Object> views, String content, 
            String character) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setId(mNextControlId++);
        checkBox.setTextColor(getResources().getColor(R.color.black));
        checkBox.setText(content);
        view.addView(checkBox);
        Choice choice = new Choice(checkBox, character);
        views.add(choice);
    }

    /**
     * Uses the same letter mapping as initSingleChoice; a null options object adds nothing.
     */
    private void initMultipleChoice(LinearLayout view, AskTicket.Topic topic, ArrayList<Object> views) {
        if (topic.options != null) {
            if (topic.options.resultA != null) {
                newCheckBox(view, views, topic.options.resultA, "a");
            }
            if (topic.options.resultB != null) {
                newCheckBox(view, views, topic.options.resultB, "b");
            }
            if (topic.options.resultC != null) {
                newCheckBox(view, views, topic.options.resultC, "c");
            }
            if (topic.options.resultD != null) {
                newCheckBox(view, views, topic.options.resultD, "d");
            }
            if (topic.options.resultE != null) {
                newCheckBox(view, views, topic.options.resultE, "e");
            }
            if (topic.options.resultF != null) {
                newCheckBox(view, views, topic.options.resultF, "f");
            }
            if (topic.options.resultG != null) {
                newCheckBox(view, views, topic.options.resultG, "g");
            }
            if (topic.options.resultH != null) {
                newCheckBox(view, views, topic.options.resultH, "h");
            }
        }
    }
}
