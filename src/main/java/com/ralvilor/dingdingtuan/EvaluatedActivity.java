package com.ralvilor.dingdingtuan;

import android.app.Activity;

/**
 * 已评价界面
 */
public class EvaluatedActivity extends Activity {

}
