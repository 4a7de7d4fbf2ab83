/*
 * Drives the app under Robolectric with native graphics from the welcome screen to the main
 * screen. It saves a PNG of each screen and prints the visible text of the main screen and of the
 * left menu. Each step waits for a visible change before it goes on, so every screenshot and
 * printout shows a screen that has finished loading.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.brivinor.photoprint.ui.activity.FirstActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;

/** 启动命令（README）：在 Robolectric 里运行应用，截两张图，打印主界面上的文字。不在测试套件里。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		server();
		photos(1024, 768, 2048, 1536, 800, 600);
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		screenshot(first, "target/start-1-first.png");
		first.findViewById(R.id.go_img).performClick();
		// Clicking go_img finishes the welcome activity, and the test waits for that so that
		// next() picks up the MainActivity it started.
		waitFor(() -> first.isFinishing());
		MainActivity main = next();
		// The "4寸(0)" label shows the main screen has loaded its content, so the screenshot taken
		// after this is not blank.
		waitFor(() -> texts(main).contains("4寸(0)"));
		screenshot(main, "target/start-2-main.png");
		System.out.println("主界面：" + texts(main));
		// The menu is opened directly, and "常见问题" is one of its rows, so the wait ends once the
		// menu has been laid out.
		main.showLeftMenu(null);
		waitFor(() -> texts(main).contains("常见问题"));
		System.out.println("左侧菜单：" + texts(main));
	}

	/**
	 * The bitmap takes the decor view's laid-out size, so the activity must already be measured; a
	 * zero width or height makes createBitmap throw. The target directory must already exist, or
	 * FileOutputStream throws FileNotFoundException; PNG is lossless, so the quality argument of
	 * 100 has no effect.
	 */
	static void screenshot(Activity a, String path) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(new File(path));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("截图：" + path);
	}
}
