/*
 * Runs the app end to end under Robolectric. An optional local XMPP server is started around the
 * run, and the launcher activity named in the manifest is built. The services the app asks to
 * start are created by hand, and the seeded resident logs in from the main screen. `run` wraps
 * `show` so a server it started is stopped even when `show` throws. `show` calls `startServices`
 * after each change of screen, because started services are only recorded by Robolectric and not
 * created. The `mServices` map keeps one controller per service class across those calls, and the
 * final home screen's texts are printed and the screen is saved as a PNG.
 */
package com.qualatec.zhihuishequ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README 的启动命令（mvn -q test -Dtest=Launcher）：应用以 Robolectric 为宿主运行，服务器是 stubs/ 的替身。
 * 宿主的那一份：启动替身（装了 prosody 时也启动它），像桌面一样按清单的 MAIN/LAUNCHER 启动应用，
 * 创建应用启动的服务；用户的那一份：在主界面点物业消息，以种子住户登录。
 * 最后打印主界面显示的文字，截图存到 target/main-screen.png。
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher extends AppTestBase {
	/**
	 * Keyed by service class name, so a service that is started again gets another onStartCommand
	 * on the same instance instead of a second create.
	 */
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

	@Test
	public void run() throws Exception {
		// The script runs only when the binary exists and nothing already answers on port 5222, so
		// a server that is already running is reused and this test never stops it.
		boolean prosody = new File("/usr/bin/prosody").exists() && !listening(5222);
		if (prosody) {
			// waitFor blocks until the start script exits, so the app's first connection attempt
			// comes after the script has finished.
			new ProcessBuilder("bash", "stubs/xmpp/prosody.sh", "start").inheritIO().start().waitFor();
		}
		try {
			show();
		} finally {
			// The same flag guards the stop, so only a server this run started is stopped, and it
			// is stopped even when a step in show failed.
			if (prosody) {
				new ProcessBuilder("bash", "stubs/xmpp/prosody.sh", "stop").inheritIO().start().waitFor();
			}
		}
	}

	private void show() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resolves the manifest's MAIN/LAUNCHER activity the way a home screen would, and the next
		// line loads that class by name instead of hard-coding the first screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity startup = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Services requested during the startup screen's setup are created here, before the test
		// waits for that screen to finish.
		startServices(app);
		runUntil(startup::isFinishing);
		Activity main = openNext(startup);
		startServices(app);

		// The click on property messages leads to the login screen, which openNext returns for the
		// seeded credentials.
		main.findViewById(R.id.property_message).performClick();
		Activity login = openNext(main);
		logIn(login, SEEDED_PHONE, SEEDED_PASSWORD);
		runUntil(login::isFinishing);
		Activity home = openNext(login);
		startServices(app);
		// Waits until the weather row is visible and the first headline no longer shows the
		// placeholder string, so both loads have landed before the screen is captured.
		runUntil(() -> home.findViewById(R.id.weather_descr).isShown()
				&& !home.getString(R.string.main_no_news).equals(((TextView) home.findViewById(R.id.latest_update_item1)).getText().toString()));
		runTasks();

		View screen = home.getWindow().getDecorView();
		System.out.println("== " + app.getClass().getSimpleName() + " / " + home.getClass().getSimpleName() + ":");
		for (String text : shownTexts(screen)) {
			System.out.println(text);
		}
		// The @Config qualifiers fix the screen at 360x640dp xhdpi, and NATIVE graphics mode is
		// what lets draw put real pixels into this bitmap.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Treats a successful TCP connect to localhost as listening. Try-with-resources closes the
	 * socket at once, and any IOException, such as a refused connection, means false.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** 应用启动的服务由宿主创建：每个服务建一次，每次启动送一次 onStartCommand */
	private void startServices(Application app) throws Exception {
		Intent started;
		// Drains Robolectric's queue of started-service intents. Each intent is taken once, so
		// calling this again only handles services started since the last call.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			ServiceController<? extends Service> service = mServices.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
				mServices.put(name, service);
			}
			// The start id is the number of distinct services created so far. For example, the
			// first service gets 1 and a second class gets 2, and if the first is then started
			// again it also gets 2.
			service.withIntent(started).startCommand(0, mServices.size());
		}
	}
}
