/*
 * Empty subclass; all behavior comes from the inherited dcloud Weixin payment callback activity.
 */
package yan.mai.sui.ho.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
	
}
