/*
 * Covers four village jobs against the seeded data and stub server. They are following and
 * unfollowing villages, the first village pick after login, choosing city, county and village
 * during registration with search and skip, and applying for a missing village. pickCounty drives
 * the county screen, which loads its cities through background work, and returns the village
 * screen that the first county opens. Picks are handed back through returnResult, child screen
 * first, then its parent. followedOnServer asks the server for the logged-in user's followed
 * villages, so tests can check both the screen and the stored state.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.dao.GetFavoriteVillageDao;
import com.qualatec.zhihuishequ.data.City;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.ui.activity.AddVillageActivity;
import com.qualatec.zhihuishequ.ui.activity.FavoriteVillageActivity;
import com.qualatec.zhihuishequ.ui.activity.FavoriteVillageGuideActivity;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;
import com.qualatec.zhihuishequ.ui.activity.RegisterActivity;
import com.qualatec.zhihuishequ.ui.activity.SelectCountryActivity;
import com.qualatec.zhihuishequ.ui.activity.SelectVillageActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J20–J23: followed villages, the first pick, choosing city, district and village, applying for a village. */
public class VillageJobsTest extends AppTestBase {

	/** A seeded village of 太原市小店区 that the seeded resident neither owns nor follows. */
	private static final String NEW_VILLAGE = "滨河小区";

	@Test
	public void j20_followedVillages_listFollowAndUnfollow() throws Exception {
		loginSeededUser();
		FavoriteVillageActivity fav = open(FavoriteVillageActivity.class, null);
		ListView list = (ListView) fav.findViewById(R.id.favorite_village_listview);
		// The expected string is the row texts run together, so it pins both the seeded followed
		// villages and their order.
		assertEquals("阳光花园东于村迎泽花苑", rows(list));

		// 关注：添加 → 选区县 → 选小区，选中的小区回到列表并存到服务器
		fav.findViewById(R.id.favorite_village_add).performClick();
		SelectCountryActivity country = (SelectCountryActivity) openNext(fav);
		SelectVillageActivity village = pickCounty(country);
		// Picks the village by its name rather than its position.
		clickItem(villages(village), NEW_VILLAGE);
		// Results pass back innermost first: the village screen's pick reaches the county screen,
		// whose result then reaches the followed list.
		returnResult(village, country);
		returnResult(country, fav);
		// Runs the save request. Afterwards the toast, the extra row and the server's list must
		// all agree.
		runTasks();
		assertEquals("添加小区成功", ShadowToast.getTextOfLatestToast());
		assertEquals("阳光花园东于村迎泽花苑" + NEW_VILLAGE, rows(list));
		assertTrue(followedOnServer().contains(NEW_VILLAGE));

		// 取消关注：删除 → 勾选 → 确认删除
		fav.findViewById(R.id.favorite_village_delete_left).performClick();
		// In delete mode a row click marks the village, and the right-hand button then confirms
		// the removal.
		clickItem(list, NEW_VILLAGE);
		fav.findViewById(R.id.favorite_village_delete_right).performClick();
		runTasks();
		assertEquals("删除小区成功", ShadowToast.getTextOfLatestToast());
		assertEquals("阳光花园东于村迎泽花苑", rows(list));
		assertFalse(followedOnServer().contains(NEW_VILLAGE));
		// The followed list kept in GlobalContext drops the village too, not only the server.
		assertFalse(names(GlobalContext.getInstance().getFavoriteVillage()).contains(NEW_VILLAGE));
	}

	@Test
	public void j21_firstVillagePick_followsAndBecomesCurrent() throws Exception {
		loginSeededUser();
		// 主界面在下面：选好农村小区回到它时，它显示农业的各项
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets the main screen finish its start-up loading before it is paused beneath the guide.
		runTasks();
		// Pausing puts main in the state it has while covered by the guide. It is resumed once the
		// pick is done, so it can show the new current village.
		main.pause();
		FavoriteVillageGuideActivity guide = open(FavoriteVillageGuideActivity.class, null);
		guide.findViewById(R.id.favorite_village_guide_ok).performClick();
		// The guide finishes as soon as OK is tapped.
		assertTrue(guide.isFinishing());
		// pickVillage walks city, county and village by name; the village chosen here is a rural
		// one.
		Activity village = pickVillage(openNext(guide), "太原市", "清徐县", "西谷村");
		runTasks();
		assertTrue(village.isFinishing());
		// The pick becomes the current village, joins the followed villages and is saved on the
		// server.
		assertEquals("西谷村", GlobalContext.getInstance().getCurrentVillage().districtName);
		assertTrue(names(GlobalContext.getInstance().getFavoriteVillage()).contains("西谷村"));
		assertTrue(followedOnServer().contains("西谷村"));
		main.resume();
		// After resuming, main is expected to show the rural item and hide the property message
		// entry.
		assertTrue(main.get().findViewById(R.id.zflc).isShown());
		assertFalse(main.get().findViewById(R.id.property_message).isShown());
	}

	@Test
	public void j22_chooseCityDistrictAndVillage_searchAndSkip() {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.login_register).performClick();
		// Not logged in: the picker is reached through the register link on the login screen.
		SelectCountryActivity country = (SelectCountryActivity) openNext(login);
		SelectVillageActivity village = pickCounty(country);
		// 城市和区县存入数据库
		ArrayList<City> cached = DatabaseManager.getInstance().getCity();
		// Picking a county leaves the cities, each with its county list, stored in the database.
		assertFalse(cached.isEmpty());
		assertNotNull(cached.get(0).areaInfo);
		assertFalse(cached.get(0).areaInfo.isEmpty());

		// 按首字母分组：字母行在小区名之前
		assertEquals("B滨河小区L龙城家园Y阳光花园", rows(villages(village)));

		// 按名称与拼音搜索
		EditText search = (EditText) village.findViewById(R.id.select_village_search_box);
		ListView results = (ListView) village.findViewById(R.id.select_village_search_result_list);
		// A partial name is enough to match.
		search.setText("河小");
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(NEW_VILLAGE, rows(results));
		// Pinyin input matches as well.
		search.setText("long");
		assertEquals("龙城家园", rows(results));
		search.setText("");
		// Clearing the box hides the results list again.
		assertEquals(View.GONE, results.getVisibility());

		// 注册时选中的小区交给注册页
		search.setText(NEW_VILLAGE);
		// In the registration flow, the picked village goes to RegisterActivity as a Serializable
		// extra named village, and the picker finishes.
		clickItem(results, NEW_VILLAGE);
		Intent register = shadowOf(village).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(NEW_VILLAGE, ((Village) register.getSerializableExtra("village")).districtName);
		assertTrue(village.isFinishing());

		// 跳过：直接进入主页面
		SelectVillageActivity again = pickCounty((SelectCountryActivity) openNext(open(LoginActivity.class, null), R.id.login_register));
		// The skip button goes straight to the main screen and closes the picker.
		again.findViewById(R.id.select_village_next).performClick();
		assertTrue(openNext(again) instanceof MainActivity);
		assertTrue(again.isFinishing());
	}

	@Test
	public void j23_applyForMissingVillage() throws Exception {
		loginSeededUser();
		FavoriteVillageActivity fav = open(FavoriteVillageActivity.class, null);
		fav.findViewById(R.id.favorite_village_add).performClick();
		SelectVillageActivity village = pickCounty((SelectCountryActivity) openNext(fav));
		village.findViewById(R.id.select_village_add).performClick();
		AddVillageActivity add = (AddVillageActivity) openNext(village);
		// The form header shows the city and county picked before.
		assertEquals("太原市 小店区", ((TextView) add.findViewById(R.id.add_village_country)).getText().toString());

		type(add, R.id.add_village_tel, "13900000001");
		add.findViewById(R.id.add_village_commit).performClick();
		// The name is checked on submit; a phone number alone is not enough.
		assertEquals("小区名称不能为空", ShadowToast.getTextOfLatestToast());

		type(add, R.id.add_village_name, "新建家园");
		// Clears intents from earlier steps, so the null check below sees only what the submit
		// starts.
		shadowOf(add).clearNextStartedActivities();
		add.findViewById(R.id.add_village_commit).performClick();
		runTasks();
		// 从添加关注小区进入：申请成功后直接返回，不去主页面
		assertTrue(add.isFinishing());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	/** Expands the first city and taps its first county; returns the village screen it opens. */
	private static SelectVillageActivity pickCounty(SelectCountryActivity country) {
		// Lets the city list load before it is read.
		runTasks();
		ExpandableListView cities = (ExpandableListView) country.findViewById(R.id.select_country_list);
		assertTrue(cities.getExpandableListAdapter().getGroupCount() > 0);
		// A click on flat position 0 expands the first group.
		cities.performItemClick(null, 0, 0);
		runTasks();
		assertTrue(cities.isGroupExpanded(0));
		// A real child view is built from the adapter to pass along with the click.
		View child = cities.getExpandableListAdapter().getChildView(0, 0, false, null, cities);
		// With only the first group expanded, its first child sits at flat position 1, right after
		// the group row. The child id comes from the adapter.
		cities.performItemClick(child, 1, cities.getExpandableListAdapter().getChildId(0, 0));
		SelectVillageActivity village = (SelectVillageActivity) openNext(country);
		// Runs the new screen's village list load before returning it.
		runTasks();
		return village;
	}

	/**
	 * Clicks the given button, then returns the activity it started.
	 */
	private static Activity openNext(Activity from, int button) {
		from.findViewById(button).performClick();
		return openNext(from);
	}

	private String followedOnServer() throws Exception {
		// Builds the DAO for the logged-in user's id and reads the list the server holds now,
		// rather than any local copy. The villages sit two result levels down.
		return names(new GetFavoriteVillageDao(user().userId).get().result.result);
	}

	private static String names(List<Village> villages) {
		// Names are joined with no separator, so an empty list gives an empty string. Callers'
		// contains() then finds a name as a substring of the joined text.
		StringBuilder b = new StringBuilder();
		for (Village v : villages) {
			b.append(v.districtName);
		}
		return b.toString();
	}
}
