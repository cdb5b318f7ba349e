package studio.solrevik.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the device's part (Android starting the app under Robolectric) and the web
 * page's part (posting plugin calls to the bridge as native-bridge.js does), and prints each reply.
 * Run it with: mvn -B -q test -Dtest=AppStoreStart -Dcalls='getState {"packages":["studio.solrevik.appstore"]}'
 * Tests reuse launch() and call().
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreStart {
    /**
     * Ids stay unique across calls in one JVM, so a reply is never matched to an earlier call.
     */
    private static int callbacks;

    @Test
    public void start() throws Exception {
        // Android opens the androidx-startup provider (WorkManager's initializer) at process start.
        Robolectric.setupContentProvider(InitializationProvider.class, "studio.solrevik.appstore.androidx-startup");
        MainActivity activity = startActivity();
        // -Dcalls holds pairs of a method name followed by a JSON object. An empty or absent
        // property runs no calls.
        JSONTokener calls = new JSONTokener(System.getProperty("calls", ""));
        // nextTo('{') reads the trimmed name up to the next brace. It returns empty at the end of
        // input, which ends the loop.
        for (String method = calls.nextTo('{'); !method.isEmpty(); method = calls.nextTo('{')) {
            // Parses exactly one object and leaves the tokener just after it, ready for the next
            // name.
            JSONObject options = (JSONObject) calls.nextValue();
            System.out.println(method + " " + options + "\n=> " + call(activity, method, options.toString()).toString(2));
        }
    }

    /** Launches MainActivity for a test, with WorkManager's test driver in the job scheduler's place. */
    static MainActivity launch() throws Exception {
        // FileProvider caches each authority's folders statically; here that outlives a test's data folder.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // sCache is private. getDeclaredField throws if the FileProvider in use has no field by
        // that name.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Must run before startActivity, so the schedule restored at launch lands in the test
        // WorkManager. SynchronousExecutor runs work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return startActivity();
    }

    private static MainActivity startActivity() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Gives the shadow a current WebView package and version to report while the bridge
        // starts.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start and resume, so the bridge exists on
        // return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call as the page does and returns Capacitor's reply (success, data or error). */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // Pre-increment makes the first id call-1.
        String callbackId = "call-" + ++callbacks;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "message").put("callbackId", callbackId).put("pluginId", "ItszAppStore")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        // Waits up to 20 s, idling the main looper every 10 ms so results posted to it reach the
        // WebView.
        for (long deadline = System.currentTimeMillis() + 20000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            // Only the last evaluated script is inspected, so calls must be awaited one at a time.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"" + callbackId + "\"")) {
                // The reply JSON is taken between the first '(' and the last ')' of the script.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
        }
        throw new AssertionError("No reply to " + method);
    }

    /** The device has no WebView provider here; Capacitor only hands this controller a client. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Null settings and a no-op client setter are all the shown code needs from the
                // controller.
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
