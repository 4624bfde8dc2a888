/*
 * Checks that captcha results passed to CaptchaUtil and Captcha4Utils reach Lua as JSON messages,
 * observed as log lines under the Lua tag, and that ShowCaptchaWebView stops early on JSON it
 * cannot use.
 */
package com.vellavia.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptchaBridgeTest {

    @Test
    public void v3ResultsReachLua() throws Exception {
        CaptchaUtil.CaptchaVerifySdkBack("ch", "va", "se");
        Logs.await(Logs.LUA, "{\"MSG_ID\":\"TCaptchaVerify_CallBack\",\"challenge\":\"ch\",\"validate\":\"va\",\"seccode\":\"se\"}");

        CaptchaUtil.CaptchaVerifyLoaded();
        Logs.await(Logs.LUA, "{\"MSG_ID\":\"TCaptchaVerify_Loaded\"}");
    }

    @Test
    public void v4ResultReachesLuaUnlessAllEmpty() throws Exception {
        Captcha4Utils.CaptchaVerifySdkBack("lot", "pass", "", "");
        Logs.await(Logs.LUA, "{\"MSG_ID\":\"TCaptchaVerify_CallBack\",\"lotNumber\":\"lot\",\"passTok\":\"pass\",\"genTime\":\"\",\"captchaOut\":\"\"}");

        // An all-empty result must send nothing. A marker sent afterwards through AddUnityThread
        // is awaited, and once it is logged the count of callback messages must be unchanged.
        long before = Logs.count(Logs.LUA, "TCaptchaVerify_CallBack");
        Captcha4Utils.CaptchaVerifySdkBack("", "", "", "");
        AndroidUtils.AddUnityThread(() -> AndroidUtils.sendMessageToLua("after-empty"));
        Logs.await(Logs.LUA, "after-empty");
        assertEquals(before, Logs.count(Logs.LUA, "TCaptchaVerify_CallBack"));
    }

    @Test
    public void showCaptchaWebViewReturnsEarlyOnBadJson() {
        // Without an activity, anything past the JSON would throw.
        CaptchaUtil.Init(null);
        CaptchaUtil.ShowCaptchaWebView("not json");
        CaptchaUtil.ShowCaptchaWebView("{\"no_lang\":1}");

        // With a real activity and JSON that has a lang key, the call gets past the parsing; the
        // test passes as long as nothing throws.
        CaptchaUtil.Init(Robolectric.buildActivity(GameActivity.class).setup().get());
        CaptchaUtil.ShowCaptchaWebView("{\"lang\":\"vi\"}");
    }
}
