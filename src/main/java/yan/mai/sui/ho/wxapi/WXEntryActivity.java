/*
 * Empty subclass; all behavior comes from the inherited dcloud Weixin OAuth callback activity.
 */
package yan.mai.sui.ho.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
	
}
