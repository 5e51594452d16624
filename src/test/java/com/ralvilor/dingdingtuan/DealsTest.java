/*
 * Drives the deal screens under Robolectric against the test server in the inherited server field:
 * a category list, a deal's detail page with its reviews and buttons, the graphic details, the
 * review list and the two-tab search. Each test starts a screen with the extras it reads, waits
 * for the rows or texts the server sends, then clicks and checks the intent each click starts.
 * Some tests change seller or deal data, or stop the server, before the first screen opens, so the
 * change is in place before any request. The helpers category, deal and search reach a screen
 * either through the app's own buttons or by a direct start.
 */
package com.ralvilor.dingdingtuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvilor.dingdingtuan.shop.ShopDetailActivity;
import com.ralvilor.dingdingtuan.shop.ShopSearcherActivity;
import com.ralvilor.dingdingtuan.view.ABSGroupBuyListActivity;

import java.text.SimpleDateFormat;

import me.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Deals of a category, a deal, its details and reviews, and the search. */
public class DealsTest extends AppTest {

	/**
	 * Reaches the list through the main screen's bt2 button rather than a direct start, so the
	 * list opens with whatever extras that button passes; the test below expects them to select
	 * the 美食餐饮 category.
	 */
	private ABSGroupBuyListActivity category() throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		runFor(1500);
		return click(main, R.id.bt2, ABSGroupBuyListActivity.class);
	}

	@Test
	public void categoryListsPagesRefreshesAndOpensADeal() throws Exception {
		ABSGroupBuyListActivity deals = category();
		assertEquals("美食餐饮", text(deals, R.id.abs_group_list_title));
		XListView list = (XListView) deals.findViewById(R.id.abs_list_xlistview);
		// A page holds at most 21 rows: the first page fills 21 here, and the pull-up below brings
		// the total to 23 by appending, so row 0 is still the same deal.
		waitForRows(list, 21);
		assertEquals("铜锅涮肉双人餐", row(list, 0, R.id.pruduct_title));
		assertEquals("128元", row(list, 0, R.id.price));
		assertEquals("198元", row(list, 0, R.id.pruduct_price));
		assertEquals("已售356份", row(list, 0, R.id.number));
		// Adapter position 2 is the first deal's view, the same position the click below uses to
		// open deal 1; its original price must be drawn struck through.
		View first = list.getAdapter().getView(2, null, list);
		assertTrue((((TextView) first.findViewById(R.id.pruduct_price)).getPaintFlags()
				& Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		loadMore(list);
		waitForRows(list, 23);
		assertEquals("铜锅涮肉双人餐", row(list, 0, R.id.pruduct_title));
		assertEquals("面包券", row(list, 21, R.id.pruduct_title));
		// Nothing is left after 23 rows, so this pull-up is answered by a toast instead of rows.
		loadMore(list);
		assertEquals("没有更多的数据了！", ShadowToast.getTextOfLatestToast());

		// Pulling down reloads from page one, so the list goes back to 21 rows before the click.
		pullDown(list);
		waitForRows(list, 21);
		list.performItemClick(null, 2, 0);
		assertEquals("1", started(deals, ProductDetailsActivity.class).getStringExtra("id"));
	}

	/**
	 * Starts the detail screen directly with the id extra and returns only once the title text has
	 * arrived, so callers can assert on loaded fields straight away.
	 */
	private ProductDetailsActivity deal(String id) throws Exception {
		final ProductDetailsActivity deal = start(ProductDetailsActivity.class,
				new Intent().putExtra("id", id));
		waitFor("deal " + id, () -> text(deal, R.id.flag).length() > 0);
		return deal;
	}

	@Test
	public void dealShowsItsDetailsReviewsAndActions() throws Exception {
		final ProductDetailsActivity deal = deal("1");
		assertEquals("铜锅涮肉双人餐", text(deal, R.id.flag));
		assertEquals("双人餐，含羊肉四盘", text(deal, R.id.detail));
		assertEquals("已售356份", text(deal, R.id.count));
		assertEquals("剩余9天", text(deal, R.id.time_left));
		assertEquals("\n手切羊肉4盘\n锅底1份\n小料2份\n饮料2杯\n", text(deal, R.id.taocanxiangqing_tv));
		assertEquals("商家名称：老北京火锅城\n\n商家电话：01064001234\n\n商家地址：北京市东城区安定门外大街1号\n",
				text(deal, R.id.Business_information_tv));
		assertEquals("有效期内使用\n\n请提前一天预约", text(deal, R.id.Special_tips_tv));
		assertEquals("128元", text(deal, R.id.now_price));
		assertEquals("198元", text(deal, R.id.original_price));
		assertEquals("需预约", text(deal, R.id.flag_1));
		assertEquals("热卖", text(deal, R.id.flag_2));
		assertEquals("7天退款", text(deal, R.id.flag_3));
		assertFalse(visible(deal, R.id.flag4_lv));

		final ListView reviews = (ListView) deal.findViewById(R.id.The_group_evaluation_listview);
		// Deal 1 has two reviews, so the more-link shows and the no-review text stays hidden, the
		// reverse of dealWithoutReviewsSaysSo.
		waitFor("reviews", () -> rows(reviews) == 2);
		assertTrue(visible(deal, R.id.more_group_evaluation));
		assertFalse(visible(deal, R.id.The_group_evaluation_textview));
		// This plain ListView has no rows before the reviews, so position 1 is the second review;
		// its extras carry the raw zongping value and the text.
		reviews.performItemClick(null, 1, 0);
		Intent review = started(deal, HasBeenEvaluatedForDetailsactivity.class);
		assertEquals("2", review.getStringExtra("zongping"));
		assertEquals("味道不错，就是排队久。", review.getStringExtra("content"));

		deal.findViewById(R.id.more_group_evaluation).performClick();
		assertEquals("1", started(deal, GroupEvaluationCActivity.class).getStringExtra("id"));
		deal.findViewById(R.id.Graphic_details_rv).performClick();
		Intent details = started(deal, GraphicDetailsActivity.class);
		// The graphic-details intent carries the original price, 198, not the current 128.
		assertEquals("198", details.getStringExtra("price"));
		deal.findViewById(R.id.buy_now).performClick();
		Intent buy = started(deal, SubmitOrderActivity.class);
		assertEquals("1", buy.getStringExtra("id"));
		assertEquals("铜锅涮肉双人餐", buy.getStringExtra("flag"));
		assertEquals("128", buy.getStringExtra("nowprice"));

		// The call button first shows a dialog quoting the seller's phone, and only its
		// confirmation dials.
		deal.findViewById(R.id.tell).performClick();
		waitForDialog("是否拨打服务热线？\n01064001234");
		assertDials(deal, "01064001234");
	}

	@Test
	public void shortSellerPhoneIsDialledAsItIs() throws Exception {
		// The seller's phone is changed on the server before the deal loads, so a three-digit
		// number must reach both the dialog and the dialer unchanged.
		server.sellers.get("1").put("sellerphone", "110");
		ProductDetailsActivity deal = deal("1");
		deal.findViewById(R.id.tell).performClick();
		waitForDialog("是否拨打服务热线？\n110");
		assertDials(deal, "110");
	}

	@Test
	public void unreachableServerIsToldOnTheDealScreens() throws Exception {
		// With the server stopped before the screen starts, the deal never loads; tapping call
		// must then show only progress dialogs, never a confirmation with a number.
		server.stop();
		ProductDetailsActivity deal = start(ProductDetailsActivity.class, new Intent().putExtra("id", "1"));
		deal.findViewById(R.id.tell).performClick();
		assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof ProgressDialog));
		waitForUnreachableToBeTold(deal);

		// Each further screen is started straight into the failure: the graphic details and
		// category list must close their progress dialogs, and the category and search screens
		// must also show their no-result texts.
		waitForProgressToClose(start(GraphicDetailsActivity.class, new Intent().putExtra("id", "1")
				.putExtra("flag", "铜锅涮肉双人餐").putExtra("nowprice", "128").putExtra("price", "198")));
		ABSGroupBuyListActivity category = start(ABSGroupBuyListActivity.class, new Intent().putExtra("id", "43"));
		waitForVisible(category, R.id.reslut_tv);
		waitForProgressToClose(category);
		final SearcherDetailActivity results = start(SearcherDetailActivity.class, new Intent()
				.putExtra("type", "0").putExtra("keyword", "火锅"));
		waitFor("no-result texts", () -> visible(results, R.id.reslut_tv)
				&& visible(results, R.id.shop_seacher_reslut_tv));
		waitForProgressToClose(results);
	}

	@Test
	public void closedDealScreensStopTheirThreads() throws Exception {
		// Each screen gets the extras it reads on start, so its loading work has actually begun
		// before it is closed.
		assertThreadsEndOnClose(SearcherDetailActivity.class, new Intent().putExtra("type", "0")
				.putExtra("keyword", "火锅"));
		assertThreadsEndOnClose(ABSGroupBuyListActivity.class, new Intent().putExtra("id", "43"));
		assertThreadsEndOnClose(ProductDetailsActivity.class, new Intent().putExtra("id", "1"));
		assertThreadsEndOnClose(GroupEvaluationCActivity.class, new Intent().putExtra("id", "1"));
		assertThreadsEndOnClose(GraphicDetailsActivity.class, new Intent().putExtra("id", "1")
				.putExtra("flag", "铜锅涮肉双人餐").putExtra("nowprice", "128").putExtra("price", "198"));
	}

	@Test
	public void dealWithoutReviewsSaysSo() throws Exception {
		// Deal 3 has no reviews on the server, so the no-review text shows in place of the
		// more-link.
		ProductDetailsActivity deal = deal("3");
		waitForVisible(deal, R.id.The_group_evaluation_textview);
		assertFalse(visible(deal, R.id.more_group_evaluation));
	}

	@Test
	public void graphicDetailsShowTheHtmlAndBuy() throws Exception {
		final GraphicDetailsActivity details = start(GraphicDetailsActivity.class, new Intent()
				.putExtra("id", "1").putExtra("flag", "铜锅涮肉双人餐").putExtra("nowprice", "128")
				.putExtra("price", "198"));
		final WebView web = (WebView) details.findViewById(R.id.detail_webview);
		// The HTML arrives later, so the WebView's shadow is polled until loadDataWithBaseURL has
		// been called, then a known heading is looked for in the loaded data.
		waitFor("html", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>套餐详情</h3>"));
		// These shown prices match the nowprice and price extras passed above, each with the 元
		// suffix.
		assertEquals("128元", text(details, R.id.now_price));
		assertEquals("198元", text(details, R.id.original_price));
		details.findViewById(R.id.buy_now).performClick();
		assertEquals("128", started(details, SubmitOrderActivity.class).getStringExtra("nowprice"));
	}

	@Test
	public void reviewsListMasksNamesPagesAndOpensAReview() throws Exception {
		GroupEvaluationCActivity reviews = start(GroupEvaluationCActivity.class,
				new Intent().putExtra("id", "1"));
		XListView list = (XListView) reviews.findViewById(R.id.my_listview);
		waitForRows(list, 2);
		// Names are shown masked, keeping only their first and last letters around three
		// asterisks.
		assertEquals("w***u", row(list, 0, R.id.user_name));
		assertEquals("好评", row(list, 0, R.id.zongping));
		assertEquals("中评", row(list, 1, R.id.zongping));
		// The first review is dated three days before now, so the expected text is computed at run
		// time with the same pattern, trailing space included.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd ").format(System.currentTimeMillis() - 3 * 86400000L),
				row(list, 0, R.id.time));

		loadMore(list);
		assertEquals("没有更多的数据了！", ShadowToast.getTextOfLatestToast());
		// After the pull-down the list again holds two rows; clicks are offset by two, so position
		// 3 opens the second review, the 中评 one.
		pullDown(list);
		runFor(1500);
		waitForRows(list, 2);
		list.performItemClick(null, 3, 0);
		Intent review = started(reviews, HasBeenEvaluatedForDetailsactivity.class);
		// Starting the review screen with the very intent the list built checks that its extras
		// alone fill the rating word and the text.
		HasBeenEvaluatedForDetailsactivity details = start(HasBeenEvaluatedForDetailsactivity.class, review);
		assertEquals("中评", text(details, R.id.zongping));
		assertEquals("味道不错，就是排队久。", text(details, R.id.content));
	}

	/**
	 * Goes through the search screen as a user does: the keyword is typed, Enter is dispatched,
	 * and the results screen is whatever that key event starts.
	 */
	private SearcherDetailActivity search(String keyword) throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		ShopSearcherActivity searcher = click(main, R.id.searcher_btn, ShopSearcherActivity.class);
		type(searcher, R.id.searcher_edt, keyword);
		searcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		return follow(searcher, SearcherDetailActivity.class);
	}

	@Test
	public void searchFindsDealsAndShopsInTwoTabs() throws Exception {
		ShopSearcherActivity searcher = start(ShopSearcherActivity.class);
		searcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("搜索内容不能为空！", ShadowToast.getTextOfLatestToast());

		SearcherDetailActivity results = search("火锅");
		ViewFlipper tabs = (ViewFlipper) results.findViewById(R.id.My_viewFlipper);
		// Results open on child 1, the shop tab, not on the deal tab.
		assertEquals(1, tabs.getDisplayedChild());
		XListView shops = (XListView) results.findViewById(R.id.shop_seacher_list);
		waitForRows(shops, 1);
		assertEquals("老北京火锅城", row(shops, 0, R.id.sellernam));
		runFor(1500);
		// After a further 1500 ms the shop search must have been requested exactly once, so
		// opening the screen does not repeat the request.
		assertEquals(1, server.urls.stream().filter(u -> u.contains("shop/index")).count());
		// Position 0 is not a shop row, so clicking it starts nothing; position 2 is the first
		// shop, seller 1.
		shops.performItemClick(null, 0, 0);
		assertNull(nextStarted(results));
		shops.performItemClick(null, 2, 0);
		assertEquals("1", started(results, ShopDetailActivity.class).getStringExtra("id"));

		// The switch button flips to child 0, the deal tab, which loads its own three matches; its
		// first row is deal 2, opened from position 2.
		results.findViewById(R.id.group_searcher_view_change_btn).performClick();
		assertEquals(0, tabs.getDisplayedChild());
		XListView deals = (XListView) results.findViewById(R.id.my_searcher_lv);
		waitForRows(deals, 3);
		assertEquals("火锅单人午餐", row(deals, 0, R.id.pruduct_title));
		deals.performItemClick(null, 2, 0);
		assertEquals("2", started(results, ProductDetailsActivity.class).getStringExtra("id"));
		results.findViewById(R.id.shop_seacher_view_change_btn).performClick();
		assertEquals(1, tabs.getDisplayedChild());
	}

	@Test
	public void searchKeepsSignsInItsKeyword() throws Exception {
		// Copies of deal 0 and seller 7 are added with names holding plus signs, and each tab must
		// find exactly that one row, so the keyword's + signs must survive on the way to the
		// server.
		server.deals.add(new JSONObject(server.deals.get(0).toString()).put("id", "200").put("flag", "C++编程课"));
		server.sellers.put("200", new JSONObject(server.sellers.get("7").toString()).put("id", "200")
				.put("sellername", "C++编程学校"));
		SearcherDetailActivity results = search("C++");
		waitForRows((XListView) results.findViewById(R.id.shop_seacher_list), 1);
		waitForRows((XListView) results.findViewById(R.id.my_searcher_lv), 1);
	}

	@Test
	public void searchWithoutMatchShowsNoResultTexts() throws Exception {
		// A keyword no deal or shop matches must make both tabs show their no-result texts.
		final SearcherDetailActivity results = search("不存在的东西");
		waitFor("no-result texts", () -> visible(results, R.id.reslut_tv)
				&& visible(results, R.id.shop_seacher_reslut_tv));
	}
}
