/*
 * Checks the rules by which the list adapters and the order screen turn raw row values into what
 * they show. Each adapter test builds rows as string maps with row, asks the adapter for views by
 * position, and reads the views back by id. The order test instead starts SubmitOrderActivity with
 * AppTest's start helper and clicks its plus button.
 */
package com.ralvilor.dingdingtuan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvilor.dingdingtuan.adapter.HasBeEvaluatedAdapter;
import com.ralvilor.dingdingtuan.adapter.OrderProductAdapter;
import com.ralvilor.dingdingtuan.adapter.ProductAdapter;
import com.ralvilor.dingdingtuan.adapter.ShopListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the list rows and the order form apply to the server's values. */
public class RulesTest extends AppTest {

	/**
	 * Builds one row from alternating keys and values, so row("a", "1") maps a to "1". Callers
	 * must pass an even count, or pairs[i + 1] reads past the end and throws. A repeated key keeps
	 * its last value.
	 */
	private static Map<String, Object> row(String... pairs) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put(pairs[i], pairs[i + 1]);
		}
		return row;
	}

	@Test
	public void shopRowsShowDistanceBandsRatingAndDealBadge() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// Each case holds the raw distance, the label expected for it, the is_groupon flag and
		// fav_rate. 50 falls in the lowest band, 850 shows as whole metres, 2345 shows in
		// kilometres to one decimal, and 150000 falls in the top band.
		String[][] cases = { { "50", "<100m", "1", "80" }, { "850", "850m", "0", "" },
				{ "2345", "2.3km", "1", "100" }, { "150000", ">100km", "0", "0" } };
		for (String[] c : cases) {
			data.add(row("sellername", "店", "selleraddress", "", "distance", c[0], "is_groupon", c[2], "fav_rate", c[3]));
		}
		ShopListAdapter adapter = new ShopListAdapter(RuntimeEnvironment.getApplication(), data,
				ImageLoader.getInstance(), new String[4], null, true);
		// Expected stars follow fav_rate at one star per 20 points: 80 gives 4 and 100 gives 5.
		// Both an empty rate and "0" give 0.
		float[] stars = { 4, 0, 5, 0 };
		for (int i = 0; i < cases.length; i++) {
			// A null convertView with a fresh parent makes every row inflate anew, so no state
			// carries from one case to the next.
			View view = adapter.getView(i, null, new ListView(RuntimeEnvironment.getApplication()));
			assertEquals(cases[i][1], ((TextView) view.findViewById(R.id.distance)).getText().toString());
			// The badge is VISIBLE only for is_groupon "1". Any other value gives GONE, not
			// INVISIBLE, so the badge takes no space.
			assertEquals(cases[i][2].equals("1") ? View.VISIBLE : View.GONE,
					view.findViewById(R.id.is_group).getVisibility());
			assertEquals(stars[i], ((RatingBar) view.findViewById(R.id.pingjia)).getRating(), 0);
		}
	}

	@Test
	public void dealAndOrderRowsDropTheDistanceOfTheRowBefore() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// Only the first row carries a distance. The second row's lack of one is the case under
		// test.
		data.add(row("flag", "近", "price", "2", "nowprice", "1", "sells_count", "0", "productprice", "1",
				"productnum", "1", "distance", "850"));
		data.add(row("flag", "远", "price", "2", "nowprice", "1", "sells_count", "0", "productprice", "1",
				"productnum", "1"));
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		// Both adapters get the same two rows and parent, so each goes through the identical
		// recycle check below.
		BaseAdapter[] adapters = {
				new ProductAdapter(RuntimeEnvironment.getApplication(), data, ImageLoader.getInstance(),
						new String[2], null, null, true),
				new OrderProductAdapter(RuntimeEnvironment.getApplication(), data, new String[2], null,
						ImageLoader.getInstance()) };
		for (BaseAdapter adapter : adapters) {
			View view = adapter.getView(0, null, parent);
			assertEquals("850m", ((TextView) view.findViewById(R.id.distance)).getText().toString());
			// Row 0's view is passed back as convertView. The distance must then read empty, which
			// proves the adapter clears the field instead of leaving "850m" from the row before.
			view = adapter.getView(1, view, parent);
			assertEquals("", ((TextView) view.findViewById(R.id.distance)).getText().toString());
		}
	}

	@Test
	public void reviewRowsMaskNamesAndWordRatings() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		data.add(row("username", "a", "zongping", "3", "create_time", "0", "content", "", "flag", ""));
		data.add(row("username", "zhangsan", "zongping", "2", "create_time", "0", "content", "", "flag", ""));
		data.add(row("username", "li", "zongping", "", "create_time", "0", "content", "", "flag", ""));
		HasBeEvaluatedAdapter adapter = new HasBeEvaluatedAdapter(RuntimeEnvironment.getApplication(), data);
		// Names are masked as first letter, three asterisks and last letter, so the one-letter
		// name "a" gives a***a. A zongping of "3" and an empty zongping give the same label, while
		// "2" gives another.
		String[][] expected = { { "a***a", "差评" }, { "z***n", "中评" }, { "l***i", "差评" } };
		for (int i = 0; i < expected.length; i++) {
			// A null parent means the adapter must be able to inflate its row without one.
			View view = adapter.getView(i, null, null);
			assertEquals(expected[i][0], ((TextView) view.findViewById(R.id.user_name)).getText().toString());
			assertEquals(expected[i][1], ((TextView) view.findViewById(R.id.zongping)).getText().toString());
		}
	}

	@Test
	public void orderTotalsKeepTheCents() {
		SubmitOrderActivity order = start(SubmitOrderActivity.class, new Intent().putExtra("id", "2")
				.putExtra("flag", "火锅单人午餐").putExtra("nowprice", "39.9"));
		// Two clicks take the quantity from one to three, and 3 × 39.9 must read exactly ￥119.7,
		// with the cents kept and no stray floating-point digits.
		order.findViewById(R.id.plus_button).performClick();
		order.findViewById(R.id.plus_button).performClick();
		assertEquals("￥119.7", text(order, R.id.total_price_tv));
	}
}
