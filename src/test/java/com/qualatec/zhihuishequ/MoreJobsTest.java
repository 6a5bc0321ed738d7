/*
 * Tests of the entries on the More screen: help and about pages, feedback, inviting contacts by
 * SMS, and downloading an update for install. Each test opens its page through openFromMore with
 * the entry's view id. The contact tests register one of the two nested providers under the
 * contacts authority, so the pick screen reads fixed rows. The update test follows the offer
 * dialog through the download to the install intent. It then compares the downloaded file byte for
 * byte with the stub server's copy.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.qualatec.zhihuishequ.ui.activity.AboutActivity;
import com.qualatec.zhihuishequ.ui.activity.FeedBackActivity;
import com.qualatec.zhihuishequ.ui.activity.HelpActivity;
import com.qualatec.zhihuishequ.ui.activity.InviteFriendsActivity;
import com.qualatec.zhihuishequ.ui.activity.SelectContactActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** “更多”里的各项：J16–J19 */
public class MoreJobsTest extends AppTestBase {

	@Test
	public void j16_helpAndAboutPages() {
		Activity help = openFromMore(R.id.more_help);
		assertTrue(help instanceof HelpActivity);
		assertTrue(shownTexts(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));
		Activity about = openFromMore(R.id.more_about);
		assertTrue(about instanceof AboutActivity);
		// The about page shows the app name joined with the version name.
		assertEquals("智能社区1.0", text(about, R.id.about_version));
	}

	@Test
	public void j17_feedbackAnEmptyOneRefused() {
		loginSeededUser();
		Activity feedback = openFromMore(R.id.more_advice_feedback);
		assertTrue(feedback instanceof FeedBackActivity);
		feedback.findViewById(R.id.feedback_ok).performClick();
		// An empty submit is refused with a toast and the screen stays open.
		assertEquals("反馈信息不能为空", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_advice, "小区东门的路灯坏了");
		// The counter shows typed characters over the limit; the nine-character text gives 9/140.
		assertEquals("9/140", text(feedback, R.id.feedback_text_count));
		feedback.findViewById(R.id.feedback_ok).performClick();
		// A successful submit finishes the screen and then shows the thank-you toast.
		runUntil(feedback::isFinishing);
		assertEquals("反馈已提交，谢谢您的意见！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j18_inviteContactsPickedFromTheContactList() {
		// Registers the Contacts provider under ContactsContract.AUTHORITY, so any query the pick
		// screen makes returns its three fixed rows.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

		Activity invite = openFromMore(R.id.inviteFriends);
		assertTrue(invite instanceof InviteFriendsActivity);
		invite.findViewById(R.id.add_contact).performClick();
		SelectContactActivity pick = (SelectContactActivity) openNext(invite);
		ListView list = pick.findViewById(R.id.list);
		assertTrue(showsRow(list, "安娜") && showsRow(list, "赵敏"));
		View letters = pick.findViewById(R.id.letterlist);
		// The letter bar is treated as 27 equal slots, and y is put at the middle of one slot. As
		// the A touch below shows, slot 1 is A, so 23.5/27 falls on W and selects position 1, the
		// contact keyed "wang wei".
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 23.5f / 27, 0));
		assertEquals(1, list.getSelectedItemPosition());
		// 滑到 A：第一个联系人（安娜）
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, letters.getHeight() * 1.5f / 27, 0));
		assertEquals(0, list.getSelectedItemPosition());
		// Checks two rows by their checkboxes and confirms. The invite subject then lists
		// name<number> for each, joined by commas in list order.
		rowView(list, "王伟").findViewById(R.id.checkbox).performClick();
		rowView(list, "赵敏").findViewById(R.id.checkbox).performClick();
		pick.findViewById(R.id.select_contact_defind).performClick();
		returnResult(pick, invite);
		assertEquals("王伟<13500000022>,赵敏<15800000033>", text(invite, R.id.subject));

		type(invite, R.id.embedded_text_editor, "我在用智慧社区，邀请你一起来用");
		// Sending finishes the screen and shows a toast. The last SMS sent goes to the last chosen
		// number with the typed text.
		invite.findViewById(R.id.confim).performClick();
		assertTrue(invite.isFinishing());
		assertEquals("邀请已发送！", ShadowToast.getTextOfLatestToast());
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("15800000033", sent.getDestinationAddress());
		assertEquals("我在用智慧社区，邀请你一起来用", sent.getText());

		// 通讯录里只有一个没有名字的联系人：点字母条上的字母停在它上面，邀请里它的号码只出现一次
		Robolectric.setupContentProvider(NamelessContact.class, ContactsContract.AUTHORITY);
		Activity again = openFromMore(R.id.inviteFriends);
		again.findViewById(R.id.add_contact).performClick();
		SelectContactActivity one = (SelectContactActivity) openNext(again);
		ListView only = one.findViewById(R.id.list);
		View bar = one.findViewById(R.id.letterlist);
		// 13.5/27 is the middle of slot 13, a letter no contact starts with. The selection must
		// still rest on position 0, the only row.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 13.5f / 27, 0));
		assertEquals(0, only.getSelectedItemPosition());
		// The nameless row is found by its number, and the subject then holds that number exactly
		// once.
		rowView(only, "13900000044").findViewById(R.id.checkbox).performClick();
		one.findViewById(R.id.select_contact_defind).performClick();
		returnResult(one, again);
		assertEquals("13900000044", text(again, R.id.subject));
	}

	/** 只有一个联系人，没有名字（排序键也是空的） */
	public static class NamelessContact extends HostProvider {
		/**
		 * Ignores the uri, projection, selection and order, and returns the same single row for
		 * any query. Name and sort key are both empty strings.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY });
			rows.addRow(new Object[] { 4, "", "13900000044", "" });
			return rows;
		}
	}

	/** 手机通讯录里的三个联系人（已按拼音排序） */
	public static class Contacts extends HostProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY });
			rows.addRow(new Object[] { 1, "安娜", "13800000011", "an na" });
			rows.addRow(new Object[] { 2, "王伟", "13500000022", "wang wei" });
			rows.addRow(new Object[] { 3, "赵敏", "15800000033", "zhao min" });
			return rows;
		}
	}

	@Test
	public void j19_checkForUpdatesFromMoreDownloadAndInstall() throws Exception {
		Activity update = openFromMore(R.id.more_update);
		assertEquals("当前版本：1.0", text(update, R.id.update_current_version));
		update.findViewById(R.id.update_check).performClick();
		// The offer is shown after a check on the server, so the test waits until any dialog
		// exists before reading its title and message.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本：1.1", shadowOf(offer).getTitle().toString());
		assertEquals("1. 新增物业缴费提醒；2. 修复已知问题。", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String done = update.getString(R.string.update_download_done);
		// Accepting starts the download. The test waits until the latest dialog's message equals
		// the done string, because the download shows its own dialog.
		runUntil(() -> done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runTasks();
		// The done dialog's confirm starts an ACTION_VIEW intent with the APK MIME type. Its data
		// path must hold exactly the bytes of the stub server's file.
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/app/zhihuishequ-1.1.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));
	}
}
