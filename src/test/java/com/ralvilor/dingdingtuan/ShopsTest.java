/*
 * Drives a shop's detail screen, the screens it opens, and the deals and shops maps against
 * AppTest's test server, whose sellers, update and ads data a test may edit before starting a
 * screen. Each test starts an activity with intent extras and waits until background loads fill
 * its views. It then checks texts, list rows and the intents that clicks started. Map checks read
 * private fields of MapView and the activities by reflection through field, and count markers
 * across every overlay with markers. Robolectric does not hand a finished picker's result back, so
 * category choices are passed to the map with receiveResult.
 */
package com.ralvilor.dingdingtuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralvilor.dingdingtuan.map.GroupListActivity;
import com.ralvilor.dingdingtuan.map.MyMapActivity;
import com.ralvilor.dingdingtuan.map.MyShopMapActivity;
import com.ralvilor.dingdingtuan.map.ShopListActivity;
import com.ralvilor.dingdingtuan.shop.BaiDuMapActivity;
import com.ralvilor.dingdingtuan.shop.ImagePagerActivity;
import com.ralvilor.dingdingtuan.shop.OveredGroupBuyActivity;
import com.ralvilor.dingdingtuan.shop.ShopDetailActivity;
import com.ralvilor.dingdingtuan.shop.ShopEvaluatedForDetailsactivity;
import com.ralvilor.dingdingtuan.shop.ShopEvaluationActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A shop and what opens from it, and the deals and shops maps. */
public class ShopsTest extends AppTest {

	/**
	 * Returns only once the seller name has text, which marks the detail load as done. Lists and
	 * images may still need their own waits after this.
	 */
	private ShopDetailActivity shop(String id) throws Exception {
		final ShopDetailActivity shop = start(ShopDetailActivity.class, new Intent().putExtra("id", id));
		waitFor("shop " + id, () -> text(shop, R.id.seller_name).length() > 0);
		return shop;
	}

	@Test
	public void shopShowsItsDetailsDealsPhotosAndReviews() throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		// Gives the main screen time to load its ads, so bt3 has a shop to open when clicked.
		runFor(1500);
		final ShopDetailActivity shop = click(main, R.id.bt3, ShopDetailActivity.class);
		// Waits for every asynchronous part at once: the name, three reviews, the one deal in the
		// third list and a loaded photo.
		waitFor("shop", () -> text(shop, R.id.seller_name).length() > 0
				&& rows((ListView) shop.findViewById(R.id.pingjia_listview)) == 3
				&& rows((ListView) shop.findViewById(R.id.is_group_listview2)) == 1
				&& loaded((ImageView) shop.findViewById(R.id.photo2)));
		assertEquals("老北京火锅城", text(shop, R.id.seller_name));
		assertEquals("人均：85", text(shop, R.id.renjun));
		assertEquals("33%", text(shop, R.id.fav_rate));
		assertEquals(1.7f, ((RatingBar) shop.findViewById(R.id.pingjia)).getRating(), 0.01f);
		assertEquals("3", text(shop, R.id.number));
		assertEquals("北京市东城区安定门外大街1号", text(shop, R.id.address));
		assertEquals("01064001234", text(shop, R.id.tephone_number));
		assertEquals("正宗铜锅涮肉，三十年老店。", text(shop, R.id.Introduction));
		assertEquals("营业时间：10:00-22:00", text(shop, R.id.Business_Hour_tv));
		assertEquals("商家类型：火锅海鲜", text(shop, R.id.Business_type));
		assertEquals("3张", text(shop, R.id.phone_number));
		assertFalse(visible(shop, R.id.error));
		// The three deals each appear in their own list, each at row 0.
		int[] lists = { R.id.is_group_listview, R.id.is_group_listview1, R.id.is_group_listview2 };
		String[] deals = { "铜锅涮肉双人餐", "火锅单人午餐", "火锅四人餐" };
		for (int i = 0; i < 3; i++) {
			assertEquals(deals[i], row((ListView) shop.findViewById(lists[i]), 0, R.id.pruduct_title));
		}
		((ListView) shop.findViewById(R.id.is_group_listview2)).performItemClick(null, 0, 0);
		assertEquals("3", started(shop, ProductDetailsActivity.class).getStringExtra("id"));

		// The no-review hint stays hidden while reviews exist. For seller 7, which has none, it
		// shows and see_more hides.
		assertFalse(visible(shop, R.id.pingjiatishi));
		ListView reviews = (ListView) shop.findViewById(R.id.pingjia_listview);
		assertEquals("分量太少。", row(reviews, 2, R.id.content));
		// Clicking a review passes its own zongping on to the review screen.
		reviews.performItemClick(null, 2, 0);
		assertEquals("3", started(shop, HasBeenEvaluatedForDetailsactivity.class).getStringExtra("zongping"));
		shop.findViewById(R.id.see_more).performClick();
		assertEquals("1", started(shop, ShopEvaluationActivity.class).getStringExtra("id"));
	}

	@Test
	public void shopWithoutDealsOrReviewsSaysSo() throws Exception {
		ShopDetailActivity shop = shop("7");
		// The error view showing up marks the end of loading for a seller with no deals.
		waitForVisible(shop, R.id.error);
		assertTrue(visible(shop, R.id.pingjiatishi));
		assertFalse(visible(shop, R.id.see_more));
	}

	@Test
	public void photosOpenOneAtATime() throws Exception {
		final ShopDetailActivity shop = shop("1");
		// Waits for the photo count first, so the album tap sees the loaded photos and not an
		// empty album.
		waitFor("photos", () -> text(shop, R.id.phone_number).equals("3张"));
		ImagePagerActivity pager = click(shop, R.id.photo_album, ImagePagerActivity.class);
		final ImageView photo = (ImageView) pager.findViewById(R.id.pager);
		assertEquals("http://img.shop-demo.example/photo/1_1.png",
				pager.getIntent().getStringArrayExtra("url")[0]);
		waitForImage(photo);
		// position is private, so it is read by reflection to learn which photo the pager is on.
		Field position = ImagePagerActivity.class.getDeclaredField("position");
		position.setAccessible(true);
		// After three taps position is still 0, and only the fourth tap moves it to 1.
		photo.performClick();
		photo.performClick();
		photo.performClick();
		assertEquals(0, position.getInt(pager));
		photo.performClick();
		assertEquals(1, position.getInt(pager));

		// Seller 3 has zero photos, so the album tap shows a dialog and starts no screen.
		final ShopDetailActivity noPhotos = shop("3");
		waitFor("photo count", () -> text(noPhotos, R.id.phone_number).equals("0张"));
		noPhotos.findViewById(R.id.photo_album).performClick();
		waitForDialog("该商家相册没有照片！");
		// A null from nextStarted means no activity was started at all.
		assertEquals(null, nextStarted(noPhotos));
	}

	@Test
	public void ratingSummaryOpensOnlyWithReviews() throws Exception {
		ShopDetailActivity shop = shop("1");
		ShopEvaluatedForDetailsactivity summary = click(shop, R.id.pingjia_rv, ShopEvaluatedForDetailsactivity.class);
		assertEquals("好评率：33%", text(summary, R.id.fav_rate));
		assertEquals("评价数：3", text(summary, R.id.number));
		assertEquals(3.3f, ((RatingBar) summary.findViewById(R.id.fuwu_ratingbar)).getRating(), 0.01f);

		ShopDetailActivity none = shop("3");
		none.findViewById(R.id.pingjia_rv).performClick();
		waitForDialog("尚未有团友对该商家作出评价！");
		assertEquals(null, nextStarted(none));
	}

	@Test
	public void placeOnTheMapOpensOnlyWithAPosition() throws Exception {
		ShopDetailActivity shop = shop("1");
		BaiDuMapActivity map = click(shop, R.id.map_rv, BaiDuMapActivity.class);
		assertEquals("老北京火锅城", text(map, R.id.map_seller_name));
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		// The centre is kept in microdegrees, so 39964000 is latitude 39.964. The map must centre
		// on the seller's position with exactly one marker.
		GeoPoint center = (GeoPoint) field(view, "center");
		assertEquals(39964000, center.getLatitudeE6());
		assertEquals(116401000, center.getLongitudeE6());
		assertEquals(1, markers(view));

		ShopDetailActivity noPlace = shop("7");
		noPlace.findViewById(R.id.map_rv).performClick();
		// A seller without a position gets a toast in place of the map screen.
		assertEquals("尚无该商家的位置信息！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(noPlace));
	}

	@Test
	public void endedDealsOpenWithTheBuyButtonGreyedOut() throws Exception {
		ShopDetailActivity shop = shop("1");
		OveredGroupBuyActivity ended = click(shop, R.id.overed_group_buy, OveredGroupBuyActivity.class);
		ListView list = (ListView) ended.findViewById(R.id.product_list);
		waitForRows(list, 1);
		assertEquals("春节火锅年夜饭", row(list, 0, R.id.pruduct_title));
		list.performItemClick(null, 0, 0);
		ProductDetailsActivity deal = follow(ended, ProductDetailsActivity.class);
		Button buy = (Button) deal.findViewById(R.id.buy_now);
		assertEquals("团购已结束", buy.getText().toString());
		// The ended deal still opens, but its buy button shows the ended text and is not
		// clickable.
		assertFalse(buy.isClickable());
	}

	@Test
	public void callingTheShopAsksThenDials() throws Exception {
		ShopDetailActivity shop = shop("1");
		shop.findViewById(R.id.tel_rv).performClick();
		waitForDialog("是否拨打商家电话？\n01064001234");
		assertDials(shop, "01064001234");

		// Gives seller 7 a three-digit phone before its screen starts, so the short number must
		// still be offered and dialled unchanged.
		server.sellers.get("7").put("sellerphone", "110");
		ShopDetailActivity shortNumber = shop("7");
		shortNumber.findViewById(R.id.tel_rv).performClick();
		waitForDialog("是否拨打商家电话？\n110");
		assertDials(shortNumber, "110");
	}

	/**
	 * The same extras both maps get from the main screen: an empty category, lat, jingdu and a d
	 * of 5000.
	 */
	private static Intent mapIntent() {
		return new Intent().putExtra("category", "").putExtra("lat", "39.963175")
				.putExtra("jingdu", "116.400244").putExtra("d", "5000");
	}

	@Test
	public void unreachableServerIsToldOnTheShopScreens() throws Exception {
		waitForProgressToClose(start(ShopDetailActivity.class, new Intent().putExtra("id", "999")));
		server.stop();
		ShopDetailActivity shop = start(ShopDetailActivity.class, new Intent().putExtra("id", "1"));
		// With the server stopped no position is known, so tapping the map gives the same toast as
		// a seller without one.
		shop.findViewById(R.id.map_rv).performClick();
		assertEquals("尚无该商家的位置信息！", ShadowToast.getTextOfLatestToast());
		shop.findViewById(R.id.tel_rv).performClick();
		// A phone tap with no data may show only progress dialogs, never the call question.
		assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof ProgressDialog));
		waitForProgressToClose(shop);

		// Each map must say the server is unreachable, and its next button must still move the
		// page label to 2.
		for (Class<? extends Activity> screen : new Class[] { MyMapActivity.class, MyShopMapActivity.class }) {
			// Clears earlier toasts so the wait sees only this map's toast.
			ShadowToast.reset();
			Activity map = start(screen, mapIntent());
			waitForUnreachableToBeTold(map);
			map.findViewById(R.id.next).performClick();
			assertEquals("2", text(map, R.id.Mypage_tv));
		}
	}

	@Test
	public void shopsMapKeepsItsCentreWhenTheNearestShopCannotBePlaced() throws Exception {
		// The copy goes through the JSON text, so changing its id and baidu_map leaves seller 1 as
		// it was. Seller 200 sits exactly at the map's centre.
		server.sellers.put("200", new JSONObject(server.sellers.get("1").toString()).put("id", "200")
				.put("baidu_map", "39.98,116.42"));
		MyShopMapActivity map = start(MyShopMapActivity.class, new Intent().putExtra("category", "")
				.putExtra("lat", "39.98").putExtra("jingdu", "116.42").putExtra("d", "5000"));
		MapView view = waitForMarkers(map, 5);
		// The first row of mData is the seller at the centre, and the MapView must still hold a
		// centre.
		assertEquals("39.98", ((List<Map<String, Object>>) field(map, "mData")).get(0).get("weidu"));
		assertNotNull(field(view, "center"));
	}

	@Test
	public void closedShopScreensStopTheirThreads() throws Exception {
		// Each screen is opened and closed, and AppTest's helper checks that its threads end.
		assertThreadsEndOnClose(ShopDetailActivity.class, new Intent().putExtra("id", "1"));
		assertThreadsEndOnClose(ShopEvaluationActivity.class, new Intent().putExtra("id", "1"));
		assertThreadsEndOnClose(MyMapActivity.class, mapIntent());
		assertThreadsEndOnClose(MyShopMapActivity.class, mapIntent());
	}

	@Test
	public void shopReviewsListRefreshesLoadsMoreAndOpensAReview() throws Exception {
		ShopEvaluationActivity reviews = start(ShopEvaluationActivity.class, new Intent().putExtra("id", "1"));
		ListView list = (ListView) reviews.findViewById(R.id.my_listview);
		// The first page holds three reviews. Loading more gives the no-more-data toast, and a
		// pull-down reloads the list.
		waitForRows(list, 3);
		assertEquals("s***i", row(list, 2, R.id.user_name));
		loadMore(list);
		assertEquals("没有更多的数据了！", ShadowToast.getTextOfLatestToast());
		pullDown(list);
		runFor(1500);
		waitForRows(list, 3);
		list.performItemClick(null, 4, 0);
		assertEquals("分量太少。", started(reviews, HasBeenEvaluatedForDetailsactivity.class).getStringExtra("content"));
	}

	/**
	 * Searches the object's class, then each superclass, for the named field, private or not. A
	 * name that no class declares makes type null, and the next lookup throws
	 * NullPointerException.
	 */
	static Object field(Object object, String name) throws Exception {
		Class<?> type = object.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}

	/**
	 * Sums the items of every overlay. Each overlay is cast to ItemizedOverlay, so any other
	 * overlay type would throw ClassCastException.
	 */
	static int markers(MapView map) {
		int count = 0;
		for (Overlay overlay : map.getOverlays()) {
			count += ((ItemizedOverlay) overlay).getAllItem().size();
		}
		return count;
	}

	/**
	 * The overlay added last. Tests tap items through it and read its points.
	 */
	static ItemizedOverlay overlay(MapView map) {
		return (ItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
	}

	/**
	 * Both map screens use the MybaidumapView id, so this helper serves either one.
	 */
	private MapView waitForMarkers(final Activity map, final int count) throws Exception {
		final MapView view = (MapView) map.findViewById(R.id.MybaidumapView);
		waitFor(count + " markers", () -> markers(view) == count);
		return view;
	}

	/**
	 * Takes the app's latest popup window, requires that it is showing, and returns the list it
	 * shows for a tapped spot.
	 */
	static ListView popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView().findViewById(R.id.myMapListview);
	}

	/**
	 * The picker's result is not delivered by itself. Callers click a row and then pass the result
	 * to the map with receiveResult.
	 */
	private <T extends Activity> T chooseCategory(Activity map, Class<T> picker) throws Exception {
		T categories = click(map, R.id.category, picker);
		return categories;
	}

	@Test
	public void dealsMapPagesZoomsFiltersAndShowsASpot() throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		MyMapActivity map = click(main, R.id.map_btn_groupbuy, MyMapActivity.class);
		// The first page shows 21 markers. Previous on page 1 only toasts, next moves to 5 markers
		// on page 2, and a further next toasts.
		MapView view = waitForMarkers(map, 21);
		GeoPoint center = (GeoPoint) field(view, "center");
		// The map centres on the first item of the last overlay.
		assertEquals(overlay(view).getItem(0).getPoint().getLatitudeE6(), center.getLatitudeE6());
		map.findViewById(R.id.Previous).performClick();
		assertEquals("已经是第一页了！", ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.next).performClick();
		waitForMarkers(map, 5);
		assertEquals("2", text(map, R.id.Mypage_tv));
		map.findViewById(R.id.next).performClick();
		assertEquals("没有更多的数据了！", ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.Previous).performClick();
		waitForMarkers(map, 21);
		assertEquals("1", text(map, R.id.Mypage_tv));

		// Four zoom-in taps end at zoom 18 with the maximum-level toast, so 18 is where the button
		// stops.
		for (int i = 0; i < 4; i++) {
			map.findViewById(R.id.fangda).performClick();
		}
		assertEquals(18, field(view, "zoom"));
		assertEquals("已经是最大级别！", ShadowToast.getTextOfLatestToast());

		int nearest = 0;
		// The tapped spot lists 10 deals, and the first opens deal id 1.
		overlay(view).onTap(nearest);
		ListView spot = popup();
		assertEquals(10, spot.getAdapter().getCount());
		spot.performItemClick(null, 0, 0);
		assertEquals("1", started(map, ProductDetailsActivity.class).getStringExtra("id"));

		GroupListActivity categories = chooseCategory(map, GroupListActivity.class);
		((ListView) categories.findViewById(R.id.mylistview)).performItemClick(null, 1, 0);
		shadowOf(map).receiveResult(new Intent(map, GroupListActivity.class),
				shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
		waitForMarkers(map, 2);
		assertEquals("摄影写真", ((Button) map.findViewById(R.id.category)).getText().toString());

		categories = chooseCategory(map, GroupListActivity.class);
		((ListView) categories.findViewById(R.id.mylistview)).performItemClick(null, 11, 0);
		shadowOf(map).receiveResult(new Intent(map, GroupListActivity.class),
				shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
		waitForDialog("当前距离无数据！请重新选择距离！");
		assertEquals(0, markers(view));
	}

	@Test
	public void shopsMapFiltersByTwoLevelCategoriesAndShowsASpot() throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		MyShopMapActivity map = click(main, R.id.map_btn_shop, MyShopMapActivity.class);
		MapView view = waitForMarkers(map, 5);
		map.findViewById(R.id.next).performClick();
		assertEquals("没有更多的数据了！", ShadowToast.getTextOfLatestToast());

		// Picks the marker within 5 microdegrees of latitude 39.96, where two shops share one
		// spot.
		int spot = -1;
		for (int i = 0; i < 5; i++) {
			if (Math.abs(overlay(view).getItem(i).getPoint().getLatitudeE6() - 39960000) < 5) {
				spot = i;
			}
		}
		overlay(view).onTap(spot);
		ListView shops = popup();
		assertEquals(2, shops.getAdapter().getCount());
		String[] names = { row(shops, 0, R.id.sellernam), row(shops, 1, R.id.sellernam) };
		// Popup order is not fixed, so the names are sorted before they are compared.
		java.util.Arrays.sort(names);
		assertArrayEquals(new String[] { "丽人美发沙龙", "时光摄影工作室" }, names);
		shops.performItemClick(null, 1, 0);
		String id = started(map, ShopDetailActivity.class).getStringExtra("id");
		// The opened shop id must belong to the seller named in the clicked row.
		assertEquals(row(shops, 1, R.id.sellernam), server.sellers.get(id).getString("sellername"));

		ShopListActivity categories = chooseCategory(map, ShopListActivity.class);
		((ListView) categories.findViewById(R.id.mylistview)).performItemClick(null, 2, 0);
		ListView children = (ListView) categories.findViewById(R.id.mychildlistview);
		assertEquals("甜品糕点", children.getAdapter().getItem(1));
		children.performItemClick(null, 0, 0);
		assertEquals("1", shadowOf(categories).getResultIntent().getStringExtra("result"));
		shadowOf(map).receiveResult(new Intent(map, ShopListActivity.class),
				shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
		waitForMarkers(map, 3);
		assertEquals("美食特产", ((Button) map.findViewById(R.id.category)).getText().toString());

		categories = chooseCategory(map, ShopListActivity.class);
		((ListView) categories.findViewById(R.id.mylistview)).performItemClick(null, 3, 0);
		((ListView) categories.findViewById(R.id.mychildlistview)).performItemClick(null, 0, 0);
		shadowOf(map).receiveResult(new Intent(map, ShopListActivity.class),
				shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
		waitForDialog("当前距离无数据！请重新选择距离！");
	}
}
