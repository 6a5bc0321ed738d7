/*
 * Account feature tests that drive the real login, password recovery, registration, password
 * change, profile, deletion and logout screens through the AppTestBase helpers, against data held
 * by Servers. Each test types and clicks like a user. It waits with runUntil for the toast or
 * finishing that marks the end of background work. It then checks the local account in
 * DatabaseManager, the SettingUtility defaults, and what the server now accepts, through canLogIn
 * or a fresh LoginDao login.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.dao.LoginDao;
import com.qualatec.zhihuishequ.data.LoginResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.settinghelper.SettingUtility;
import com.qualatec.zhihuishequ.ui.activity.ChangePasswordActivity;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;
import com.qualatec.zhihuishequ.ui.activity.MoreActivity;
import com.qualatec.zhihuishequ.ui.activity.RegisterActivity;
import com.qualatec.zhihuishequ.ui.activity.SelectPicActivity;
import com.qualatec.zhihuishequ.ui.activity.UserActivity;
import com.qualatec.zhihuishequ.services.XmppService;
import com.qualatec.zhihuishequ.xmpp.Client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 帐号：J9–J15 */
public class AccountJobsTest extends AppTestBase {

	@Test
	public void j09_logInWithPhoneAndPasswordAWrongOneRefused() {
		LoginActivity login = open(LoginActivity.class, extra("type", "startup"));
		// The wrong password is tried first, so the refusal is checked while no account is stored
		// yet, and the default account id must still be the empty string.
		logIn(login, SEEDED_PHONE, "654321");
		runUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals("", SettingUtility.getDefaultAccountId());

		logIn(login, SEEDED_PHONE, SEEDED_PASSWORD);
		runUntil(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("10001", SettingUtility.getDefaultAccountId());
		User stored = DatabaseManager.getInstance().getAccount("10001");
		assertEquals("张明", stored.nickName);
		// The locally stored password is the MD5 hex of the typed one, not the plain text.
		assertEquals(DigestUtils.md5Hex(SEEDED_PASSWORD), stored.pwd);
		assertTrue(openNext(login) instanceof MainActivity);
		// openNext consumed the first started activity, so a null here proves the login started
		// the main screen only once.
		assertNull("main opened once", shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void j10_aForgottenPasswordOfThePhonesOwnNumberIsSetAndThenChanged() {
		// 取不到本机号码时，不为输入的号码设新密码
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.login_phone, SEEDED_PHONE);
		login.findViewById(R.id.login_forget_password).performClick();
		runUntil(() -> "亲，该手机号码与本机号码不匹配，无法进行登录，请输入本机号获取密码".equals(ShadowToast.getTextOfLatestToast()));
		// The refused request must leave the server password unchanged, so the seeded one still
		// logs in.
		assertTrue(canLogIn(SEEDED_PHONE, SEEDED_PASSWORD));

		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Making the device's own line number equal to the typed number lets the same click now
		// reset the password.
		shadowOf(phone).setLine1Number(SEEDED_PHONE);
		login.findViewById(R.id.login_forget_password).performClick();
		runUntil(() -> "密码已成功获取，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
		String reset = text(login, R.id.login_password);
		// The new password is put straight into the password field and is four characters long.
		assertEquals(4, reset.length());

		// Logging in with the reset password leads to ChangePasswordActivity, which gets the reset
		// password prefilled as the old one.
		login.findViewById(R.id.login_login).performClick();
		runUntil(login::isFinishing);
		Activity change = openNext(login);
		assertTrue(change instanceof ChangePasswordActivity);
		assertEquals(reset, text(change, R.id.change_password_old));
		type(change, R.id.change_password_new, "654321");
		type(change, R.id.change_password_confirm, "654321");
		change.findViewById(R.id.change_password_ok).performClick();
		runUntil(change::isFinishing);
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		assertTrue(canLogIn(SEEDED_PHONE, "654321"));
	}

	@Test
	public void j10_aForgottenPasswordOfAListedNumberComesBySms() {
		String tel = "13934030001";
		// Adds a user for a number that is not in the seed data, keyed by mobileNo, so the SMS
		// recovery has a listed account to work on.
		Servers.put("users", "mobileNo", tel, "{\"userId\":\"10003\",\"mobileNo\":\"" + tel
				+ "\",\"pwd\":\"e10adc3949ba59abbe56e057f20f883e\",\"nickName\":\"王强\",\"status\":\"6\"}");
		LoginActivity login = open(LoginActivity.class, null);
		// An unlisted number is tried first and must be reported as not registered.
		type(login, R.id.login_phone, "13934039999");
		login.findViewById(R.id.login_forget_password).performClick();
		runUntil(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));

		type(login, R.id.login_phone, tel);
		// This uses the retrieve button rather than forget-password. The password arrives only in
		// the SMS text that Servers.sms returns.
		login.findViewById(R.id.login_retrieve_password).performClick();
		runUntil(() -> "密码已发送，请注意查收信息".equals(ShadowToast.getTextOfLatestToast()));
		String sms = Servers.sms(tel);
		// The password is taken as the last six characters of the SMS body.
		logIn(login, tel, sms.substring(sms.length() - 6));
		runUntil(login::isFinishing);
		assertEquals("10003", SettingUtility.getDefaultAccountId());
	}

	@Test
	public void j11_registerInAVillageWithTheSmsCode() {
		String tel = "13934030002";
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.login_register).performClick();
		// The register button opens the country screen, and pickVillage walks it through to the
		// village screen, which then starts RegisterActivity.
		Activity villages = pickVillage(openNext(login), "太原市", "小店区", "滨河小区");
		// 转屏：注册页重建后仍有选的小区
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(villages).getNextStartedActivity()).setup().recreate().get();

		// This register screen was built from the village screen's intent and recreated once, so
		// the chosen village must have survived the rebuild.
		type(register, R.id.register_tel, tel);
		type(register, R.id.register_password, "654321");
		type(register, R.id.register_comfirm_password, "654321");
		register.findViewById(R.id.register_get_code).performClick();
		runUntil(() -> "验证码已通过短信发送至您的手机".equals(ShadowToast.getTextOfLatestToast()));
		String sms = Servers.sms(tel);
		String code = sms.substring(sms.length() - 6);
		// Picks a code sure to differ from the real one: 111111 when the real code is 000000,
		// otherwise 000000.
		type(register, R.id.register_verification_code, code.equals("000000") ? "111111" : "000000");
		register.findViewById(R.id.register_ok).performClick();
		runUntil(() -> "注册失败：验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		type(register, R.id.register_verification_code, code);
		register.findViewById(R.id.register_ok).performClick();
		runUntil(register::isFinishing);
		assertEquals(register.getString(R.string.regist_ok), ShadowToast.getTextOfLatestToast());
		User user = DatabaseManager.getInstance().getAccount(SettingUtility.getDefaultAccountId());
		assertEquals(tel, user.mobileNo);
		// A newly registered account is stored with status "5".
		assertEquals("5", user.status);
		// The village picked above becomes the default favourite, by its id in the server data.
		assertEquals("1010103", SettingUtility.getDefaultFavoriteVillageId());
		assertTrue(openNext(register) instanceof MainActivity);
		assertTrue(canLogIn(tel, "654321"));
	}

	@Test
	public void j12_changePasswordAWrongOldOneRefused() {
		loginSeededUser();
		Activity change = openFromMore(R.id.more_change_password);
		assertTrue(change instanceof ChangePasswordActivity);
		type(change, R.id.change_password_old, "111111");
		type(change, R.id.change_password_new, "654321");
		type(change, R.id.change_password_confirm, "654321");
		change.findViewById(R.id.change_password_ok).performClick();
		// A wrong old password is caught on the screen itself: the error is set on the field at
		// once, with no background work to wait for.
		assertEquals("密码错误", ((EditText) change.findViewById(R.id.change_password_old)).getError().toString());

		type(change, R.id.change_password_old, SEEDED_PASSWORD);
		change.findViewById(R.id.change_password_ok).performClick();
		runUntil(change::isFinishing);
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		assertEquals(DigestUtils.md5Hex("654321"), DatabaseManager.getInstance().getAccount("10001").pwd);
		assertTrue(canLogIn(SEEDED_PHONE, "654321"));
		// After the change the server must refuse the old password as well as accept the new one.
		assertFalse(canLogIn(SEEDED_PHONE, SEEDED_PASSWORD));
	}

	/**
	 * Runs with Robolectric's native graphics, so JPEG encoding, decoding and getPixel work on
	 * real pixel data.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j13_profileViewEditSaveAndANewAvatar() throws Exception {
		loginSeededUser();
		UserActivity user = (UserActivity) openFromMore(R.id.more_user_info);
		// The profile loads in the background, so the test waits for the nickname before it reads
		// the other fields.
		runUntil(() -> "张明".equals(text(user, R.id.user_edit_nickname)));
		assertEquals(SEEDED_PHONE, text(user, R.id.user_edit_phone));
		assertEquals("3栋2单元501室", text(user, R.id.user_edit_house_number));
		assertEquals("晋A12345", text(user, R.id.user_edit_parking_number));

		user.findViewById(R.id.user_edit).performClick();
		type(user, R.id.user_save_nickname, "张小明");
		// Only the third part of the house number is edited; the shown form joins the parts, as in
		// "3栋2单元502室".
		type(user, R.id.user_save_house_number_3, "502");
		user.findViewById(R.id.user_save_avatar).performClick();
		SelectPicActivity pick = (SelectPicActivity) openNext(user);
		pick.findViewById(R.id.select_pic_pick_photo).performClick();
		// 相册里选中一张照片
		Intent gallery = shadowOf(pick).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// A 640x480 blue JPEG is registered with the content resolver under the picked Uri, so the
		// app reads it as the gallery choice.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(pick.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		// receiveResult feeds the gallery answer to SelectPicActivity, and returnResult then hands
		// that activity's result on to UserActivity.
		shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		returnResult(pick, user);
		// 又点头像，这回拍照：相机把照片写到应用给它的输出地址
		user.findViewById(R.id.user_save_avatar).performClick();
		SelectPicActivity shoot = (SelectPicActivity) openNext(user);
		shoot.findViewById(R.id.select_pic_take_photo).performClick();
		Intent camera = shadowOf(shoot).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		photo.eraseColor(Color.RED);
		// The camera is imitated by writing a red JPEG to the EXTRA_OUTPUT Uri the app gave it.
		// That Uri opens through MediaProvider in the base class.
		try (OutputStream out = shoot.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera result carries no data, so the app must read the photo from the output Uri it
		// chose.
		shadowOf(shoot).receiveResult(camera, Activity.RESULT_OK, new Intent());
		returnResult(shoot, user);
		user.findViewById(R.id.user_save).performClick();
		// Saving ends when the edit view shows the new nickname again.
		runUntil(() -> "张小明".equals(text(user, R.id.user_edit_nickname)));
		assertEquals("3栋2单元502室", text(user, R.id.user_edit_house_number));
		// 保存后的提示小窗说资料已保存
		assertEquals(Arrays.asList("资料已保存"), shownTexts(lastWindow()));

		LoginResult onServer = new LoginDao(SEEDED_PHONE, DigestUtils.md5Hex(SEEDED_PASSWORD)).login();
		assertEquals("张小明", onServer.result.result.user.nickName);
		assertEquals("502", onServer.result.result.house.get(0).houseNo);
		String logo = onServer.result.result.user.userLogo;
		// The avatar name must have changed from the seeded one, and the local account must hold
		// the same new name.
		assertNotEquals("user/logo_10001.png", logo);
		assertEquals(logo, DatabaseManager.getInstance().getAccount("10001").userLogo);
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(user.getString(R.string.download_img_url) + logo).openStream());
		int middle = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
		// The centre pixel of the uploaded image must be strongly red and barely blue, proving the
		// second, camera photo replaced the picked one.
		assertTrue("the photo taken, not the one picked", Color.red(middle) > 200 && Color.blue(middle) < 50);

		// 服务器上的房屋没有车位号，再是住户没有身份证号：不改动就保存，也都存成空的
		Servers.put("houses", "distId", "1010101", "{\"carNo\":null}");
		saveUnchangedProfile();
		assertEquals("", new LoginDao(SEEDED_PHONE, DigestUtils.md5Hex(SEEDED_PASSWORD)).login().result.result.house.get(0).carNo);
		Servers.put("users", "mobileNo", SEEDED_PHONE, "{\"cardIden\":null}");
		saveUnchangedProfile();
		assertEquals("", new LoginDao(SEEDED_PHONE, DigestUtils.md5Hex(SEEDED_PASSWORD)).login().result.result.user.cardIden);
	}

	/** 登录后打开个人资料，点编辑，什么也不改就点保存，直到保存的提示出来 */
	private void saveUnchangedProfile() {
		// Logs in again each time, so the profile is loaded from the server after the preceding
		// Servers.put.
		loginSeededUser();
		UserActivity user = (UserActivity) openFromMore(R.id.more_user_info);
		// Lets the profile finish loading before edit is clicked, so the save sends the loaded
		// values.
		runTasks();
		user.findViewById(R.id.user_edit).performClick();
		user.findViewById(R.id.user_save).performClick();
		// Completion is detected by the edit button being shown again after the save.
		runUntil(() -> user.findViewById(R.id.user_edit).isShown());
		assertEquals(Arrays.asList("资料已保存"), shownTexts(lastWindow()));
	}

	@Test
	public void j14_deleteTheAccount() {
		loginSeededUser();
		UserActivity user = (UserActivity) openFromMore(R.id.more_user_info);
		runTasks();
		Spanned tip = (Spanned) ((TextView) user.findViewById(R.id.user_edit_tip)).getText();
		// The tip text carries a ClickableSpan; clicking the first one opens the confirmation
		// dialog for deleting the account.
		tip.getSpans(0, tip.length(), ClickableSpan.class)[0].onClick(user.findViewById(R.id.user_edit_tip));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(user::isFinishing);
		assertEquals("请求已提交，请等待审核通过", ShadowToast.getTextOfLatestToast());
		// Deletion clears the local account, its favourite villages and both defaults, then sends
		// the user to the login screen.
		assertNull(DatabaseManager.getInstance().getAccount("10001"));
		assertTrue(DatabaseManager.getInstance().getFavoriteVillageList("10001").isEmpty());
		assertEquals("", SettingUtility.getDefaultAccountId());
		assertEquals("", SettingUtility.getDefaultFavoriteVillageId());
		Activity next = openNext(user);
		assertTrue(next instanceof LoginActivity);
	}

	@Test
	public void j15_logOutClearsTheSessionAndDisconnectsPush() {
		loginSeededUser();
		// 应用启动的推送服务（由宿主创建），它的客户端以登录的住户连上推送服务器
		Robolectric.buildService(XmppService.class).create();
		runUntil(() -> connection() != null && connection().isAuthenticated());
		MoreActivity more = open(MoreActivity.class, null);
		assertEquals("退出当前账号", text(more, R.id.more_logout));
		more.findViewById(R.id.more_logout).performClick();
		// Logout finishes the screen at once, without background work to wait for.
		assertTrue(more.isFinishing());
		assertEquals("成功退出", ShadowToast.getTextOfLatestToast());
		assertNull(user());
		assertEquals("", SettingUtility.getDefaultAccountId());
		assertTrue(openNext(more) instanceof MainActivity);
		// After logout the push connection must be closed.
		assertFalse(connection().isConnected());

		// 再登录：应用重新启动推送服务，客户端又连上
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		loginSeededUser();
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(XmppService.class.getName(), push.getComponent().getClassName());
		// The service is created from the intent the login sent, and must reconnect and
		// authenticate again.
		Robolectric.buildService(XmppService.class, push).create();
		runUntil(() -> connection() != null && connection().isAuthenticated());
	}

	private static XMPPConnection connection() {
		// Reads the private "connection" field of the Client singleton; it is null until the
		// service has connected.
		return ReflectionHelpers.getField(Client.getInstance(), "connection");
	}

	private static boolean canLogIn(String phone, String password) {
		try {
			// Asks the server directly with the MD5 hex of the password and treats a non-null
			// result with no error as success. An exception becomes an AssertionError, so a
			// network failure fails the test rather than counting as a refusal.
			LoginResult r = new LoginDao(phone, DigestUtils.md5Hex(password)).login();
			return r != null && r.getError() == null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
