/*
 * Shows the signed-in user's profile and house details on one screen, which has two layouts: views
 * prefixed mEdit display values read-only, and views prefixed mSave take input. onCreate binds the
 * views in init. It then starts UserLogoTask, which fetches the avatar if no local copy exists
 * and, when done, fills both layouts from the shared GlobalContext user and house. The edit icon
 * swaps to the input layout, but only in the registered village. The save icon compares the inputs
 * with the stored values; on a change, SaveUserTask uploads any new avatar, submits the edit,
 * copies the values into the shared objects and refreshes the display. A clickable part of the tip
 * text leads through a confirm dialog and DeleteAccountTask back to LoginActivity.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.DeleteAccountDao;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.FileUploadDao;
import com.qualatec.zhihuishequ.dao.ModifyUserDao;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.data.FileUploadResult;
import com.qualatec.zhihuishequ.data.House;
import com.qualatec.zhihuishequ.data.ModifyUserResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request code given to startActivityForResult for the picture picker; onActivityResult reads
	 * the photo path only when the result carries this code.
	 */
	private static final int SELECT_PHOTO = 1;
	
    /**
     * Shared holder of the current user, house and village. SaveUserTask changes its user and
     * house objects in place, so later readers see the saved values.
     */
    private GlobalContext mGlobalContext = GlobalContext.getInstance();
	
	/**
	 * mSave and mEdit are toggled together with the two layouts, so only one of each pair is
	 * visible after any switch.
	 */
	private ImageView mSave;
	private ImageView mEdit;
	private LinearLayout mEditLayout;
	private LinearLayout mSaveLayout;
	
	private ImageView mEditAvatar;
	private TextView mEditNickName;
	private TextView mEditPhone;
	private TextView mEditIdCard;
	private TextView mEditSex;
	private TextView mEditHouseType;
	private TextView mEditHouseNumber;
	private TextView mEditParkingNumber;
	private TextView mUserEditTip;
	
	/**
	 * These inputs are read by isUserInfoChanged for comparison and by onSaveClick to build the
	 * objects that are sent.
	 */
	private ImageView mSaveAvatar;
	private EditText mSaveNickName;
	private EditText mSavePhone;
	private EditText mSaveIdCard;
	private RadioButton mSaveMaleBtn;
	private RadioButton mSaveFemaleBtn;
	private TextView mSaveHouseType;
	private EditText mSaveHouseNumber1;
	private EditText mSaveHouseNumber2;
	private EditText mSaveHouseNumber3;
	private EditText mSaveParkingNumber;
	
	/**
	 * Display names of the house types. Position plus one, as a string, is the stored houseType
	 * code, so the order of the entries matters.
	 */
	private List<String> mHouseTypeList = new ArrayList<String>();
	private ListView mHouseTypeListView;
	
	/**
	 * Both popups are created lazily on first show and then reused.
	 */
	private PopupWindow mHouseTypeWnd;
	private PopupWindow mTipWnd;
	private TextView mTipText;
	/**
	 * Path of the compressed photo the user picked; empty means no new avatar. A non-empty value
	 * by itself makes isUserInfoChanged report a change and makes SaveUserTask upload the file.
	 */
	private String mPicPath = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user);
        
        // init has to run first: the task started by initData fills views and reads
        // mHouseTypeList, and init binds those views and fills that list.
        init();
        
        initData();
    }

    /**
     * Hands the stored logo path to UserLogoTask. Both layouts are filled only in that task's
     * onPostExecute, which runs whether or not the download worked.
     */
    private void initData() {
    	User user = mGlobalContext.getCurrentUser();
    	String[] params = new String[]{user.userLogo};
    	new UserLogoTask().execute(params);
    }
    
	/**
	 * Fills the input layout from the current user and house. The avatar is shown only if a local
	 * file named after the part of userLogo after the last '/' exists; for example, "img/u/a.jpg"
	 * is looked up as "a.jpg".
	 */
	private void initSaveData() {
		House house = mGlobalContext.getCurrentHouse();
    	User user = mGlobalContext.getCurrentUser();
    	
    	if(user.userLogo != null && !TextUtils.isEmpty(user.userLogo)) {
    		int pos = user.userLogo.lastIndexOf("/");
    		if(-1 != pos) {
    			String picName = user.userLogo.substring(pos+1, user.userLogo.length());
    			if(FileManager.isFileExist(picName)) {
    				String picPath = FileManager.getFilePath(picName);
    				Bitmap bm = BitmapFactory.decodeFile(picPath);
    				mSaveAvatar.setImageBitmap(null);
    				mSaveAvatar.setImageBitmap(bm);			
    			}
    		}
    	}
    	
    	if(user.nickName != null && !TextUtils.isEmpty(user.nickName)) {
    		mSaveNickName.setText(user.nickName);
    	}else {
    		mSaveNickName.setText("");
    	}
    	
    	if(user.mobileNo != null && !TextUtils.isEmpty(user.mobileNo)) {
    		mSavePhone.setText(user.mobileNo);
    	}else {
    		mSavePhone.setText("");
    	}
    	// The phone number cannot be edited here; onSaveClick takes it from the current user, not
    	// from this field.
    	mSavePhone.setEnabled(false);
    	
    	if(user.cardIden != null && !TextUtils.isEmpty(user.cardIden)) {
    		mSaveIdCard.setText(user.cardIden);
    	}else {
    		mSaveIdCard.setText("");
    	}
    	
    	// Only "男" or "女" checks a button, and any other non-empty value clears both. An empty or
    	// null sex leaves the buttons as they are.
    	if(user.sex != null && !TextUtils.isEmpty(user.sex)) {
    		if("男".equals(user.sex)){
    			mSaveMaleBtn.setChecked(true);
    			mSaveFemaleBtn.setChecked(false);
    		}
    		else if("女".equals(user.sex)){
    			mSaveMaleBtn.setChecked(false);
    			mSaveFemaleBtn.setChecked(true);
    		}
    		else {
    			mSaveMaleBtn.setChecked(false);
    			mSaveFemaleBtn.setChecked(false);
    		}
    	}
    	
    	if(house == null) {
    		mEditHouseType.setText("");
    		mEditHouseNumber.setText("");
    		mEditParkingNumber.setText("");
    	}else {
    		// houseType "1" maps to the first name and "2" to the second; any other value,
    		// including null, maps to the third.
    		String type;
    		if("1".equals(house.houseType)) {
    			type = mHouseTypeList.get(0);
    		}else if("2".equals(house.houseType)) {
    			type = mHouseTypeList.get(1);
    		}else {
    			type = mHouseTypeList.get(2);
    		}
    		mSaveHouseType.setText(type);
    		mSaveHouseNumber1 = (EditText)findViewById(R.id.user_save_house_number_1);
    		
        	if(house.bulidingNo != null && !TextUtils.isEmpty(house.bulidingNo)) {
        		mSaveHouseNumber1.setText(house.bulidingNo);
        	}
        	else {
            	mSaveHouseNumber1.setText("");
            }

        	if(house.buildingUnit != null && !TextUtils.isEmpty(house.buildingUnit)) {
        		mSaveHouseNumber2.setText(house.buildingUnit);
        	}
        	else {
            	mSaveHouseNumber2.setText("");
            }

        	if(house.houseNo != null && !TextUtils.isEmpty(house.houseNo)) {
        		mSaveHouseNumber3.setText(house.houseNo);
        	}
        	else {
            	mSaveHouseNumber3.setText("");
            }

        	if(house.carNo != null && !TextUtils.isEmpty(house.carNo)) {
        		mSaveParkingNumber.setText(house.carNo);
        	}else {
        		mSaveParkingNumber.setText("");
        	}
    	}
	}
    
	/**
	 * Fills the read-only layout. The avatar lookup and the house type mapping follow the same
	 * rules as in initSaveData.
	 */
	private void initEditData() {
    	House house = mGlobalContext.getCurrentHouse();
    	User user = mGlobalContext.getCurrentUser();
    	
    	if(user.userLogo != null && !TextUtils.isEmpty(user.userLogo)) {
    		int pos = user.userLogo.lastIndexOf("/");
    		if(-1 != pos) {
    			String picName = user.userLogo.substring(pos+1, user.userLogo.length());
    			if(FileManager.isFileExist(picName)) {
    				String picPath = FileManager.getFilePath(picName);
    				Bitmap bm = BitmapFactory.decodeFile(picPath);
    				mEditAvatar.setImageBitmap(null);
    				mEditAvatar.setImageBitmap(bm);			
    			}
    		}
    	}

    	if(user.nickName != null && !TextUtils.isEmpty(user.nickName)) {
    		mEditNickName.setText(user.nickName);
    	}else {
    		mEditNickName.setText("");
    	}
        	
    	if(user.mobileNo != null && !TextUtils.isEmpty(user.mobileNo)) {
    		mEditPhone.setText(user.mobileNo);
    	}else {
    		mEditPhone.setText("");
    	}
        	
    	if(user.cardIden != null && !TextUtils.isEmpty(user.cardIden)) {
    		mEditIdCard.setText(user.cardIden);
    	}else {
    		mEditIdCard.setText("");
    	}
        	
    	if(user.sex != null && !TextUtils.isEmpty(user.sex)) {
    		mEditSex.setText(user.sex);
    	}else {
    		mEditSex.setText("");
    	}
        	
    	if(house == null) {
    		mEditHouseType.setText("");
    		mEditHouseNumber.setText("");
    		mEditParkingNumber.setText("");
    	}else {
    		String type;
    		if("1".equals(house.houseType)) {
    			type = mHouseTypeList.get(0);
    		}else if("2".equals(house.houseType)) {
    			type = mHouseTypeList.get(1);
    		}else {
    			type = mHouseTypeList.get(2);
    		}
    		mEditHouseType.setText(type);
    		
    		// Non-empty parts are joined with their suffixes and empty parts are skipped. For
    		// example, building "3", unit "2" and room "101" give "3栋2单元101室"; building "3" alone
    		// gives "3栋".
    		String houseNumber = "";
        	if(house.bulidingNo != null && !TextUtils.isEmpty(house.bulidingNo)) {
        		houseNumber = houseNumber + house.bulidingNo + "栋";
        	}
        	if(house.buildingUnit != null && !TextUtils.isEmpty(house.buildingUnit)) {
        		houseNumber = houseNumber + house.buildingUnit + "单元";
        	}
        	if(house.houseNo != null && !TextUtils.isEmpty(house.houseNo)) {
        		houseNumber = houseNumber + house.houseNo + "室";
        	}
        	mEditHouseNumber.setText(houseNumber);
        	
        	if(house.carNo != null && !TextUtils.isEmpty(house.carNo)) {
        		mEditParkingNumber.setText(house.carNo);
        	}else {
        		mEditParkingNumber.setText("");
        	}
    	}
	}
	
    private void init() {
    	// The list must be filled here, before the adapter below is bound and before the init
    	// methods map codes to names.
    	mHouseTypeList.add("普通住宅");
    	mHouseTypeList.add("商用住宅");
    	mHouseTypeList.add("其他类型");
    	
    	mSave = (ImageView)findViewById(R.id.user_save);
    	mEdit = (ImageView)findViewById(R.id.user_edit);
    	mSave.setOnClickListener(this);
    	mEdit.setOnClickListener(this);
    	
    	mEditLayout = (LinearLayout)findViewById(R.id.user_edit_layout);
    	mSaveLayout = (LinearLayout)findViewById(R.id.user_save_layout);
    	
    	mEditAvatar = (ImageView)findViewById(R.id.user_edit_avatar);
    	mEditNickName = (TextView)findViewById(R.id.user_edit_nickname);
    	mEditPhone = (TextView)findViewById(R.id.user_edit_phone);
    	mEditIdCard = (TextView)findViewById(R.id.user_edit_idcard);
    	mEditSex = (TextView)findViewById(R.id.user_edit_sex);
    	mEditHouseType = (TextView)findViewById(R.id.user_edit_house_type);
    	mEditHouseNumber = (TextView)findViewById(R.id.user_edit_house_number);
    	mEditParkingNumber = (TextView)findViewById(R.id.user_edit_parking_number);
    	mUserEditTip = (TextView)findViewById(R.id.user_edit_tip);
    	
    	// The span offsets below count from the end of this text, so rewording it changes which
    	// characters are clickable.
    	String tip = "智能社区，旨在为您提供便捷的生活服务，打造全新信息生活。如果您想删除账户点击这里";
        // the last four characters act as the link that deletes the account
        SpannableString msp = new SpannableString(tip);  
        msp.setSpan(new ClickableSpan() {    
            @Override    
            public void onClick(View widget) { 
            	deleteUser();
            }    
        }, tip.length()-4, tip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
        msp.setSpan(new ForegroundColorSpan(Color.BLUE), tip.length()-4, tip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                      
        mUserEditTip.setText(msp);  
        // Without a LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        mUserEditTip.setMovementMethod(LinkMovementMethod.getInstance());  
    	
        mSaveAvatar = (ImageView)findViewById(R.id.user_save_avatar);
        // Tapping the avatar in the input layout opens the picture picker.
        mSaveAvatar.setOnClickListener(this);
        
    	mSaveNickName = (EditText)findViewById(R.id.user_save_nickname);
    	mSavePhone = (EditText)findViewById(R.id.user_save_phone);
    	mSaveIdCard = (EditText)findViewById(R.id.user_save_idcard);
    	mSaveMaleBtn = (RadioButton)findViewById(R.id.user_save_male);
    	mSaveFemaleBtn = (RadioButton)findViewById(R.id.user_save_female);
    	mSaveHouseType = (TextView)findViewById(R.id.user_save_house_type);
    	mSaveHouseNumber1 = (EditText)findViewById(R.id.user_save_house_number_1);
    	mSaveHouseNumber2 = (EditText)findViewById(R.id.user_save_house_number_2);
    	mSaveHouseNumber3 = (EditText)findViewById(R.id.user_save_house_number_3);
    	mSaveParkingNumber = (EditText)findViewById(R.id.user_save_parking_number);
    	
    	// The house type is chosen from a dropdown, not typed; onItemClick writes the chosen name
    	// into this field.
    	mSaveHouseType.setOnClickListener(this);
    	
    	// The list is inflated once and becomes the content of the house type popup; onItemClick
    	// handles its taps.
    	mHouseTypeListView = (ListView)View.inflate(this, R.layout.user_house_type_dropdown_list, null);
    	mHouseTypeListView.setAdapter(new ArrayAdapter<String>(this, R.layout.user_house_type_dropdown_list_item, R.id.user_house_type_text, mHouseTypeList));
    	mHouseTypeListView.setOnItemClickListener(this);
    	
    	// Content of the short tip popup that ShowTipTask shows after a successful save.
    	mTipText = (TextView)View.inflate(this, R.layout.user_tip, null);
    }
    
    /**
     * Asks for confirmation first; the negative button only closes the dialog.
     */
    protected void deleteUser() {
    	new AlertDialog.Builder(this)
    	.setMessage("是否确认删除当前帐户？")
    	.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	
			}
    		
    	})
    	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				User user = mGlobalContext.getCurrentUser();
				// The order userId, nickName, mobileNo matches how DeleteAccountTask passes params
				// into the DeleteAccountDao constructor.
				String[] params = new String[] {user.userId, user.nickName, user.mobileNo};
				new DeleteAccountTask().execute(params);
			}
    		
    	}).show();
	}

	/**
	 * Returns true at the first input that differs from the stored value. Comparisons use
	 * String.equals on the input text, so a null stored field against an empty input counts as a
	 * change.
	 */
	private boolean isUserInfoChanged(){
    	if(mPicPath != null && !TextUtils.isEmpty(mPicPath))
    		return true;
    	
    	User user = mGlobalContext.getCurrentUser();
    	
    	String nickName = mSaveNickName.getText().toString();
    	if(!nickName.equals(user.nickName)) {
    		return true;
    	}
    	
    	// An unchecked male button counts as "女", even if neither button is checked.
    	String sex;
    	if(mSaveMaleBtn.isChecked()) {
    		sex = "男";
    	}
    	else {
    		sex = "女";
    	}
    	if(!sex.equals(user.sex)) {
    		return true;
    	}
    	
    	String idCard = mSaveIdCard.getText().toString();
    	if(!idCard.equals(user.cardIden)) {
    		return true;
    	}
    	
    	// With no current house, the house fields are not compared, so only avatar, nickname, sex
    	// and ID card can count as changes.
    	House house = mGlobalContext.getCurrentHouse();
    	if(house == null) {
    		return false;
    	}
    	
    	String buildingNo = mSaveHouseNumber1.getText().toString();
    	if(!buildingNo.equals(house.bulidingNo)) {
    		return true;
    	}
    	String buildingUnit = mSaveHouseNumber2.getText().toString();
    	if(!buildingUnit.equals(house.buildingUnit)) {
    		return true;
    	}
    	String houseNo = mSaveHouseNumber3.getText().toString();
    	if(!houseNo.equals(house.houseNo)) {
    		return true;
    	}
    	
    	// house types are stored as their 1-based position in the list
    	String houseType = mSaveHouseType.getText().toString();
    	// If the text matches no entry, i ends at the list size, 3, and "4" is compared.
    	int i;
    	for(i=0;i<mHouseTypeList.size();i++) {
    		if(mHouseTypeList.get(i).equals(houseType)) {
    			break;
    		}
    	}
    	if(!Integer.valueOf(i + 1).toString().equals(house.houseType)) {
    		return true;
    	}
    	
    	String carNo = mSaveParkingNumber.getText().toString();
    	if(!carNo.equals(house.carNo)) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Runs the delete request between showing and dismissing the loading dialog. A null result or
     * an error shows a toast and keeps the user on this screen.
     */
    class DeleteAccountTask extends AsyncTask<String, Void, CommonResult> {

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected CommonResult doInBackground(String... params) {
			DeleteAccountDao dao = new DeleteAccountDao(params[0], params[1], params[2]);
			return dao.delete();
		}
		
		@Override
		protected void onPostExecute(CommonResult result) {
			dismissLoadingDlg();
			if(result == null || result.getError() != null) {
				Toast.makeText(UserActivity.this, "删除账号失败", Toast.LENGTH_SHORT).show();
				return;
			}
			deleteAccount();
		}
    }
    
    /**
     * Clears the local account through GlobalContext and tells the user the request is waiting for
     * review. It then sends the exit message, opens LoginActivity with type "delete_account" and
     * closes this screen.
     */
    private void deleteAccount() {
    	mGlobalContext.deleteAccount();
    	Toast.makeText(UserActivity.this, "请求已提交，请等待审核通过", Toast.LENGTH_LONG).show();
    	sendExitMsg();
    	Bundle bundle = new Bundle();
		bundle.putString("type", "delete_account");
    	UIManagementModule.startActivity(this, LoginActivity.class, bundle);
    	finish();
    }

    /**
     * params[0] is the edited User and params[1] the edited House, both built by onSaveClick. Any
     * avatar upload runs first, and a failed upload returns false before the profile request is
     * sent. The shared user and house are updated, and the user is stored through DatabaseManager,
     * only after the server accepts the change.
     */
    class SaveUserTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			User user = (User)params[0];
			House house = (House)params[1];
			String uploadPicPath = "";
	    	// Reads the activity's mPicPath from the background thread.
	    	if(mPicPath != null && !TextUtils.isEmpty(mPicPath)) {
	    		HashMap<String, String> extraParams = new HashMap<String, String>();
				extraParams.put("file", "resFile");
				FileUploadDao dao = new FileUploadDao(mPicPath, extraParams);
				// The upload returns a server path. The branch below copies the local compressed
				// file into the picture directory under that server file name, so later cache
				// lookups by name find it without a download.
				FileUploadResult result = dao.upload(null);
				
				if(result == null || result.getError() != null) {
					return false;
				}
				uploadPicPath = result.result.result.uploadFilePath;
	    	}
	    	if(!TextUtils.isEmpty(uploadPicPath)) {
				int pos = uploadPicPath.lastIndexOf("/");
				if(-1 != pos) {
					String picName = uploadPicPath.substring(pos+1, uploadPicPath.length());
					FileManager.saveToPicDir(mPicPath, picName);
				}
	    	}
			
	    	// After an upload, the server path replaces the local path that onSaveClick put into
	    	// userLogo; with no upload, userLogo keeps the value onSaveClick set.
	    	if(!TextUtils.isEmpty(uploadPicPath)) {
	    		user.userLogo = uploadPicPath;
	    	}
			ModifyUserDao dao = new ModifyUserDao(user, house);
			ModifyUserResult result = dao.modify();
			
			if(result == null || result.getError() != null) {
				return false;
			}

			User currentUser = mGlobalContext.getCurrentUser();
	    	House currentHouse = mGlobalContext.getCurrentHouse();
	    	
			currentUser.userLogo = user.userLogo;
			currentUser.cardIden = user.cardIden;
			currentUser.sex = user.sex;
			currentUser.nickName = user.nickName;
			
			// currentHouse is used without a null check, so this step needs a current house to
			// exist.
			currentHouse.bulidingNo = house.bulidingNo;
			currentHouse.buildingUnit = house.buildingUnit;
			currentHouse.houseNo = house.houseNo;
			currentHouse.carNo = house.carNo;
			currentHouse.houseType = house.houseType;
			
			// Only the user record is stored here; the house changes stay in the shared objects
			// only.
			DatabaseManager.getInstance().addOrUpdateAccount(currentUser);
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dismissLoadingDlg();
			if(!result) {
				Toast.makeText(UserActivity.this, "保存用户信息失败", Toast.LENGTH_SHORT).show();
			}
	    	else {
				if(mPicPath != null && !TextUtils.isEmpty(mPicPath)) {
    				Bitmap bm = BitmapFactory.decodeFile(mPicPath);
    				mEditAvatar.setImageBitmap(null);
    				mEditAvatar.setImageBitmap(bm);
				}
    			mEditNickName.setText(mSaveNickName.getText().toString());
    			mEditIdCard.setText(mSaveIdCard.getText().toString());
            	// Same rule as in isUserInfoChanged: anything other than a checked male button is
            	// stored as "女".
            	if(mSaveMaleBtn.isChecked()) {
            		mEditSex.setText("男");
            	}
            	else {
            		mEditSex.setText("女");
            	}
    			mEditHouseType.setText(mSaveHouseType.getText());
            	
    			String houseNumber = "";
            	
                String buildingNo = mSaveHouseNumber1.getText().toString();
                String buildingUnit = mSaveHouseNumber2.getText().toString();
                String houseNo = mSaveHouseNumber3.getText().toString();
                if(buildingNo != null && !TextUtils.isEmpty(buildingNo)) {
                	houseNumber = houseNumber + buildingNo + "栋";
                }
                if(buildingUnit != null && !TextUtils.isEmpty(buildingUnit)) {
                	houseNumber = houseNumber + buildingUnit + "单元";
                }
                if(houseNo != null && !TextUtils.isEmpty(houseNo)) {
                	houseNumber = houseNumber + houseNo + "室";
                }
                mEditHouseNumber.setText(houseNumber);

    			mEditParkingNumber.setText(mSaveParkingNumber.getText().toString());
    			
        		mEdit.setVisibility(View.VISIBLE);
        		mSave.setVisibility(View.GONE);
        		mEditLayout.setVisibility(View.VISIBLE);
        		mSaveLayout.setVisibility(View.GONE);
        		
        		new ShowTipTask().execute();
            }
		}
    }
    
    /**
     * With no change, the screen returns to the read-only layout and no request is sent. Otherwise
     * new User and House objects are built from the inputs, so the shared objects stay unchanged
     * until the server accepts the edit.
     */
    private void onSaveClick() {
    	if(isUserInfoChanged()) {
	    	User user = mGlobalContext.getCurrentUser();
	    	User editedUser = new User();
	    	editedUser.userId = user.userId;
	    	editedUser.mobileNo = user.mobileNo;
	    	editedUser.userLogo = user.userLogo;
	    	
	    	editedUser.nickName = mSaveNickName.getText().toString();
	    	if(mPicPath != null && !TextUtils.isEmpty(mPicPath)) {
	    		// The local file path stands in for userLogo until SaveUserTask replaces it with
	    		// the uploaded path.
	    		editedUser.userLogo = mPicPath;
	    	}
	    	editedUser.cardIden = mSaveIdCard.getText().toString();
	    	if(mSaveMaleBtn.isChecked()) {
	    		editedUser.sex = "男";
	    	}
	    	else {
	    		editedUser.sex = "女";
	    	}
	    	
	    	House house = mGlobalContext.getCurrentHouse();
	    	House editedHouse = new House();
	    	// distId is taken from the current house, so this path needs a current house to exist.
	    	editedHouse.distId = house.distId;
        	editedHouse.bulidingNo = mSaveHouseNumber1.getText().toString();
        	editedHouse.buildingUnit = mSaveHouseNumber2.getText().toString();
        	editedHouse.houseNo = mSaveHouseNumber3.getText().toString();
    		editedHouse.carNo = mSaveParkingNumber.getText().toString();
        	String houseType = mSaveHouseType.getText().toString();
        	int i;
        	// The loop has no break and sets houseType only on a match, so a text outside the list
        	// leaves editedHouse.houseType unset. For example, "其他类型" at index 2 gives "3".
        	for(i=0;i<mHouseTypeList.size();i++) {
        		if(houseType.equals(mHouseTypeList.get(i))) {
        			editedHouse.houseType = Integer.valueOf(i + 1).toString();
        		}
        	}
	    	
        	Object[] params = new Object[]{ editedUser, editedHouse };
	    	new SaveUserTask().execute(params);
    	}
    	else {
    		mEdit.setVisibility(View.VISIBLE);
    		mSave.setVisibility(View.GONE);
    		mEditLayout.setVisibility(View.VISIBLE);
    		mSaveLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Switching to the input layout is allowed only when the current village is the registered
     * one; otherwise a toast explains why.
     */
    private void onEditClick() {
    	if(!mGlobalContext.isRegisterVillage(mGlobalContext.getCurrentVillage())) {
    		Toast.makeText(this, "请切换到注册小区才能修改用户信息", Toast.LENGTH_SHORT).show();
    	}
    	else {
    		mEdit.setVisibility(View.GONE);
    		mSave.setVisibility(View.VISIBLE);
    		mEditLayout.setVisibility(View.GONE);
    		mSaveLayout.setVisibility(View.VISIBLE);
    	}
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.user_save:
			onSaveClick();
			break;
		case R.id.user_edit:
			onEditClick();
			break;
		// Opens SelectPicActivity with "action" set to "crop_image"; the chosen path arrives in
		// onActivityResult.
		case R.id.user_save_avatar :
			Bundle bundle = new Bundle();
			bundle.putString("action", "crop_image");
			Intent intent = new Intent(this, SelectPicActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, SELECT_PHOTO);
			break;
		case R.id.user_save_house_type :
			showHouseTypeMenu();
			break;
		}
	}

	/**
	 * Returns true whenever there is nothing to download: a null logo, no '/', a file already
	 * cached, or no storage path. Only a failed download returns false and brings up a toast. The
	 * download URL is the download_img_url string resource followed by the stored logo path.
	 */
	class UserLogoTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showLoadingDlg();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String userLogo = params[0];
			String picName = "";
			Boolean result = true;
			
			if(userLogo == null) {
				return true;
			}
			int pos = userLogo.lastIndexOf("/");
			if(-1 == pos) {
				return true;
			}
			picName = userLogo.substring(pos+1, userLogo.length());
			
			if(FileManager.isFileExist(picName)) {
				return true;
			}
			
			String picPath = FileManager.getFilePath(picName);
			// A null path means no sdcard is mounted; this is logged and the download is skipped
			// without a toast.
			if(picPath == null) {
				AppLogger.e("没有挂载sdcard");
				return true;
			}

			String urlPrefix = mGlobalContext.getString(R.string.download_img_url);
			FileDownloadDao dao = new FileDownloadDao(urlPrefix + userLogo, picPath);
			result = dao.download(null);
			if(result == false) {
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissLoadingDlg();
			if(!result) {
				Toast.makeText(UserActivity.this, "获取用户头像信息失败", Toast.LENGTH_SHORT).show();
			}
			initEditData();
			initSaveData();
		}
		
	}
	
	/**
	 * The picked path is replaced by a compressed copy, and that copy is what gets uploaded on
	 * save. The preview appears only in the input layout until the save succeeds.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && requestCode == SELECT_PHOTO) {
			mPicPath = data.getStringExtra("photo_path");
			mPicPath = FileManager.getCompressedImage(mPicPath);
			Bitmap bm = BitmapFactory.decodeFile(mPicPath);
			mSaveAvatar.setImageBitmap(null);
			mSaveAvatar.setImageBitmap(bm);
		}
		// super runs for every result, whether or not it is handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * PopupWindow needs a background drawable for touches outside it to close it. Being focusable
	 * lets it take key events such as back.
	 */
	private PopupWindow newPopupWindow(View view, int width, int height) {
		PopupWindow pop = new PopupWindow(this);
		
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setWidth(width);
		pop.setHeight(height);
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setContentView(view);
		
		return pop;
	}

	/**
	 * Shows the tip on the UI thread, sleeps 2000 ms on a background thread, then closes the tip
	 * on the UI thread.
	 */
	class ShowTipTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showTip();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissTip();
		}
	}

	/**
	 * Closing an open tip before showing it again keeps showAtLocation from being called on a
	 * popup that is already visible. The tip sits at the bottom centre of user_main, 50 pixels up.
	 */
	private void showTip() {
		if(mTipWnd == null) {
			mTipWnd = newPopupWindow(mTipText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		if(mTipWnd.isShowing()) {
			mTipWnd.dismiss();
		}
		mTipWnd.showAtLocation((View) findViewById(R.id.user_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
	}

	private void dismissTip() {
		if(mTipWnd != null && mTipWnd.isShowing()) {
			mTipWnd.dismiss();
		}
	}

	/**
	 * The popup width is taken from the field's width only at first creation; later opens reuse
	 * that width.
	 */
	private void showHouseTypeMenu() {
		if(mHouseTypeWnd == null) {
			mHouseTypeWnd = newPopupWindow(mHouseTypeListView, mSaveHouseType.getWidth(), LayoutParams.WRAP_CONTENT);
		}
		if(mHouseTypeWnd.isShowing()) {
			mHouseTypeWnd.dismiss();
		}
		mHouseTypeWnd.showAsDropDown(mSaveHouseType);
	}

	private void dismissHouseTypeMenu() {
		if(mHouseTypeWnd != null && mHouseTypeWnd.isShowing()) {
			mHouseTypeWnd.dismiss();
		}
	}

	/**
	 * Only the field text changes here; the text is turned into a houseType code when the user
	 * saves.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(position != AdapterView.INVALID_POSITION) {
			String type = mHouseTypeList.get(position);
			mSaveHouseType.setText(type);
			dismissHouseTypeMenu();
		}
	}
	
}
