/*
 * Checks the paged lists against the test server, first adding enough deals, orders, tickets,
 * comments or shops to fill pages. A page holds 21 rows: tests count rows after each pull-up and
 * check that rows are appended below in order, that each row's picture is its own item's, that a
 * pull-up past the last full page adds nothing, and that the footer hint returns to 查看更多
 * afterwards. A failed page request must leave the page counter and load-more flag as they were,
 * so the same page can be asked for again. The add helpers copy an existing server record and
 * change only its id and name, so each copy keeps the other fields of its source.
 */
package com.ralvilor.dingdingtuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvilor.dingdingtuan.shop.ShopEvaluationActivity;
import com.ralvilor.dingdingtuan.view.ABSGroupBuyListActivity;

import me.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The paged lists: pages added below, pictures by row, no page twice, the footer after a page, and the empty hint. */
public class PagingTest extends AppTest {

	/** Adds deals copied from deal 1, ids from 100 on, named name0, name1… */
	private void addDeals(int count, String category, String name) throws Exception {
		// Each id is 100 plus the list's size at that moment, not a count from 100: in
		// picturesFollowTheirRows the first added deal gets id 129, so ids stay unique across
		// repeated calls.
		for (int i = 0; i < count; i++) {
			server.deals.add(new JSONObject(server.deals.get(0).toString()).put("id",
					String.valueOf(100 + server.deals.size())).put("category", category).put("flag", name + i));
		}
	}

	/** Adds orders of zhangsan, the first (oldest) for deal 3, the others for deal 1. */
	private void addOrders(int count, String pay) throws Exception {
		// Order ids are 2000 plus the current list size, and pay is passed through, so "1" orders
		// show in the paid list and "0" ones in the unpaid list.
		for (int i = 0; i < count; i++) {
			server.orders.add(new JSONObject().put("orderid", String.valueOf(2000 + server.orders.size()))
					.put("uid", "1").put("productid", i == 0 ? "3" : "1").put("productnum", "1")
					.put("pay", pay).put("paytype", ""));
		}
	}

	private void addTickets(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Each copy of the first ticket gets id 6000 plus its index in this call.
			server.tickets.add(new JSONObject(server.tickets.get(0).toString())
					.put("ticketid", String.valueOf(6000 + i)));
		}
	}

	private void addShops(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Copies of seller 7 get ids 100 upward and names 连锁分店0 upward, which the 分店 search
			// keyword matches.
			server.sellers.put(String.valueOf(100 + i), new JSONObject(server.sellers.get("7").toString())
					.put("id", String.valueOf(100 + i)).put("sellername", "连锁分店" + i));
		}
	}

	private XListView list(Activity activity, int id) {
		return (XListView) activity.findViewById(id);
	}

	/** The footer's hint, 查看更多 unless a page is on its way. */
	private static String footer(ListView list) {
		// The footer is the view just after the last row, so its hint is read at index rows(list).
		return row(list, rows(list), R.id.xlistview_footer_hint_textview);
	}

	/**
	 * After the pull-up the rows must reach count and the footer must be back at its idle hint, so
	 * no load is still running.
	 */
	private void loadMoreTo(XListView list, int count) throws Exception {
		loadMore(list);
		waitForRows(list, count);
		assertEquals("查看更多", footer(list));
	}

	@Test
	public void eachPageIsAddedBelowAndTheLastIsReached() throws Exception {
		// 43 more deals join the 23 in category 43, so pages fill to 21, 42 and 63; row 62 is the
		// 40th added deal, showing the added ones follow the original 23 in order.
		addDeals(43, "43", "分页套餐");
		XListView deals = list(start(ABSGroupBuyListActivity.class, new Intent().putExtra("id", "43")),
				R.id.abs_list_xlistview);
		waitForRows(deals, 21);
		loadMoreTo(deals, 42);
		assertEquals("铜锅涮肉双人餐", row(deals, 0, R.id.pruduct_title));
		assertEquals("面包券", row(deals, 21, R.id.pruduct_title));
		loadMoreTo(deals, 63);
		assertEquals("分页套餐39", row(deals, 62, R.id.pruduct_title));

		// The added name matches only the 43 copies: two full pages and one row, after which a
		// further pull-up gets the no-more toast.
		XListView found = list(start(SearcherDetailActivity.class, new Intent().putExtra("type", "0")
				.putExtra("keyword", "分页套餐")), R.id.my_searcher_lv);
		waitForRows(found, 21);
		loadMoreTo(found, 42);
		loadMoreTo(found, 43);
		assertEquals("分页套餐0", row(found, 0, R.id.pruduct_title));
		assertEquals("分页套餐42", row(found, 42, R.id.pruduct_title));
		loadMore(found);
		assertEquals("没有更多的数据了！", ShadowToast.getTextOfLatestToast());

		// Twenty copies of comment 0 take deal 1's reviews to 22 and shop 1's to 23, so each has a
		// short second page.
		for (int i = 0; i < 20; i++) {
			server.comments.add(new JSONObject(server.comments.get(0).toString()).put("content", "加评" + i));
		}
		XListView dealReviews = list(start(GroupEvaluationCActivity.class, new Intent().putExtra("id", "1")),
				R.id.my_listview);
		waitForRows(dealReviews, 21);
		loadMoreTo(dealReviews, 22);
		XListView shopReviews = list(start(ShopEvaluationActivity.class, new Intent().putExtra("id", "1")),
				R.id.my_listview);
		waitForRows(shopReviews, 21);
		loadMoreTo(shopReviews, 23);

		signIn("zhangsan", "123456");
		// 22 unpaid orders plus the existing one make 23 rows, and the last row is the older 毛肚拼盘
		// order.
		addOrders(22, "0");
		XListView unpaid = list(start(MyUnpayOrderListActivity.class), R.id.order_listview);
		waitForRows(unpaid, 21);
		loadMoreTo(unpaid, 23);
		assertEquals("毛肚拼盘", row(unpaid, 22, R.id.pruduct_title));

		// 24 ticket copies plus the existing ticket must appear as 25 rows with no pull-up.
		addTickets(24);
		MyBuyCouponsActivity tickets = start(MyBuyCouponsActivity.class);
		waitForRows((ListView) tickets.findViewById(R.id.my_buy_coupons_listview), 25);
	}

	@Test
	public void picturesFollowTheirRows() throws Exception {
		XListView deals = list(start(ABSGroupBuyListActivity.class, new Intent().putExtra("id", "43")),
				R.id.abs_list_xlistview);
		waitForRows(deals, 21);
		loadMoreTo(deals, 23);
		// Row 21 starts the second page, and its picture must be deal 22's, not a first-page image
		// reused by position.
		assertEquals(IMG + "deal/1.png", picture(deals, 0, R.id.product_img));
		assertEquals(IMG + "deal/22.png", picture(deals, 21, R.id.product_img));
		addDeals(22, "43", "分页套餐");
		XListView found = list(start(SearcherDetailActivity.class, new Intent().putExtra("type", "0")
				.putExtra("keyword", "分页套餐")), R.id.my_searcher_lv);
		waitForRows(found, 21);
		loadMoreTo(found, 22);
		assertEquals(IMG + "deal/129.png", picture(found, 0, R.id.product_img));
		assertEquals(IMG + "deal/150.png", picture(found, 21, R.id.product_img));

		signIn("zhangsan", "123456");
		addOrders(22, "0");
		addOrders(22, "1");
		// Each list shows its newest orders first: row 0 is a deal 1 copy, row 21 the oldest added
		// one for deal 3, and row 22 the order that existed before, whose deal differs between the
		// two lists.
		for (Class<? extends Activity> screen : new Class[] { MyUnpayOrderListActivity.class,
				MyPayedOrderListActivity.class }) {
			XListView orders = list(start(screen), R.id.order_listview);
			waitForRows(orders, 21);
			loadMoreTo(orders, 23);
			assertEquals(IMG + "deal/1.png", picture(orders, 0, R.id.product_img));
			assertEquals(IMG + "deal/3.png", picture(orders, 21, R.id.product_img));
			assertEquals(IMG + "deal/" + (screen == MyPayedOrderListActivity.class ? 2 : 5) + ".png",
					picture(orders, 22, R.id.product_img));
		}

		addShops(25);
		final XListView shops = list(start(SearcherDetailActivity.class, new Intent().putExtra("type", "1")
				.putExtra("keyword", "分店")), R.id.shop_seacher_list);
		// getCount here counts three views besides the 21 rows.
		waitFor("first page", () -> shops.getCount() == 21 + 3);
		loadMore(shops);
		// the list's own count changes only when the page reaches the list view
		waitFor("second page shown", () -> shops.getCount() == 25 + 3);
		assertEquals("连锁分店24", row(shops, 24, R.id.sellernam));
		// The five second-page shops, ids 120 to 124, must each show their own picture.
		for (int i = 20; i < 25; i++) {
			assertEquals(IMG + "shop/" + (100 + i) + ".png", picture(shops, i, R.id.image));
		}
	}

	/** Pulls up a list of exactly 21 rows, whose page 2 has no rows. */
	private Activity pullUpAFullPage(Activity activity, int id) throws Exception {
		// After the pull-up and 2500 ms the count must still be 21, so the empty page 2 does not
		// make the first page appear twice.
		XListView list = list(activity, id);
		waitForRows(list, 21);
		loadMore(list);
		runFor(2500);
		assertEquals(21, rows(list));
		return activity;
	}

	@Test
	public void noPageIsAddedTwice() throws Exception {
		// 19 deals bring category 48 to 21, and the 21 整页套餐 copies form one full search page.
		addDeals(19, "48", "写真加拍");
		addDeals(21, "43", "整页套餐");
		Activity category = pullUpAFullPage(start(ABSGroupBuyListActivity.class,
				new Intent().putExtra("id", "48")), R.id.abs_list_xlistview);
		assertFalse(visible(category, R.id.reslut_tv));
		assertEquals("查看更多", footer(list(category, R.id.abs_list_xlistview)));
		Activity found = pullUpAFullPage(start(SearcherDetailActivity.class, new Intent()
				.putExtra("type", "0").putExtra("keyword", "整页套餐")), R.id.my_searcher_lv);
		assertFalse(visible(found, R.id.reslut_tv));
		assertEquals("查看更多", footer(list(found, R.id.my_searcher_lv)));

		// Copies of comment 3 bring deal 24 and shop 4 to exactly 21 reviews each.
		for (int i = 0; i < 20; i++) {
			server.comments.add(new JSONObject(server.comments.get(3).toString()).put("content", "加评" + i));
		}
		for (Activity reviews : new Activity[] {
				pullUpAFullPage(start(GroupEvaluationCActivity.class, new Intent().putExtra("id", "24")), R.id.my_listview),
				pullUpAFullPage(start(ShopEvaluationActivity.class, new Intent().putExtra("id", "4")), R.id.my_listview) }) {
			assertEquals("查看更多", footer(list(reviews, R.id.my_listview)));
		}

		signIn("zhangsan", "123456");
		// 20 paid and 20 unpaid orders plus one existing of each, and 20 tickets plus the one
		// awaiting review, give each of these lists exactly 21 rows.
		addOrders(20, "1");
		addOrders(20, "0");
		addTickets(20);
		pullUpAFullPage(start(MyPayedOrderListActivity.class), R.id.order_listview);
		assertEquals("查看更多", footer(list(pullUpAFullPage(start(MyUnpayOrderListActivity.class),
				R.id.order_listview), R.id.order_listview)));
		assertEquals("查看更多", footer(list(pullUpAFullPage(start(WaitEvaluateActivty.class),
				R.id.listView_unfeedback), R.id.listView_unfeedback)));

		addShops(21);
		final XListView shops = list(start(SearcherDetailActivity.class, new Intent().putExtra("type", "1")
				.putExtra("keyword", "分店")), R.id.shop_seacher_list);
		waitForRows(shops, 21);
		loadMore(shops);
		waitFor("footer back", () -> footer(shops).equals("查看更多"));
		// The adapter must be the same object after the empty page, so the shop list is not
		// rebuilt and keeps its 21 rows.
		ListAdapter shown = shops.getAdapter();
		runFor(2500);
		assertSame(shown, shops.getAdapter());
		assertEquals(21, rows(shops));
	}

	@Test
	public void aPageThatCannotBeFetchedCanBeAskedForAgain() throws Exception {
		for (int i = 0; i < 20; i++) {
			server.comments.add(new JSONObject(server.comments.get(3).toString()).put("content", "加评" + i));
		}
		signIn("zhangsan", "123456");
		addOrders(20, "1");
		addOrders(20, "0");
		addTickets(20);
		Activity[] lists = { start(GroupEvaluationCActivity.class, new Intent().putExtra("id", "24")),
				start(ShopEvaluationActivity.class, new Intent().putExtra("id", "4")),
				start(MyUnpayOrderListActivity.class), start(MyPayedOrderListActivity.class),
				start(WaitEvaluateActivty.class) };
		int[] ids = { R.id.my_listview, R.id.my_listview, R.id.order_listview, R.id.order_listview,
				R.id.listView_unfeedback };
		for (int i = 0; i < lists.length; i++) {
			waitForRows(list(lists[i], ids[i]), 21);
		}
		// The server stops only after every list shows its first page, so each pull-up below is
		// the request that fails.
		server.stop();
		for (int i = 0; i < lists.length; i++) {
			final XListView list = list(lists[i], ids[i]);
			// The toast record is cleared so each list's wait sees its own toast, not the previous
			// list's.
			ShadowToast.reset();
			loadMore(list);
			waitForToast("网络连接异常，请检查！");
			waitFor("footer back", () -> footer(list).equals("查看更多"));
			// After the failure page is still 1 and flagCanLoadMore still true, read by
			// reflection, so the next pull-up asks for page 2 again.
			assertEquals(lists[i].getClass().getSimpleName(), 1, ShopsTest.field(lists[i], "page"));
			assertEquals(true, ShopsTest.field(lists[i], "flagCanLoadMore"));
			assertEquals(21, rows(list));
		}
	}

	@Test
	public void emptyListsShowTheirHint() throws Exception {
		// Category 46 has no deals, and the second user has no orders or tickets, so each screen
		// must show its empty hint.
		ABSGroupBuyListActivity category = start(ABSGroupBuyListActivity.class, new Intent().putExtra("id", "46"));
		waitForVisible(category, R.id.reslut_tv);

		signIn("lisi", "654321");
		waitForVisible(start(MyUnpayOrderListActivity.class), R.id.message);
		waitForVisible(start(MyPayedOrderListActivity.class), R.id.message);
		waitForVisible(start(WaitEvaluateActivty.class), R.id.textview);
	}
}
