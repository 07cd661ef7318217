package com.dallero.deeplink.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dallero.deeplink.sdk.demo.CategoryActivity;
import com.dallero.deeplink.sdk.demo.MainActivity;
import com.dallero.deeplink.sdk.demo.ProductActivity;
import com.dallero.deeplink.sdk.demo.R;
import com.dallero.deeplink.sdk.utils.AndroidLogger;
import com.dallero.deeplink.sdk.utils.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * One test for each job in shared/JOBS.md, through the app as the manifest joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void job1SetUpFromTheManifestAndMyApp() {
        InstalDeepLink sdk = InstalDeepLink.getInstance(host.app);
        sdk.sendEvent("set-up", null);
        // sendEvent queues the call on Host's paused executor; without settling, no request would
        // have been made and event() would return null.
        host.settle();
        // The stand-in records only requests with the manifest's api key, signed with its secret.
        assertNotNull(host.event("set-up"));
        Host.FirstStart listener = new Host.FirstStart();
        sdk.onCreateMainActivity(listener);
        // 4999 ms is one short of the referrer wait, so the listener has not been called yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertNull(listener.router);
        // The last millisecond ends the wait with no referrer sent, so the listener gets an
        // EmptyDeepLinkRouter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(listener.router instanceof EmptyDeepLinkRouter);
        // The SDK's link router hands the params to MyApp's router, which logs them under the tag
        // MyApp and declines; that log is the first under the tag in this test.
        assertFalse(sdk.getLinkRouter().isLinkValid(null, Map.of("key", "value")));
        assertEquals("isLinkValid: key: value", ShadowLog.getLogsForTag("MyApp").get(0).msg);
    }

    @Test
    public void job2LinkWithClickIdOpensItsSection() {
        // ACTION_VIEW resolves through the manifest to DeepLinkActivity; settling then opens each
        // activity it starts and returns the last one not finishing.
        Activity front = host.view("deeplinkdemo://demodeep.example/?section=category&category=Category1&dl_click_id=myClick");
        // DeepLinkActivity only relays the link: it stays first in opened but has finished once it
        // forwarded the link.
        assertTrue(host.opened.get(0).get() instanceof DeepLinkActivity);
        assertTrue(host.opened.get(0).get().isFinishing());
        assertEquals(CategoryActivity.class, front.getClass());
        Intent intent = front.getIntent();
        // The section's activity gets the link's query parameters as string extras, the click ID
        // included.
        assertEquals(List.of("category", "Category1", "myClick"), List.of(intent.getStringExtra("section"),
                intent.getStringExtra("category"), intent.getStringExtra("dl_click_id")));
        assertEquals("myClick", host.event("open-deep-link").get("dl_click_id"));
        // MyApp's router was asked first, and declined.
        assertFalse(ShadowLog.getLogsForTag("MyApp").isEmpty());
    }

    @Test
    public void job3LinkWithoutClickIdAsksTheServer() {
        Activity front = host.view("https://shortlink.example/abc?section=product&product=Product2");
        assertEquals(ProductActivity.class, front.getClass());
        assertEquals("Product2", front.getIntent().getStringExtra("product"));
        // The issued ID is reported with open-app-link and kept in SdkPrefs as the disposable ID.
        Object clickId = host.event("open-app-link").get("dl_click_id");
        assertNotEquals("", clickId);
        assertEquals(clickId, new SdkPrefs(host.app).getDisposableId());
        assertEquals(MainActivity.class, host.view("https://shortlink.example/abc123").getClass());
    }

    @Test
    public void job4InstallReferrerBringsTheClickParams() {
        String clickId = host.server().click("deeplinkdemo://demodeep.example/?section=category&category=Category2");
        // A bare Activity acts as the main activity; it must be finished once the referrer's link
        // opens a section.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        InstalDeepLink.getInstance(host.app).onCreateMainActivity(main);
        // The referrer broadcast starts the SDK's service; settling runs it, its server call and
        // the activity it then starts.
        Activity front = host.broadcast(Host.referrer("deeplink=dl_click_id=" + clickId));
        assertEquals("Category2", text(front, R.id.category_name));
        assertTrue(main.isFinishing());
        assertEquals(clickId, host.event("install").get("dl_click_id"));
    }

    @Test
    public void job4ReferrerStillResolvingWhenTheMainActivityStarts() {
        String clickId = host.server().click("deeplinkdemo://demodeep.example/?section=product&product=Product3");
        InstalDeepLink sdk = InstalDeepLink.getInstance(host.app);
        // The referrer is handed to the SDK directly, and its server call stays queued on the
        // paused executor while the main activity registers.
        sdk.onReferrerReceived("deeplink=dl_click_id=" + clickId);
        Host.FirstStart listener = new Host.FirstStart();
        sdk.onCreateMainActivity(listener);
        // waitOut advances the 5000 ms wait and settles, which lets the queued call answer; the
        // listener's params come without the click ID.
        host.waitOut();
        assertEquals(Map.of("section", "product", "product", "Product3"), listener.params);
        assertEquals(clickId, host.event("install").get("dl_click_id"));
    }

    @Test
    public void job5ParamsWaitForTheNextMainActivity() {
        InstalDeepLink sdk = InstalDeepLink.getInstance(host.app);
        Host.FirstStart destroyed = new Host.FirstStart();
        sdk.onCreateMainActivity(destroyed);
        // After onDestroyMainActivity the first listener is no longer told anything, so the
        // referrer's params have nowhere to go yet.
        sdk.onDestroyMainActivity();
        // The deeplink value is encoded once; decoded it reads section=product&product=Product1.
        host.broadcast(Host.referrer("deeplink=section%3Dproduct%26product%3DProduct1"));
        Host.FirstStart next = new Host.FirstStart();
        // The next main activity gets the held params during onCreateMainActivity itself, with no
        // settle in between.
        sdk.onCreateMainActivity(next);
        assertNull(destroyed.params);
        assertEquals(Map.of("section", "product", "product", "Product1"), next.params);
        Host.FirstStart later = new Host.FirstStart();
        // A third main activity is not told of a first start again.
        sdk.onCreateMainActivity(later);
        assertEquals(0, later.starts);
    }

    @Test
    public void job6EventsAreSignedAndSent() {
        // Setting ANDROID_ID gives a known device_id; with no Play services package installed,
        // that is the ID the SDK reports.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        InstalDeepLink.getInstance(host.app).sendEvent("purchase", 9.5);
        InstalDeepLink.getInstance(host.app).sendEvent("no-value", null);
        host.settle();
        Map<String, Object> event = host.event("purchase");
        assertEquals(9.5, event.get("event_value"));
        assertEquals(35, event.get("os_version"));
        assertEquals("com.dallero.deeplink.sdk.demo", event.get("package_name"));
        assertEquals(new SdkPrefs(host.app).getAnalyticId(), event.get("user_sdk_id"));
        // With no click known, dl_click_id is sent as an empty string, whereas event_value is left
        // out when the value is null.
        assertEquals("", event.get("dl_click_id"));
        assertEquals("android-id", event.get("device_id"));
        assertFalse(host.event("no-value").containsKey("event_value"));
    }

    @Test
    public void job7DeviceIdIsTheAdvertisingIdWhenPlayServicesRun() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package named com.google.android.gms is enough for the SDK to take the
        // advertising ID path here.
        shadowOf(host.app.getPackageManager()).installPackage(playServices);
        InstalDeepLink.getInstance(host.app).sendEvent("device", null);
        host.settle();
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(host.app).getId(), host.event("device").get("gaid"));
        assertFalse(host.event("device").containsKey("device_id"));
    }

    @Test
    public void job8LinkRouterAsksTheAppsRouterThenTheManifest() {
        final List<Map<String, String>> received = new ArrayList<>();
        InstalDeepLink sdk = InstalDeepLink.getInstance(host.app);
        // The app's router accepts only params with an app key and records what it receives.
        sdk.initRouting(new DeepLinkRouter() {
            @Override
            public boolean isLinkValid(Activity context, Map<String, String> params) {
                return params.containsKey("app");
            }

            @Override
            public void onLinkReceived(Activity context, Map<String, String> params) {
                received.add(params);
            }
        });
        DeepLinkRouter router = sdk.getLinkRouter();
        Activity main = host.launch(null);
        // null, empty and an unknown section are refused by both the app's router and the
        // manifest.
        assertFalse(router.isLinkValid(main, null));
        assertFalse(router.isLinkValid(main, new HashMap<String, String>()));
        assertFalse(router.isLinkValid(main, Map.of("section", "unknown")));
        Map<String, String> both = Map.of("section", "category", "app", "yes");
        // Once the app's router accepts, it receives the params itself and no activity starts, so
        // settling leaves main in front.
        assertTrue(router.isLinkValid(main, both));
        router.onLinkReceived(main, both);
        assertEquals(List.of(both), received);
        assertSame(main, host.settle());
        // Without an app key the app's router declines, and the manifest's section mapping opens
        // CategoryActivity.
        router.onLinkReceived(main, Map.of("section", "category", "category", "Category3"));
        assertEquals("Category3", text(host.settle(), R.id.category_name));
    }

    @Test
    public void job9DebugExtraShowsToasts() {
        // Without a debug extra, even an error shows no toast.
        AndroidLogger.create(host.app, "quiet", new Intent()).e("quiet error");
        assertNull(ShadowToast.getTextOfLatestToast());
        // With debug set to true in the intent, warnings and confirmations show as toasts.
        Logger debug = AndroidLogger.create(host.app, "debug", new Intent().putExtra("debug", true));
        debug.w("a warning");
        assertEquals("a warning", ShadowToast.getTextOfLatestToast());
        debug.showConfirm("confirmed");
        assertEquals("confirmed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job10LaunchShowsCategoriesAndProducts() {
        // With no activity name, the package's launch intent is used, which the manifest points at
        // MainActivity.
        Activity main = host.launch(null);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(List.of("Category 1", "Category 2", "Category 3"), List.of(text(main, R.id.category_1),
                text(main, R.id.category_2), text(main, R.id.category_3)));
        main.findViewById(R.id.category_2).performClick();
        Activity category = host.settle();
        assertEquals("Category 2", text(category, R.id.category_name));
        assertEquals("Product 1/Category 2", text(category, R.id.product_1));
        category.findViewById(R.id.product_3).performClick();
        ViewGroup content = host.settle().findViewById(android.R.id.content);
        // The product screen's content is a single TextView naming product and category.
        assertEquals("Product 3/Category 2", ((TextView) content.getChildAt(0)).getText().toString());
        // By the time it settles, the demo has also sent a custom event with this value.
        assertEquals(12345.678, host.event("my_event_type").get("event_value"));
    }

    @Test
    public void job11FirstStartShowsProgressUntilTheWaitEnds() {
        Activity main = host.launch(null);
        // On a first start the progress shows while the SDK waits for a referrer.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        // When the wait ends with no link, main stays in front and hides the progress.
        assertSame(main, host.waitOut());
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void job11ReferrerButtonOpensItsCategory() {
        Activity main = host.launch(null);
        // The demo's referrer button sends a referrer whose link opens Category1, and main
        // finishes.
        main.findViewById(R.id.referrer).performClick();
        assertEquals("Category1", text(host.settle(), R.id.category_name));
        assertTrue(main.isFinishing());
    }

    @Test
    public void job12WelcomeOpensTheLinkedCategoryAfterRecreation() {
        // The click is registered first so the referrer broadcast below resolves to Category2.
        String clickId = host.server().click("deeplinkdemo://demodeep.example/?section=category&category=Category2");
        host.launch("WelcomeActivity");
        ActivityController<? extends Activity> welcome = host.opened.get(0);
        welcome.get().findViewById(R.id.next).performClick();
        host.broadcast(Host.referrer("deeplink=dl_click_id=" + clickId));
        // recreate destroys and rebuilds the activity, so the step, progress and text asserted
        // next must survive a configuration change.
        welcome.recreate();
        Activity activity = welcome.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.second_step).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals("Click here to open the category", text(activity, R.id.second_step_text));
        activity.findViewById(R.id.second_step_text).performClick();
        assertEquals("Category2", text(host.settle(), R.id.category_name));
    }

    @Test
    public void job12WelcomeReferrerButtonWithUnknownClickOpensMain() {
        Activity welcome = host.launch("WelcomeActivity");
        welcome.findViewById(R.id.referrer).performClick();
        assertEquals("deeplink=dl_click_id=YOUR_CLICK_ID", shadowOf(host.app).peekNextStartedService().getStringExtra("referrer"));
        host.settle();
        assertEquals(View.GONE, welcome.findViewById(R.id.progress).getVisibility());
        assertEquals("Click here to open the app", text(welcome, R.id.second_step_text));
        welcome.findViewById(R.id.second_step_text).performClick();
        assertEquals(MainActivity.class, host.settle().getClass());
    }

    @Test
    public void job13LinkTesterLinksOpenThroughDeepLinkActivity() {
        ViewGroup content = host.launch("LinkTester").findViewById(android.R.id.content);
        // LinkTester shows its links as HTML in a WebView; each href is pulled from the last data
        // loaded into it.
        Matcher link = Pattern.compile("href='([^']*)'").matcher(shadowOf((WebView) content.getChildAt(0)).getLastLoadData().data);
        List<String> opened = new ArrayList<>();
        while (link.find()) {
            // Each link is opened as a fresh ACTION_VIEW through host.view, in page order.
            opened.add(host.view(link.group(1)).getClass().getSimpleName());
        }
        assertEquals(List.of("CategoryActivity", "CategoryActivity", "ProductActivity", "ProductActivity", "MainActivity"), opened);
        // The open-app-link event shows that at least one link carried no click ID.
        assertNotNull(host.event("open-app-link"));
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
