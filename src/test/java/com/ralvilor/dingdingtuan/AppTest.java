package com.ralvilor.dingdingtuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

/**
 * Runs the app against the stub shop server: each test gets a freshly seeded server, and waits in
 * real time for the app's background threads while the main looper is run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		// A freshly seeded server per test, so server state never carries over between tests.
		server = ShopServer.start();
		// the main screen's ad header initialises the image loader so; deeper screens need it too
		if (!ImageLoader.getInstance().isInited()) {
			// The rounded displayer matters: loaded() recognises a downloaded picture by its
			// Rounded drawable class.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_image)
					.showImageForEmptyUri(R.drawable.default_image)
					.showImageOnFail(R.drawable.default_image).cacheInMemory(true)
					.cacheOnDisc(true).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(0))
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(
					RuntimeEnvironment.getApplication()).memoryCacheExtraOptions(480, 800)
					.defaultDisplayImageOptions(options).build());
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, failing after 15 seconds. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Waits in real time because the app's requests run on plain threads. Each pass runs
		// posted messages, then sleeps 50 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for the given time, for things that should not happen. */
	protected void runFor(long millis) throws Exception {
		// Keeps running the looper for the whole time, so a late reply is handled before the
		// caller checks that nothing happened.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	/** The next intent the activity started, once the main looper has run. */
	protected static Intent nextStarted(Activity from) {
		// Idles first so that clicks posted to the main looper have started their activity.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(from).getNextStartedActivity();
	}

	/** The next intent the activity started, which must be for the given class. */
	protected Intent started(Activity from, Class<?> expected) throws Exception {
		Intent intent = nextStarted(from);
		assertNotNull("nothing started from " + from, intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits until the activity starts the given class, then opens it the way the system would. */
	protected <T extends Activity> T follow(final Activity from, Class<T> expected) throws Exception {
		final Intent[] intent = new Intent[1];
		// Consumes the intent. A second call waits for the next started activity.
		waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), intent[0].getComponent().getClassName());
		return start(expected, intent[0]);
	}

	/** Clicks a view and opens the activity that the click starts. */
	protected <T extends Activity> T click(Activity from, int id, Class<T> expected) throws Exception {
		from.findViewById(id).performClick();
		return follow(from, expected);
	}

	/** The texts of a list row, its data rows counted from 0. */
	protected static String row(ListView list, int position, int id) {
		// Header rows come before the data rows in the adapter, so data position 0 is shifted by
		// the header count.
		int headers = list.getHeaderViewsCount();
		View view = list.getAdapter().getView(position + headers, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static final String IMG = "http://img.shop-demo.example/";

	/** The picture that a list row asks the image loader for, e.g. IMG + "deal/1.png". */
	protected static String picture(ListView list, int position, int id) {
		View view = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
		String key = ImageLoader.getInstance().getLoadingUriForView((ImageView) view.findViewById(id));
		// The loading key is the uri followed by _WxH. Cutting at the last underscore gives back
		// the uri: IMG + "deal/1.png_480x800" gives IMG + "deal/1.png".
		return key == null ? null : key.substring(0, key.lastIndexOf('_'));
	}

	protected static int rows(ListView list) {
		// No adapter counts as 0 rows, as before a list's first reply.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected void waitForRows(final ListView list, final int count) throws Exception {
		waitFor(count + " rows", () -> rows(list) == count);
	}

	/** Pulls the list down from its top, as a finger would, to refresh it. */
	protected static void pullDown(ListView list) {
		// Scrolled to the top and settled first, so the drag starts with the list at its top.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// Down at y 10, move to 150, up at 300: a 290-pixel downward drag over 100 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
	}

	/** Taps the list's footer row to load more. */
	protected static void loadMore(ListView list) {
		// The footer is the adapter's last position.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	/** Signs in through the login screen, as the main screen's sign-in button does. */
	protected void signIn(String name, String password) throws Exception {
		final LoginActivity login = start(LoginActivity.class);
		type(login, R.id.user_name, name);
		type(login, R.id.passWord, password);
		login.findViewById(R.id.login_button).performClick();
		// The login screen finishes itself once sign-in succeeds, and this waits for that.
		waitFor("login", () -> login.isFinishing());
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected AlertDialog waitForDialog(final String message) throws Exception {
		// Matches only the latest dialog, which must be showing with exactly this message.
		waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void waitForVisible(final Activity activity, final int id) throws Exception {
		waitFor("view shown", () -> visible(activity, id));
	}

	protected void waitForImage(final ImageView view) throws Exception {
		waitFor("picture", () -> loaded(view));
	}

	/** Answers the dialer question with 拨打 and checks the dialer gets the number. */
	protected static void assertDials(Activity activity, String number) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent dial = nextStarted(activity);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + number, dial.getDataString());
	}

	/** Whether the image loader has shown a downloaded picture in the view. */
	protected static boolean loaded(ImageView view) {
		// Downloaded pictures pass through the RoundedBitmapDisplayer set in startServer.
		// Placeholders are shown without it.
		return view.getDrawable() != null && view.getDrawable().getClass().getName().contains("Rounded");
	}

	/** Opens the screen, closes it as the system does, and waits until every thread it started ends. */
	protected void assertThreadsEndOnClose(Class<? extends Activity> screen, Intent intent) throws Exception {
		// Threads that exist before setup are not counted as the screen's.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
				intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
		final Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		controller.pause().stop().destroy();
		// A thread counts as ended once no frame of the app's code is on its stack, so idle pooled
		// threads pass.
		waitFor(screen.getSimpleName() + "'s threads to end", () -> started.stream().noneMatch(
				t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.ralvilor."))));
	}

	/** Waits until the screen has told that the server cannot be reached, and closed its progress dialog. */
	protected void waitForUnreachableToBeTold(Activity screen) throws Exception {
		waitForToast("网络连接异常，请检查！");
		waitForProgressToClose(screen);
	}

	/** Waits until no progress dialog of the screen is showing. */
	protected void waitForProgressToClose(final Activity screen) throws Exception {
		waitFor("progress dialog to close", () -> ShadowDialog.getShownDialogs().stream().noneMatch(
				d -> d instanceof ProgressDialog && d.isShowing() && shownOn(d.getContext(), screen)));
	}

	private static boolean shownOn(Context context, Activity screen) {
		// A dialog's context may wrap the activity, so the wrapper chain is walked. The activity
		// is itself a ContextWrapper and is compared before being unwrapped.
		for (; context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
			if (context == screen) {
				return true;
			}
		}
		return false;
	}

	protected void waitForToast(final String text) throws Exception {
		// Only the latest toast is compared, so a later toast hides an earlier match.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
