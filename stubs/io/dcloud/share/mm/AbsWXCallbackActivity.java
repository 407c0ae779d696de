// Stand-in for DCloud's share module: the base of the activity that WeChat calls back.
package io.dcloud.share.mm;

import android.app.Activity;

public abstract class AbsWXCallbackActivity extends Activity {}
