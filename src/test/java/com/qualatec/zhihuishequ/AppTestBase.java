/*
 * Base for Robolectric feature tests. It starts the Servers once per class and, before each test,
 * resets their data, installs a fresh single-thread AsyncTask executor, sets up host services
 * (mounted storage, an SMS binder, a media provider) and drops the database singletons. Tests
 * drive screens with open, openNext and returnResult, type and click with small helpers, and wait
 * with runUntil or runTasks. Both wait loops are built on step, which advances the main looper
 * while real threads run. List helpers find rows by the text their views show, building each row
 * from the adapter.
 */
package com.qualatec.zhihuishequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualatec.stubs.Servers;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.settinghelper.SettingUtility;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;
import com.qualatec.zhihuishequ.ui.activity.MoreActivity;
import com.qualatec.zhihuishequ.ui.activity.SelectPicActivity;
import com.qualatec.zhihuishequ.ui.view.AlphabetListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * 各项功能测试的基类：应用（清单里的 GlobalContext）跑在 Robolectric 上，网络连到 stubs/ 的替身服务器。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** 替身服务器种子数据里的住户 */
	protected static final String SEEDED_PHONE = "13900000001";
	protected static final String SEEDED_PASSWORD = "123456";

	/**
	 * Each wait step advances the simulated clock 20ms and also sleeps 20ms of real time; the
	 * waits give up after 20 real seconds.
	 */
	private static final long STEP_MS = 20;
	private static final long LIMIT_MS = 20000;
	/** AsyncTask.execute 的执行者：与 Android 一样逐个执行，每个测试一个新的，上一个测试的任务不挡路 */
	private static ThreadPoolExecutor sTasks;
	/** tab() 已打开的标签里的界面 */
	private final Map<String, Activity> mTabs = new HashMap<String, Activity>();

	@BeforeClass
	public static void startServers() {
		Servers.start();
	}

	@Before
	public void resetStore() {
		Servers.reset();
		if (sTasks != null) {
			// shutdownNow interrupts the previous test's tasks so none of them can run into this
			// test.
			sTasks.shutdownNow();
		}
		// One core thread, one maximum thread and an unbounded queue, so tasks run one at a time
		// in the order they are submitted.
		sTasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		AsyncTask.setDefaultExecutor(sTasks);
		// 宿主是一部手机：外部存储（图片缓存在那里）已挂载，有短信服务和媒体库（相机的输出文件经它换成 content 地址）
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The SMS binder is a proxy whose methods return 1 when they return int, false when
		// boolean, a new Binder when IBinder, and null otherwise.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getReturnType() == int.class ? (Object) 1
						: method.getReturnType() == boolean.class ? (Object) false
						: method.getReturnType() == IBinder.class ? new Binder() : null));
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// 数据库单例握着上一个测试的应用和文件：每个测试一个新应用、新库
		ReflectionHelpers.setStaticField(DatabaseManager.class, "singleton", null);
		// DatabaseHelper is loaded by name from DatabaseManager's package.
		ReflectionHelpers.setStaticField(
				ReflectionHelpers.loadClass(AppTestBase.class.getClassLoader(), DatabaseManager.class.getPackage().getName() + ".DatabaseHelper"),
				"singleton", null);
	}

	/** 宿主的媒体库：scan_file 调用为文件给出 content 地址，按这个地址打开的就是该文件 */
	public static class MediaProvider extends HostProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Turns a file path into a content Uri whose path is that file path; openFile reverses
			// this by opening uri.getPath() as a file.
			out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
					.authority(MediaStore.AUTHORITY).path(arg).build());
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns the mode string, such as "r" or "w", into the flags
			// ParcelFileDescriptor.open needs.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
		}
	}

	/** 宿主的内容提供者：子类只写应用用到的那几个调用，其余什么也不做 */
	public abstract static class HostProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded; every other call does nothing and
			// returns null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** 主线程与后台任务一直运行（模拟时钟随真实时间前进），直到 done 为真；约 20 秒后失败 */
	protected static void runUntil(BooleanSupplier done) {
		// The deadline is in real time. A step always runs before done is checked, so done is
		// never tested before any work has run.
		long deadline = System.currentTimeMillis() + LIMIT_MS;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("not done within " + LIMIT_MS / 1000 + " s");
			}
		}
	}

	/** 主线程与后台任务一直运行，直到都空闲（至多约 20 秒） */
	protected static void runTasks() {
		long deadline = System.currentTimeMillis() + LIMIT_MS;
		// quiet counts idle steps in a row. It takes five, about 200ms, so work that queues more
		// work after a short gap is still waited for. Reaching the deadline just stops without
		// failing.
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < deadline) {
			step();
			quiet = busy() ? 0 : quiet + 1;
		}
	}

	private static void step() {
		// idleFor runs messages that fall due within 20ms of simulated time, the sleep lets
		// background threads work, and idle runs whatever they posted back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 主线程有到期的消息、AsyncTask 在跑或排队、或别的线程正在执行应用的代码 */
	private static boolean busy() {
		// Busy if the main looper has due messages or the executor has a running or queued task.
		if (!shadowOf(Looper.getMainLooper()).isIdle() || sTasks.getActiveCount() > 0 || !sTasks.getQueue().isEmpty()) {
			return true;
		}
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// The test thread itself is skipped, and so is any thread that is blocked or waiting,
			// since it is not doing work now.
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) {
				continue;
			}
			for (StackTraceElement frame : e.getValue()) {
				// Any running thread with a frame from the app's package counts as busy, which
				// covers threads the app starts outside AsyncTask.
				if (frame.getClassName().startsWith("com.qualatec.zhihuishequ.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** 后台任务（AsyncTask）等到 action 做完才开始：如同网络很慢时，用户抢在结果之前看、点 */
	protected static <T> T beforeTasksRun(Supplier<T> action) {
		CountDownLatch hold = new CountDownLatch(1);
		// The first task on the single-thread executor waits on the latch, so every AsyncTask
		// queued during action stays queued until the finally block counts it down.
		sTasks.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			return action.get();
		} finally {
			hold.countDown();
		}
	}

	/** 界面上显示着的文字（显示着的 TextView、Button 等，按视图树的顺序） */
	protected static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// isShown also needs every ancestor visible and attached; TextViews with no text are
		// skipped.
		if (view.isShown()) {
			if (view instanceof TextView && ((TextView) view).length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	/** 列表中有一行显示 text */
	protected static boolean showsRow(AdapterView<?> list, String text) {
		return rowOf(list, text) >= 0;
	}

	/** 点列表中显示 text 的那一行（ExpandableListView 的组与子项同样）；没有这一行时失败 */
	protected static void clickItem(AdapterView<?> list, String text) {
		int i = rowOf(list, text);
		assertTrue("no row shows " + text, i >= 0);
		// The row view is built from the adapter, not taken from the screen. Idling afterwards
		// runs what the click handler posted.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 列表中显示着 text 的那一行的视图（已排版、在屏幕上的那些行中找），用来点行里的按钮、勾选框 */
	protected static View rowView(AdapterView<?> list, String text) {
		// Idling first lets layout put the rows on screen before the children are searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (rowTexts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row on screen shows " + text);
	}

	/** 列表的数据行（不含表头、表尾）显示的文字，连在一起 */
	protected static String rows(ListView list) {
		ListAdapter rows = data(list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			b.append(text(rows.getView(i, null, list)));
		}
		return b.toString();
	}

	/** 第一个显示的文字含 shown 的数据行的位置（算上表头）；没有这一行时失败 */
	protected static int rowWith(ListView list, String shown) {
		ListAdapter rows = data(list);
		for (int i = 0; i < rows.getCount(); i++) {
			if (text(rows.getView(i, null, list)).contains(shown)) {
				// Row positions seen by the ListView include headers. Example: one header and data
				// row 2 give 3.
				return list.getHeaderViewsCount() + i;
			}
		}
		throw new AssertionError("no row " + shown);
	}

	/** 像用户一样点列表的第 pos 行，返回这一行的视图 */
	protected static View click(AdapterView<?> list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		// Unlike clickItem, this does not idle the looper, so the caller decides when posted work
		// runs.
		list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
		return row;
	}

	/** 视图中可见的文字，连在一起 */
	protected static String text(View view) {
		return String.join("", rowTexts(view));
	}

	private static ListAdapter data(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unwrapping the header adapter leaves only data rows, without headers and footers.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** 界面上下拉刷新列表 id 里的 ListView */
	protected static ListView list(Activity screen, int id) {
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	/** 在下拉刷新列表上做一次下拉手势 */
	protected static void pull(View ptr) {
		long t = SystemClock.uptimeMillis();
		// All events share time t. The finger goes down at y 10, moves in 20px steps to y 790 and
		// is lifted at y 800.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 800; y += 20) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 800, 0));
	}

	/** 把下拉刷新列表滚到最后一行并停下 */
	protected static void scrollToEnd(PullToRefreshListView ptr) {
		ListView lv = ptr.getRefreshableView();
		int n = lv.getAdapter().getCount();
		// Reports the first row at 0 with all n rows visible out of n, then an idle scroll state,
		// as when a scroll stops at the end of the list.
		ptr.onScroll(lv, 0, n, n);
		ptr.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** 最新的窗口，如界面上弹出的菜单、对话框 */
	protected static View lastWindow() {
		String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
		// The last view root name is taken as the newest window.
		return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
	}

	/** 标签页界面选中的标签里的界面：宿主的 TabHost 只记下标签，这里像系统一样打开它（每个标签一次）并等它载入 */
	protected Activity tab(Activity tabs) {
		TabHost.TabSpec spec = shadowOf(((TabActivity) tabs).getTabHost()).getCurrentTabSpec();
		// The key joins the identity hash of the tab activity with the tag, so equal tags in
		// different tab screens are kept apart. Each tab is built once and then cached in mTabs.
		String key = System.identityHashCode(tabs) + spec.getTag();
		if (!mTabs.containsKey(key)) {
			Intent content = shadowOf(spec).getContentAsIntent();
			try {
				mTabs.put(key, Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
						.asSubclass(Activity.class), content).setup().get());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			runTasks();
		}
		return mTabs.get(key);
	}

	/** 像 SelectPicActivity 一样，以图片文件 file 答复 screen 打开的选图界面 */
	protected static void pickPhoto(Activity screen, String file) {
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(SelectPicActivity.class.getName(), pick.getComponent().getClassName());
		// The answer carries the absolute path of the file under "photo_path".
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photo_path", new File(file).getAbsolutePath()));
	}

	private static int rowOf(AdapterView<?> list, String text) {
		// A list with no adapter gives -1, like a list with no matching row.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (rowTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> rowTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// Unlike shownTexts, this looks only at each view's own visibility and keeps empty texts,
		// so it works on rows that were built but not attached.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(rowTexts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	/** 像用户一样在登录页输入种子住户的手机号和密码并登录，直到应用存下了该用户、登录后的后台工作（拉取物业消息）也做完 */
	protected void loginSeededUser() {
		LoginActivity login = open(LoginActivity.class, null);
		logIn(login, SEEDED_PHONE, SEEDED_PASSWORD);
		// The wait needs both the finished login screen and a stored account; runTasks then waits
		// for the work that follows the login.
		runUntil(() -> login.isFinishing() && !SettingUtility.getDefaultAccountId().isEmpty());
		runTasks();
	}

	/** 在登录页输入手机号和密码，点登录 */
	protected static void logIn(Activity login, String phone, String password) {
		type(login, R.id.login_phone, phone);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_login).performClick();
	}

	/** 在选区县界面等城市、区县出现后依次点它们，再在打开的选小区界面等小区出现后点它；返回选小区界面 */
	protected static Activity pickVillage(Activity countries, String city, String county, String village) {
		ExpandableListView cities = countries.findViewById(R.id.select_country_list);
		runUntil(() -> showsRow(cities, city));
		clickItem(cities, city);
		runUntil(() -> showsRow(cities, county));
		clickItem(cities, county);
		Activity screen = openNext(countries);
		ListView list = villages(screen);
		runUntil(() -> showsRow(list, village));
		clickItem(list, village);
		return screen;
	}

	/** 选小区界面的小区列表（在 AlphabetListView 里） */
	protected static ListView villages(Activity screen) {
		// Reads the mListView field of AlphabetListView directly.
		return ((AlphabetListView) screen.findViewById(R.id.select_village_list)).mListView;
	}

	/** 登录的住户（未登录时为 null） */
	protected static User user() {
		return GlobalContext.getInstance().getCurrentUser();
	}

	/** 只有一项附加数据的 Bundle，用来打开界面 */
	protected static Bundle extra(String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		return b;
	}

	/** 在界面的输入框 id 里输入 text */
	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** 界面上 TextView id 显示的文字（去掉首尾空白） */
	protected static String text(Activity screen, int id) {
		// Surrounding whitespace is trimmed, so padded labels compare equal to plain strings.
		return ((TextView) screen.findViewById(id)).getText().toString().trim();
	}

	/** 从“更多”里点 item，打开它启动的界面 */
	protected static Activity openFromMore(int item) {
		MoreActivity more = open(MoreActivity.class, null);
		more.findViewById(item).performClick();
		return openNext(more);
	}

	/** 像系统一样建立、启动、恢复并显示该界面 */
	protected static <T extends Activity> T open(Class<T> screen, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup runs create, start, postCreate, resume and visible, as the system would.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** 像系统一样打开 screen 所指的界面，再重建一次（如转屏后），返回重建后的界面 */
	protected static Activity recreated(Intent screen) {
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		controller.setup();
		// Letting the first load finish before recreating means the rebuilt screen must restore
		// its state rather than race the load.
		runTasks();
		controller.recreate();
		runTasks();
		return controller.get();
	}

	/** from 结束时，像系统一样把它的结果交给等着结果的 to（to 的 onActivityResult） */
	protected static void returnResult(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		// Pairs the intent that to started for a result with from's result code and intent, then
		// idles so onActivityResult has run.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
				shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 打开 from 最后启动的界面（用它的 Intent，含附加数据） */
	protected static Activity openNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// opened only once.
		assertNotNull(from.getClass().getSimpleName() + " started no screen", next);
		Class<? extends Activity> screen;
		try {
			screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		return Robolectric.buildActivity(screen, next).setup().get();
	}
}
