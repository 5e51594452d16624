package com.ralvilor.dingdingtuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.ralvilor.dingdingtuan.map.MyMapActivity;
import com.ralvilor.dingdingtuan.map.MyShopMapActivity;
import com.ralvilor.dingdingtuan.shop.ShopDetailActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Deal tags and tips, a shop's intro and deal pictures, map spots, and spaces in what is sent. */
public class TextsAndSpotsTest extends AppTest {

	/** Opens a deal copied from deal 1 with the given tag codes and tips. */
	private ProductDetailsActivity deal(String smallIcon, String cue) throws Exception {
		server.deals.add(new JSONObject(server.deals.get(0).toString()).put("id", "200")
				.put("small_icon", smallIcon).put("cue", cue));
		final ProductDetailsActivity deal = start(ProductDetailsActivity.class, new Intent().putExtra("id", "200"));
		waitFor("deal", () -> text(deal, R.id.flag).length() > 0);
		return deal;
	}

	@Test
	public void eachTagCodeIsOneTag() throws Exception {
		ProductDetailsActivity deal = deal("4,10,11", "");
		assertEquals("热卖", text(deal, R.id.flag_1));
		assertEquals("过期退款", text(deal, R.id.flag_2));
		assertEquals("不返积分", text(deal, R.id.flag_3));
		assertFalse(visible(deal, R.id.flag4_lv));
	}

	@Test
	public void onlyTheNbspEntityIsDropped() throws Exception {
		assertEquals("5pm前预约", text(deal("1", "<p>5pm前&nbsp;预约</p>"), R.id.Special_tips_tv));

		server.sellers.get("1").put("intro", "<p>Spa&nbsp;snack bar; open 5pm</p>");
		final ShopDetailActivity shop = start(ShopDetailActivity.class, new Intent().putExtra("id", "1"));
		waitFor("intro", () -> text(shop, R.id.Introduction).length() > 0);
		assertEquals("Spasnack bar; open 5pm", text(shop, R.id.Introduction));
	}

	@Test
	public void aShopsDealRowsShowTheirOwnPictures() throws Exception {
		final ShopDetailActivity shop = start(ShopDetailActivity.class, new Intent().putExtra("id", "1"));
		final ListView third = (ListView) shop.findViewById(R.id.is_group_listview2);
		waitFor("three deals", () -> rows(third) == 1);
		assertEquals(IMG + "deal/1.png", picture((ListView) shop.findViewById(R.id.is_group_listview), 0, R.id.product_img));
		assertEquals(IMG + "deal/2.png", picture((ListView) shop.findViewById(R.id.is_group_listview1), 0, R.id.product_img));
		assertEquals(IMG + "deal/3.png", picture(third, 0, R.id.product_img));
	}

	/** Taps the marker at 老北京火锅城's spot and gives the popup's rows. */
	private ListView tapTheFirstShopsSpot(final MapView view) throws Exception {
		waitFor("markers", () -> view.getOverlays().size() > 0);
		ItemizedOverlay markers = ShopsTest.overlay(view);
		int spot = 0;
		while (markers.getItem(spot).getPoint().getLongitudeE6() != (int) (Float.parseFloat("116.401000") * 1E6)) {
			spot++;
		}
		markers.onTap(spot);
		return ShopsTest.popup();
	}

	@Test
	public void aMarkerListsOnlyWhatStandsAtItsSpot() throws Exception {
		server.sellers.put("8", new JSONObject(server.sellers.get("1").toString()).put("id", "8")
				.put("sellername", "同纬小馆").put("baidu_map", "39.964000,116.401500"));
		server.deals.add(new JSONObject(server.deals.get(0).toString()).put("id", "200").put("seller", "8"));
		DDTMainActivity main = start(DDTMainActivity.class);
		MyMapActivity deals = click(main, R.id.map_btn_groupbuy, MyMapActivity.class);
		assertEquals(10, tapTheFirstShopsSpot((MapView) deals.findViewById(R.id.MybaidumapView)).getAdapter().getCount());

		MyShopMapActivity shops = click(main, R.id.map_btn_shop, MyShopMapActivity.class);
		ListView spot = tapTheFirstShopsSpot((MapView) shops.findViewById(R.id.MybaidumapView));
		assertEquals(1, spot.getAdapter().getCount());
		assertEquals("老北京火锅城", row(spot, 0, R.id.sellernam));
	}

	@Test
	public void spacesInWhatIsSentStaySpaces() throws Exception {
		RegistrationActivity registration = start(RegistrationActivity.class);
		type(registration, R.id.user_name, "小红");
		type(registration, R.id.passWord, "my pass");
		type(registration, R.id.password, "my pass");
		registration.findViewById(R.id.submit_button).performClick();
		waitForToast("注册成功");
		assertEquals("my pass", server.users.get(server.users.size() - 1).getString("password"));

		signIn("zhangsan", "123456");
		SubmitCommentActivity review = start(SubmitCommentActivity.class, new Intent()
				.putExtra("ticketid", "5001").putExtra("productid", "2"));
		type(review, R.id.context, "好吃 实惠");
		review.findViewById(R.id.submit_button).performClick();
		waitForDialog("评价成功，谢谢您的评价！");
		GroupEvaluationCActivity reviews = start(GroupEvaluationCActivity.class, new Intent().putExtra("id", "2"));
		ListView list = (ListView) reviews.findViewById(R.id.my_listview);
		waitForRows(list, 2);
		assertEquals("好吃 实惠", row(list, 0, R.id.content));
	}
}
