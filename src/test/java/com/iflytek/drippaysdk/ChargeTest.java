/*
 * Checks how Charge parses JSON and how it validates each payment channel's parameters. The charge
 * helper writes a channel, an optional nonce_str and an optional channel_result object, and leaves
 * out any key passed as null.
 */
package com.iflytek.drippaysdk;

import com.iflytek.drippaysdk.entities.Charge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChargeTest {

    private static Charge charge(String channel, String nonce, String channelResult) {
        return Charge.from("{\"channel\":\"" + channel + "\"" + (nonce == null ? "" : ",\"nonce_str\":\"" + nonce + "\"")
                + (channelResult == null ? "" : ",\"channel_result\":" + channelResult) + "}");
    }

    @Test
    public void eachChannelNeedsItsOwnParameters() {
        // wxpay needs prepay_id, nonce_str, pay_sign and timestamp, and an empty timestamp counts
        // as missing.
        String wx = "{\"prepay_id\":\"p\",\"nonce_str\":\"n\",\"pay_sign\":\"s\",\"timestamp\":\"1\"}";
        assertTrue(charge("wxpay", null, wx).checkParams());
        assertFalse(charge("wxpay", null, wx.replace("\"timestamp\":\"1\"", "\"timestamp\":\"\"")).checkParams());
        // qpay needs prepay_id, nonce_str and pay_sign but no timestamp, so leaving out nonce_str
        // fails.
        assertTrue(charge("qpay", null, "{\"prepay_id\":\"p\",\"nonce_str\":\"n\",\"pay_sign\":\"s\"}").checkParams());
        assertFalse(charge("qpay", null, "{\"prepay_id\":\"p\",\"pay_sign\":\"s\"}").checkParams());
        // alipay needs only pay_sign, while unionpay needs tn and ignores pay_sign.
        assertTrue(charge("alipay", null, "{\"pay_sign\":\"s\"}").checkParams());
        assertFalse(charge("alipay", null, "{}").checkParams());
        assertTrue(charge("unionpay", null, "{\"tn\":\"t\"}").checkParams());
        assertFalse(charge("unionpay", null, "{\"pay_sign\":\"s\"}").checkParams());
        // chinaums keys its payment by the charge's own nonce
        assertTrue(charge("ylsw_app", "n", "{\"appPayRequest\":\"{}\"}").checkParams());
        // ylsw_app fails when the charge has no nonce_str of its own, even though its channel
        // result is valid.
        assertFalse(charge("ylsw_app", null, "{\"appPayRequest\":\"{}\"}").checkParams());
    }

    @Test
    public void anUnknownChannelOrAMissingChannelResultFailsAndUnreadableTextGivesNoCharge() {
        Charge paypal = charge("paypal", null, "{\"pay_sign\":\"s\"}");
        // An unknown channel is read as a null channel and never passes the check.
        assertNull(paypal.getChannel());
        assertFalse(paypal.checkParams());
        // A supported channel with no channel_result fails.
        assertFalse(charge("alipay", null, null).checkParams());
        // Text that is not JSON gives no Charge at all.
        assertNull(Charge.from("not json"));
    }
}
