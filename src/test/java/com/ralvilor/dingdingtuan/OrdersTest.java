/*
 * Covers ordering and paying: the order form's count and total, the login gate, balance payment
 * from the confirmation and paid-detail screens, the bank list, the order and ticket lists,
 * reviewing a ticket, the business card and feedback. Tests sign a user in through the inherited
 * signIn before screens that need one, and check results both on screen and in the test server's
 * users, feedback and urls records. Server state carries on within a test, so a payment or review
 * made early changes what later screens in that test list. Several tests end by stopping the
 * server and checking that the next request's failure is told on screen.
 */
package com.ralvilor.dingdingtuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.ralvilor.dingdingtuan.my_ddt_center.BusiessCardActivity;
import com.ralvilor.dingdingtuan.shop.ShopEvaluationActivity;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders, payment, the order lists, tickets, reviews, the business card and feedback. */
public class OrdersTest extends AppTest {

	/**
	 * Opens the order form directly with the three extras a deal screen passes: the id, the title
	 * and the current price.
	 */
	private SubmitOrderActivity submit(String id, String flag, String price) {
		return start(SubmitOrderActivity.class, new Intent().putExtra("id", id)
				.putExtra("flag", flag).putExtra("nowprice", price));
	}

	@Test
	public void orderingCountsTotalsChecksThePhoneAndNeedsALogin() throws Exception {
		SubmitOrderActivity order = submit("1", "铜锅涮肉双人餐", "128");
		// Before any click the total shows the price as passed, 128; two plus clicks make 3 and 3
		// × 128 = 384.0, while three minus clicks stop at 1, so the count never drops below one.
		assertEquals("￥128", text(order, R.id.total_price_tv));
		order.findViewById(R.id.plus_button).performClick();
		order.findViewById(R.id.plus_button).performClick();
		assertEquals("3", text(order, R.id.Number_tv));
		assertEquals("￥384.0", text(order, R.id.total_price_tv));
		order.findViewById(R.id.Minus_button).performClick();
		order.findViewById(R.id.Minus_button).performClick();
		order.findViewById(R.id.Minus_button).performClick();
		assertEquals("1", text(order, R.id.Number_tv));
		assertEquals("￥128.0", text(order, R.id.total_price_tv));
		// This last plus leaves the count at 2, which the confirmation below shows as 2 × 128 =
		// 256.0.
		order.findViewById(R.id.plus_button).performClick();

		// A seven-digit number is refused with a toast; the eleven-digit one passes and, with
		// nobody signed in, the form sends the user to the login screen.
		type(order, R.id.phoneNumber_edt, "1380000");
		order.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
		type(order, R.id.phoneNumber_edt, "13800000001");
		order.findViewById(R.id.submit_button).performClick();
		follow(order, LoginActivity.class);
		assertEquals("用户尚未登录，请登录后继续！", ShadowToast.getTextOfLatestToast());

		// Once signed in, the same form submits and opens the confirmation for the new order,
		// 1003, made on the server.
		signIn("zhangsan", "123456");
		order.findViewById(R.id.submit_button).performClick();
		OrderConfirmationActivity confirm = follow(order, OrderConfirmationActivity.class);
		assertEquals("铜锅涮肉双人餐", text(confirm, R.id.flag_title));
		assertEquals("1003", text(confirm, R.id.orderid));
		assertEquals("128元", text(confirm, R.id.price));
		assertEquals("2", text(confirm, R.id.productnumber));
		assertEquals("￥256.0元", text(confirm, R.id.total_price_tv));

		order = submit("1", "铜锅涮肉双人餐", "128");
		type(order, R.id.phoneNumber_edt, "13800000001");
		// The second form is filled before the server stops, so the failure comes from the submit
		// request itself.
		server.stop();
		order.findViewById(R.id.submit_button).performClick();
		waitForUnreachableToBeTold(order);
	}

	@Test
	public void closedOrderScreensStopTheirThreads() throws Exception {
		Intent order = order("1002", "毛肚拼盘", "45", "2");
		// new Intent(order) copies the extras, so each start gets a separate Intent with the same
		// order.
		assertThreadsEndOnClose(OrderConfirmationActivity.class, new Intent(order));
		assertThreadsEndOnClose(PayedDetailActivity.class, new Intent(order));
		assertThreadsEndOnClose(SubmitOrderActivity.class, new Intent().putExtra("id", "1")
				.putExtra("flag", "铜锅涮肉双人餐").putExtra("nowprice", "128"));
		assertThreadsEndOnClose(BnakListActivity.class, new Intent().putExtra("orderid", "1002"));
		assertThreadsEndOnClose(SubmitCommentActivity.class, new Intent().putExtra("ticketid", "5001")
				.putExtra("productid", "2"));
		for (Class<? extends Activity> screen : new Class[] { MyUnpayOrderListActivity.class,
				MyPayedOrderListActivity.class, WaitEvaluateActivty.class, FeedBackActivity.class }) {
			assertThreadsEndOnClose(screen, new Intent());
		}
	}

	/** The extras with which the order lists open an order's payment screen. */
	private static Intent order(String orderId, String flag, String price, String num) {
		return new Intent().putExtra("orderId", orderId).putExtra("flag", flag)
				.putExtra("productprice", price).putExtra("productnum", num);
	}

	private OrderConfirmationActivity confirmation(String orderId, String flag, String price, String num) {
		return start(OrderConfirmationActivity.class, order(orderId, flag, price, num));
	}

	/**
	 * Types the pay password, then taps pay; the answer comes later, so callers wait for a toast
	 * or a server change.
	 */
	private void pay(OrderConfirmationActivity confirm, String password) {
		type(confirm, R.id.password, password);
		confirm.findViewById(R.id.go_and_pay_it).performClick();
	}

	@Test
	public void balancePaymentChecksPasswordAndBalanceThenPays() throws Exception {
		signIn("lisi", "654321");
		SubmitOrderActivity order = submit("1", "铜锅涮肉双人餐", "128");
		type(order, R.id.phoneNumber_edt, "13800000002");
		order.findViewById(R.id.submit_button).performClick();
		OrderConfirmationActivity confirm = follow(order, OrderConfirmationActivity.class);
		// A two-digit password gets the same refusal as an empty one, with no wait, so it is
		// checked on the screen before any request.
		pay(confirm, "65");
		assertEquals("支付密码不能为空！", ShadowToast.getTextOfLatestToast());
		// A wrong six-digit password is refused by the server; the right one is refused too, as
		// the second user's balance of 10.00 is below the 256.0 total, so the balance stays
		// unchanged and the screen stays open.
		pay(confirm, "000000");
		waitForToast("支付密码错误");
		pay(confirm, "654321");
		waitForToast("余额不足");
		assertFalse(confirm.isFinishing());
		assertEquals("10.00", server.users.get(1).getString("money"));

		signIn("zhangsan", "123456");
		// The first user then pays order 1002, 2 × 45 = 90.0, which takes the balance from 500.00
		// to 410.00 and closes the screen.
		confirm = paidFromUnpaidList();
		pay(confirm, "123456");
		waitForToast("支付成功，请在个人中心-我的团购券中查看团购券！");
		assertTrue(confirm.isFinishing());
		assertEquals("410.00", server.users.get(0).getString("money"));
		// No request URL may contain the password text, nor may a selfPay URL contain the identify
		// text.
		for (String url : server.urls) {
			assertFalse(url, url.contains("password") || url.contains("selfPay") && url.contains("identify"));
		}
		// After paying, the ticket list shows two tickets and the paid list two orders, with the
		// newly paid one first.
		MyBuyCouponsActivity tickets = start(MyBuyCouponsActivity.class);
		waitForRows((ListView) tickets.findViewById(R.id.my_buy_coupons_listview), 2);
		MyPayedOrderListActivity paid = start(MyPayedOrderListActivity.class);
		ListView list = (ListView) paid.findViewById(R.id.order_listview);
		waitForRows(list, 2);
		assertEquals("毛肚拼盘", row(list, 0, R.id.pruduct_title));
	}

	/** Opens the one unpaid order of zhangsan from the unpaid list, as the main screen does. */
	private OrderConfirmationActivity paidFromUnpaidList() throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		MyUnpayOrderListActivity unpaid = click(main, R.id.my_pay_waite_coupons, MyUnpayOrderListActivity.class);
		ListView list = (ListView) unpaid.findViewById(R.id.order_listview);
		waitForRows(list, 1);
		assertEquals("毛肚拼盘", row(list, 0, R.id.pruduct_title));
		assertEquals("数量：2", row(list, 0, R.id.price));
		// Rows of this list start at position 2, so position 2 opens the single unpaid order; its
		// total is 2 × 45 = 90.0.
		list.performItemClick(null, 2, 0);
		OrderConfirmationActivity confirm = follow(unpaid, OrderConfirmationActivity.class);
		assertEquals("1002", text(confirm, R.id.orderid));
		assertEquals("￥90.0元", text(confirm, R.id.total_price_tv));
		return confirm;
	}

	@Test
	public void aFailedPaymentRequestIsToldOnScreen() throws Exception {
		signIn("zhangsan", "123456");
		// The confirmation is opened directly with the order's extras, so the server can be
		// stopped before the payment request.
		OrderConfirmationActivity confirm = confirmation("1002", "毛肚拼盘", "45", "2");
		server.stop();
		pay(confirm, "123456");
		waitForUnreachableToBeTold(confirm);
	}

	@Test
	public void paidDetailPaysOnceAndAFailedRequestIsToldOnScreen() throws Exception {
		signIn("zhangsan", "123456");
		Intent order = order("1002", "毛肚拼盘", "45", "2");
		// The paid-detail screen also takes a password and pays; the test waits until the first
		// user's balance reaches 410.00.
		PayedDetailActivity detail = start(PayedDetailActivity.class, new Intent(order));
		type(detail, R.id.password, "123456");
		detail.findViewById(R.id.go_and_pay_it).performClick();
		waitFor("paid", () -> server.users.get(0).getString("money").equals("410.00"));
		// A further 5000 ms lets any repeated payment request happen before the URLs are counted;
		// exactly one selfPay request is allowed.
		runFor(5000);
		int payments = 0;
		for (String url : server.urls) {
			assertFalse(url, url.contains("password") || url.contains("identify") && url.contains("selfPay"));
			payments += url.contains("selfPay") ? 1 : 0;
		}
		assertEquals(1, payments);

		detail = start(PayedDetailActivity.class, new Intent(order));
		type(detail, R.id.password, "123456");
		server.stop();
		detail.findViewById(R.id.go_and_pay_it).performClick();
		waitForUnreachableToBeTold(detail);
	}

	@Test
	public void bankListAsksTheGatewayAndClosesItsDialog() throws Exception {
		signIn("zhangsan", "123456");
		// Clicking a bank row makes a request whose URL names guofubao, and the progress dialog
		// must close once it is answered.
		BnakListActivity banks = start(BnakListActivity.class, new Intent().putExtra("orderid", "1002"));
		ListView list = (ListView) banks.findViewById(R.id.bank_list);
		list.performItemClick(null, 0, 0);
		waitFor("gateway asked", () -> server.urls.stream().anyMatch(u -> u.contains("guofubao")));
		waitForProgressToClose(banks);
		server.stop();
		list.performItemClick(null, 1, 0);
		waitForUnreachableToBeTold(banks);
	}

	@Test
	public void alipayAnswersUnpaidAndTheOrderStaysUnpaid() throws Exception {
		signIn("zhangsan", "123456");
		OrderConfirmationActivity confirm = paidFromUnpaidList();
		((RadioButton) confirm.findViewById(R.id.guofubaoButton)).setChecked(true);
		// With guofubaoButton checked, the server answers unpaid, a dialog says so, and order 1002
		// stays in the unpaid list.
		confirm.findViewById(R.id.go_and_pay_it).performClick();
		waitForDialog("支付失败！，请在重新支付!");
		MyUnpayOrderListActivity unpaid = start(MyUnpayOrderListActivity.class);
		waitForRows((ListView) unpaid.findViewById(R.id.order_listview), 1);
	}

	@Test
	public void orderListsNeedALogin() throws Exception {
		// With nobody signed in, each of these lists must send the user to the login screen as
		// soon as it opens.
		for (Class<? extends Activity> list : new Class[] { MyUnpayOrderListActivity.class,
				MyPayedOrderListActivity.class, MyBuyCouponsActivity.class, WaitEvaluateActivty.class }) {
			follow(start(list), LoginActivity.class);
		}
	}

	@Test
	public void paidOrderOpensItsDetail() throws Exception {
		signIn("zhangsan", "123456");
		DDTMainActivity main = start(DDTMainActivity.class);
		MyPayedOrderListActivity paid = click(main, R.id.my_payed_coupons, MyPayedOrderListActivity.class);
		assertEquals("已付款订单", text(paid, R.id.title_tv));
		ListView list = (ListView) paid.findViewById(R.id.order_listview);
		waitForRows(list, 1);
		assertEquals("火锅单人午餐", row(list, 0, R.id.pruduct_title));
		// Position 0 starts nothing; the first order is at position 2 and opens order 1001 with
		// its title and a count of 1.
		list.performItemClick(null, 0, 0);
		assertNull(nextStarted(paid));
		list.performItemClick(null, 2, 0);
		PayedDetailActivity detail = follow(paid, PayedDetailActivity.class);
		assertEquals("1001", text(detail, R.id.orderid));
		assertEquals("火锅单人午餐", text(detail, R.id.flag_title));
		assertEquals("1", text(detail, R.id.productnumber));
	}

	@Test
	public void ticketsListOpensTheTicketWithItsCode() throws Exception {
		signIn("zhangsan", "123456");
		DDTMainActivity main = start(DDTMainActivity.class);
		MyBuyCouponsActivity tickets = click(main, R.id.my_buy_coupons, MyBuyCouponsActivity.class);
		ListView list = (ListView) tickets.findViewById(R.id.my_buy_coupons_listview);
		waitForRows(list, 1);
		assertFalse(visible(tickets, R.id.textview));
		// Tickets expire 30 days from now, formatted with a trailing space; the detail screen
		// shows the same date after its label.
		String expiry = new SimpleDateFormat("yyyy-MM-dd ").format(System.currentTimeMillis() + 30 * 86400000L);
		assertEquals("火锅单人午餐", row(list, 0, R.id.flag));
		assertEquals("有效期至\n" + expiry, row(list, 0, R.id.time));
		// This ticket list is a plain ListView, so position 0 is the first ticket.
		list.performItemClick(null, 0, 0);
		// The delay is raised before the ticket screen opens, yet its texts are asserted with no
		// wait, so they must already be filled when it starts; only the QR image is waited for.
		server.delay = 2500;
		final MyTicketDetailAcitivity ticket = follow(tickets, MyTicketDetailAcitivity.class);
		assertEquals("产品：火锅单人午餐", text(ticket, R.id.name));
		assertEquals("券号：880011002233", text(ticket, R.id.number));
		assertEquals("密码：334455", text(ticket, R.id.password));
		assertEquals("有效期到：" + expiry, text(ticket, R.id.time_left));
		waitForImage((ImageView) ticket.findViewById(R.id.erweima_webview));
	}

	@Test
	public void reviewingATicketPostsItOnceToTheDealAndTheShop() throws Exception {
		signIn("zhangsan", "123456");
		DDTMainActivity main = start(DDTMainActivity.class);
		WaitEvaluateActivty waiting = click(main, R.id.My_evaluation, WaitEvaluateActivty.class);
		ListView list = (ListView) waiting.findViewById(R.id.listView_unfeedback);
		waitForRows(list, 1);
		assertEquals("券号：880011002233", row(list, 0, R.id.price));
		// Position 2 opens the only ticket awaiting review, which is for deal 2.
		list.performItemClick(null, 2, 0);
		final SubmitCommentActivity form = follow(waiting, SubmitCommentActivity.class);
		// The quick buttons set ratings: the bad button puts fuwu_ratingbar at 2 and the not-bad
		// one puts xingjia_ratingbar at 3, and an empty text is still refused.
		form.findViewById(R.id.bad_btn).performClick();
		assertEquals(2f, ((RatingBar) form.findViewById(R.id.fuwu_ratingbar)).getRating(), 0);
		form.findViewById(R.id.not_bad_btn).performClick();
		assertEquals(3f, ((RatingBar) form.findViewById(R.id.xingjia_ratingbar)).getRating(), 0);
		form.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入评价类容", ShadowToast.getTextOfLatestToast());
		type(form, R.id.context, "还行，下次再来");
		form.findViewById(R.id.submit_button).performClick();
		waitForDialog("评价成功，谢谢您的评价！");
		// A second submit from the same form is stopped on the screen with an alert; its negative
		// button closes the form.
		form.findViewById(R.id.submit_button).performClick();
		assertEquals("您已经评价过了，不能重复评价，谢谢合作！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the click's queued work run before isFinishing is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		// Robolectric does not deliver activity results by itself, so the form's result is handed
		// to the waiting list by hand; the list must then drop the reviewed ticket.
		shadowOf(waiting).receiveResult(new Intent(waiting, SubmitCommentActivity.class),
				shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals(0, rows(list));

		// The review is posted to both places: deal 2's reviews grow to two with it on top, and
		// shop 1's to four.
		GroupEvaluationCActivity dealReviews = start(GroupEvaluationCActivity.class, new Intent().putExtra("id", "2"));
		ListView onDeal = (ListView) dealReviews.findViewById(R.id.my_listview);
		waitForRows(onDeal, 2);
		assertEquals("还行，下次再来", row(onDeal, 0, R.id.content));
		assertEquals("中评", row(onDeal, 0, R.id.zongping));
		ShopEvaluationActivity shopReviews = start(ShopEvaluationActivity.class, new Intent().putExtra("id", "1"));
		ListView onShop = (ListView) shopReviews.findViewById(R.id.my_listview);
		waitForRows(onShop, 4);
		assertEquals("还行，下次再来", row(onShop, 0, R.id.content));

		// A fresh form for the same ticket is refused by the server with a toast, since the first
		// review was stored.
		SubmitCommentActivity again = start(SubmitCommentActivity.class, new Intent()
				.putExtra("ticketid", "5001").putExtra("productid", "2"));
		type(again, R.id.context, "再评一次");
		again.findViewById(R.id.submit_button).performClick();
		waitForToast("该团购券已经评价过了");
		// No comment URL may contain the identify text.
		for (String url : server.urls) {
			assertFalse(url, url.contains("user/comment") && url.contains("identify"));
		}
		server.stop();
		again.findViewById(R.id.submit_button).performClick();
		waitForUnreachableToBeTold(again);
	}

	@Test
	public void businessCardShowsTheSignedInUser() throws Exception {
		signIn("zhangsan", "123456");
		DDTMainActivity main = start(DDTMainActivity.class);
		final BusiessCardActivity card = click(main, R.id.Business_card, BusiessCardActivity.class);
		assertEquals("用户名：zhangsan\n余\r额：500.00\n\rQQ:10001\n邮\r箱:zhangsan@mail.example\n签\r名：爱吃爱玩",
				text(card, R.id.user_info));
		// The QR image loads later, so it is waited for after the text is checked.
		waitForImage((ImageView) card.findViewById(R.id.er_wei_ma));
	}

	@Test
	public void feedbackNeedsATextAndIsStored() throws Exception {
		DDTMainActivity main = start(DDTMainActivity.class);
		final FeedBackActivity feedback = click(main, R.id.user_feedback, FeedBackActivity.class);
		// An empty text is refused with a toast; a filled one is stored with its line break
		// removed and a client suffix appended.
		feedback.findViewById(R.id.submit_button).performClick();
		assertEquals("回复内容不能为空！", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.enter_a_comment, "地图很好用\n希望多些商家，加油 100分");
		feedback.findViewById(R.id.submit_button).performClick();
		waitForToast("意见反馈成功，谢谢您的支持！");
		assertTrue(feedback.isFinishing());
		assertEquals("地图很好用希望多些商家，加油 100分--来自android客户端", server.feedback.get(0));

		// The signs &, = and % must reach the server unchanged, so the stored text must match
		// exactly.
		final FeedBackActivity second = start(FeedBackActivity.class);
		type(second, R.id.enter_a_comment, "好吃&实惠=100%");
		second.findViewById(R.id.submit_button).performClick();
		waitFor("second feedback", () -> second.isFinishing());
		assertEquals("好吃&实惠=100%--来自android客户端", server.feedback.get(1));
		FeedBackActivity third = start(FeedBackActivity.class);
		type(third, R.id.enter_a_comment, "断网了");
		// When the request fails, the failure is told and the screen stays open.
		server.stop();
		third.findViewById(R.id.submit_button).performClick();
		waitForUnreachableToBeTold(third);
		assertFalse(third.isFinishing());
	}
}
