/*
 * Checks the start flow. Tapping the welcome button finishes the welcome screen and opens
 * MainActivity with the photo picker fragment added. Tapping "菜单" then shows the left menu with
 * all six of its rows.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.brivinor.photoprint.ui.activity.FirstActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.fragment.ChoosePhotosFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server and one seeded photo before any activity is built.
		server();
		photos(1024, 768);
	}

	/** 启动：欢迎页，点“立即开启”进入主界面，照片选择在前，左边菜单在后 */
	@Test
	public void startOpensMainWithPickerAndMenu() {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		first.findViewById(R.id.go_img).performClick();
		waitFor(() -> first.isFinishing());
		MainActivity main = next();
		// The instanceof check is false while the lookup returns null, so the wait lasts until the
		// picker fragment has been added under its tag.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment") instanceof ChoosePhotosFragment);
		tap(main.getWindow().getDecorView(), "菜单");
		waitFor(() -> texts(main).contains("常见问题"));
		// The collected texts are joined into one string, so each row label is a substring check
		// and a failure message shows the whole screen.
		String screen = texts(main).toString();
		for (String row : new String[] { "我要冲印", "购物车", "我的订单", "收货地址", "规格描述", "常见问题" })
			assertTrue(row + " in " + screen, screen.contains(row));
	}
}
