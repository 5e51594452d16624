/*
 * Search screen where the user types a keyword and presses Enter to open SearcherDetailActivity
 * with it, or taps back to close the screen.
 */
package com.ralvilor.dingdingtuan.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.SearcherDetailActivity;

public class ShopSearcherActivity extends Activity {
	Context context;

	/**
	 * Sent unchanged as the type extra with every search.
	 */
	private String type = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_searcher_activity);
		
		final EditText mSearchTop = (EditText) findViewById(R.id.searcher_edt);
		
		mSearchTop.requestFocus();
		context = this;
		
		Button btnBack2HomePage = (Button) findViewById(R.id.back_to_homepage);
		btnBack2HomePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 ShopSearcherActivity.this.finish();

			}
		});
	}
		/**
		 * The back-key branch does nothing, and every event still goes to super, so back and other
		 * keys keep their default handling.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			switch (event.getKeyCode()) {

			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
			
				} else {

				}
				break;
			default:
				break;
			}
			
			// Only an Enter key-down starts a search; key-up events pass through without one.
			if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				EditText mSearchTop = (EditText) findViewById(R.id.searcher_edt);
				
				// Empty text shows a toast and puts focus back on the field instead of searching.
				if (mSearchTop.getText().toString().length() > 0) {
					
					Intent intent = new Intent();
					intent.putExtra("keyword", mSearchTop.getText().toString());
					intent.putExtra("type", type);
					intent.setClass(this, SearcherDetailActivity.class); 
					startActivity(intent);
				} else {
					
					Toast.makeText(context, "搜索内容不能为空！",
							Toast.LENGTH_SHORT).show();
					mSearchTop.requestFocus();
				}

			}
			return super.dispatchKeyEvent(event);
		}		
}
