package com.ralvilor.dingdingtuan;

import android.app.Activity;

/**
 * 待评价列表点击时最初设定的目标界面，随后被SubmitCommentActivity取代
 */
public class RightItemActivity extends Activity {

}
