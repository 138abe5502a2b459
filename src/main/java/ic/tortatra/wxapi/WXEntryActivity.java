/*
 * Receives WeChat callback intents through the uni-app OAuth base activity.
 */
package ic.tortatra.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
