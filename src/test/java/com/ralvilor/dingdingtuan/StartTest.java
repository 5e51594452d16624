/*
 * Covers the launch screen's version check, the main screen's ads and entries, the left panel, and
 * login and registration against AppTest's test server. Tests change the server's update and ads
 * data, or stop the server, before they start a screen. They then follow or catch the intents that
 * clicks start and check dialogs, toasts, views and shared preferences.
 */
package com.ralvilor.dingdingtuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvilor.dingdingtuan.map.MyMapActivity;
import com.ralvilor.dingdingtuan.map.MyShopMapActivity;
import com.ralvilor.dingdingtuan.my_ddt_center.BusiessCardActivity;
import com.ralvilor.dingdingtuan.shop.ShopDetailActivity;
import com.ralvilor.dingdingtuan.shop.ShopSearcherActivity;
import com.ralvilor.dingdingtuan.view.ABSGroupBuyListActivity;
import com.ralvilor.dingdingtuan.view.LeftItemActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the main screen, the left panel, login and registration. */
public class StartTest extends AppTest {

	/**
	 * Builds the same MAIN and LAUNCHER intent the system uses, naming LoadActivity in the app's
	 * package.
	 */
	private LoadActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.ralvilor.dingdingtuan", LoadActivity.class.getName());
		return start(LoadActivity.class, launcher);
	}

	@Test
	public void startGoesToMainScreenWhenNoNewerVersion() throws Exception {
		LoadActivity load = launch();
		follow(load, DDTMainActivity.class);
		// Once it hands over to the main screen, the launch screen finishes itself and shows no
		// dialog.
		assertTrue(load.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
	}

	@Test
	public void startGoesToMainScreenWhenTheUpdateCheckFails() throws Exception {
		// The update check fails with the server down, yet the app must still reach the main
		// screen.
		server.stop();
		follow(launch(), DDTMainActivity.class);
	}

	@Test
	public void closedStartScreensStopTheirThreads() throws Exception {
		for (Class<? extends Activity> screen : new Class[] { LoadActivity.class, LoginActivity.class,
				DDTMainActivity.class }) {
			assertThreadsEndOnClose(screen, new Intent());
		}
	}

	@Test
	public void newerVersionOffersLaterOrUpdate() throws Exception {
		// A versionCode of "2" makes the server report a newer version, so a dialog offers the
		// choice.
		server.update.put("versionCode", "2");
		LoadActivity load = launch();
		AlertDialog dialog = waitForDialog("发现新版本");
		// The negative button goes on to the main screen.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		started(load, DDTMainActivity.class);

		// A second launch is needed because the first one already went on to the main screen.
		load = launch();
		dialog = waitForDialog("发现新版本");
		// The positive button opens the download link with ACTION_VIEW and finishes the launch
		// screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent download = nextStarted(load);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://download.shop-demo.example/app.apk", download.getDataString());
		assertTrue(load.isFinishing());
	}

	@Test
	public void mainScreenShowsAdsThatOpenTheirScreens() throws Exception {
		final DDTMainActivity main = start(DDTMainActivity.class);
		// All three ad images must load before any click. Each ad opens its own kind of screen: a
		// deal, a deal list or a shop.
		waitFor("three ads", () -> loaded((ImageView) main.findViewById(R.id.bt1))
				&& loaded((ImageView) main.findViewById(R.id.bt2)) && loaded((ImageView) main.findViewById(R.id.bt3)));
		main.findViewById(R.id.bt1).performClick();
		assertEquals("1", started(main, ProductDetailsActivity.class).getStringExtra("id"));
		main.findViewById(R.id.bt2).performClick();
		assertEquals("43", started(main, ABSGroupBuyListActivity.class).getStringExtra("id"));
		main.findViewById(R.id.bt3).performClick();
		assertEquals("1", started(main, ShopDetailActivity.class).getStringExtra("id"));

		// With the third ad removed, bt3 must still have no image after an extra 1.5 seconds.
		server.ads.remove(2);
		final DDTMainActivity two = start(DDTMainActivity.class);
		waitFor("two ads", () -> loaded((ImageView) two.findViewById(R.id.bt1))
				&& loaded((ImageView) two.findViewById(R.id.bt2)));
		runFor(1500);
		assertFalse(loaded((ImageView) two.findViewById(R.id.bt3)));
	}

	@Test
	public void mainScreenEntriesOpenTheirScreens() throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		// Each entry pairs a view id with the screen that clicking it must start.
		Object[][] entries = { { R.id.up_btn_left, LeftItemActivity.class },
				{ R.id.searcher_btn, ShopSearcherActivity.class },
				{ R.id.map_btn_groupbuy, MyMapActivity.class },
				{ R.id.map_btn_shop, MyShopMapActivity.class },
				{ R.id.sign_in, LoginActivity.class },
				{ R.id.my_pay_waite_coupons, MyUnpayOrderListActivity.class },
				{ R.id.my_payed_coupons, MyPayedOrderListActivity.class },
				{ R.id.my_buy_coupons, MyBuyCouponsActivity.class },
				{ R.id.My_evaluation, WaitEvaluateActivty.class },
				{ R.id.Business_card, BusiessCardActivity.class },
				{ R.id.user_feedback, FeedBackActivity.class } };
		for (Object[] entry : entries) {
			main.findViewById((Integer) entry[0]).performClick();
			Intent intent = started(main, (Class<?>) entry[1]);
			// Both maps get fixed location extras from the main screen.
			if (entry[1] == MyMapActivity.class || entry[1] == MyShopMapActivity.class) {
				assertEquals("", intent.getStringExtra("category"));
				assertEquals("39.963175", intent.getStringExtra("lat"));
				assertEquals("116.400244", intent.getStringExtra("jingdu"));
				assertEquals("5000", intent.getStringExtra("d"));
			}
		}
	}

	@Test
	public void leftPanelOpensAndClosesFromTheMainScreen() throws Exception {
		final DDTMainActivity main = start(DDTMainActivity.class);
		LeftItemActivity panel = click(main, R.id.up_btn_left, LeftItemActivity.class);
		// The left button stays selected while the panel is open. A row click closes the panel,
		// and the main screen clears the selection later, hence the wait.
		assertTrue(main.findViewById(R.id.up_btn_left).isSelected());
		ListView rows = (ListView) panel.findViewById(R.id.mylistview);
		// The panel lists 15 rows.
		assertEquals(15, rows.getCount());
		rows.performItemClick(null, 3, 0);
		assertTrue(panel.isFinishing());
		waitFor("panel shown closed", () -> !main.findViewById(R.id.up_btn_left).isSelected());
	}

	@Test
	public void loginChecksFieldsAndShowsTheUserOnTheMainScreen() throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		assertEquals("未登录", text(main, R.id.user_info));
		final LoginActivity login = click(main, R.id.sign_in, LoginActivity.class);
		// Empty fields are checked in order, user name first and then password. A wrong password
		// gets the server's error toast and keeps the screen open.
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_name, "zhangsan");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.passWord, "wrong");
		login.findViewById(R.id.login_button).performClick();
		waitForToast("用户名或密码错误");
		assertFalse(login.isFinishing());

		type(login, R.id.passWord, "123456");
		login.findViewById(R.id.login_button).performClick();
		waitFor("login", () -> login.isFinishing());
		// A good login stores uid, a non-empty identify and the phone number in the two preference
		// files.
		SharedPreferences ids = login.getSharedPreferences("DDT_username", 0);
		assertEquals("1", ids.getString("uid", ""));
		assertFalse(ids.getString("identify", "").isEmpty());
		assertEquals("13800000001", login.getSharedPreferences("DDT_User_info", 0).getString("phone", ""));
		// No URL the server recorded may contain the word password.
		for (String url : server.urls) {
			assertFalse(url, url.contains("password"));
		}
		// Passes the login result to the main screen, which then shows the name and balance.
		shadowOf(main).receiveResult(new Intent(main, LoginActivity.class),
				shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("用户名：zhangsan  余额：500.00元", text(main, R.id.user_info));
	}

	@Test
	public void registrationFromLoginCreatesAUserThatCanLogIn() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		final RegistrationActivity registration = click(login, R.id.regsiter_rv, RegistrationActivity.class);
		// Empty fields and mismatched passwords are refused with toasts. Matching passwords
		// register the user and close the screen.
		registration.findViewById(R.id.submit_button).performClick();
		assertEquals("用户名和密码不能为空！", ShadowToast.getTextOfLatestToast());
		type(registration, R.id.user_name, "小明");
		type(registration, R.id.passWord, "abc123");
		type(registration, R.id.password, "abc124");
		registration.findViewById(R.id.submit_button).performClick();
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		type(registration, R.id.password, "abc123");
		registration.findViewById(R.id.submit_button).performClick();
		waitForToast("注册成功");
		assertTrue(registration.isFinishing());

		// Registering the same user name again is refused, and the screen stays open.
		RegistrationActivity again = start(RegistrationActivity.class);
		type(again, R.id.user_name, "小明");
		type(again, R.id.passWord, "xyz");
		type(again, R.id.password, "xyz");
		again.findViewById(R.id.submit_button).performClick();
		waitForToast("用户名已存在");
		assertFalse(again.isFinishing());

		// The new user can log in, and their name is stored in DDT_User_info.
		signIn("小明", "abc123");
		assertEquals("小明", login.getSharedPreferences("DDT_User_info", 0).getString("username", ""));
	}
}
