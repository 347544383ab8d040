/*
 * Starts MainActivity under Robolectric and sends plugin calls into the Capacitor bridge through
 * the WebView's androidBridge interface, returning the script the bridge evaluated as its reply.
 * start must come first, since call needs that activity's bridge.
 */
package com.dalnovio.inspector;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;

// 시작 명령: 사용자가 앱을 열듯 MainActivity를 시작하고, -Dcalls의 각 호출("메서드 {옵션}"을 ';'로 구분)을
// 페이지의 버튼처럼 브리지에 보낸 뒤 브리지가 페이지에 돌려준 응답을 출력합니다.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    // The host's part: Robolectric has no WebView package, and the bridge reads its version.
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the activity through create, start and resume, which is where the bridge
        // and its WebView are built.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // window.Capacitor.Plugins.EthernetManager[method](options) as the page posts it; returns the bridge's reply.
    static String call(MainActivity activity, String method, String options) throws InterruptedException {
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"EthernetManager\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        // The plugin call runs on the bridge's own thread; queueing a countdown behind it on that
        // thread and waiting means the call has finished.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await();
        // The reply reaches the WebView through tasks on the main looper, so idling it runs them
        // before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last evaluated script is kept, so if one call sends several replies, only the
        // final one is returned.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = start();
        for (String call : System.getProperty("calls", "").split(";")) {
            // Splitting at the first space only lets the options JSON contain spaces;
            // "setEthernetDhcp" alone gives one part, and its options default to {}.
            String[] parts = call.trim().split(" ", 2);
            // Blank entries, as from "a; ;b" or an unset property, are skipped.
            if (!parts[0].isEmpty()) {
                System.out.println(call(activity, parts[0], parts.length > 1 ? parts[1] : "{}"));
            }
        }
    }
}
