/*
 * Stand-in for the pull-to-refresh XListView the app was built with (outside code that no registry
 * serves), written from how the app calls it. Two header rows (the hint row and the refresh-time
 * row of xlistview_header) stand before the adapter's data and the xlistview_footer row after it,
 * so callers subtract 2 from a clicked position. Pulling down at the top calls onRefresh; pulling
 * up at the end, or a tap on the footer, calls onLoadMore while loading is enabled.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilor.dingdingtuan.R;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int PULL_DISTANCE = 50;

	private IXListViewListener listener;
	private boolean pullLoadEnable;
	private float downY;
	private TextView headerHint;
	private TextView headerTime;
	private View footerContent;
	private TextView footerHint;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.xlistview_header, null);
		View hintRow = header.getChildAt(0);
		View timeRow = header.getChildAt(1);
		header.removeAllViews();
		headerHint = (TextView) hintRow.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) timeRow.findViewById(R.id.xlistview_header_time);
		addHeaderView(hintRow, null, false);
		addHeaderView(timeRow, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		headerHint.setText(R.string.xlistview_header_hint_normal);
	}

	public void stopLoadMore() {
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float pulled = ev.getY() - downY;
			if (pulled > PULL_DISTANCE && getFirstVisiblePosition() == 0) {
				startRefresh();
			} else if (pulled < -PULL_DISTANCE
					&& getLastVisiblePosition() >= getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		if (listener != null) {
			headerHint.setText(R.string.xlistview_header_hint_loading);
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (pullLoadEnable && listener != null) {
			footerHint.setText(R.string.xlistview_header_hint_loading);
			listener.onLoadMore();
		}
	}
}
