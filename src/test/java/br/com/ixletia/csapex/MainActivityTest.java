/*
 * Robolectric tests that drive MainActivity's WebView from outside. Each test calls the captured
 * WebViewClient, WebChromeClient or download listener, or sends messages through page, then checks
 * the loaded URL, view visibility, started intents and system-service shadows. Setup keeps the
 * ActivityController so that tests can later pause, stop, restart or destroy the same activity.
 * The two nested classes give the host JVM a media-store provider and a print manager. The private
 * helpers read the last loaded URL and the FLAG_SECURE bit, and register fake apps for an intent
 * action.
 */
package br.com.ixletia.csapex;

import static br.com.ixletia.csapex.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** MainActivity as the app starts it with a saved company; each test plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView web;
    private WebViewClient client;

    @Before
    public void startWithASavedCompany() {
        company(1);
        // Fine location is granted before the activity is built; the location test relies on it
        // when updates begin after a page load.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        web = main.mWebView;
        // The client is captured once, and tests call its callbacks directly instead of loading
        // real pages.
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void barAndMenusReachHomeReloadSettingsAndFavourites() {
        web.loadUrl("about:blank");
        // When no page has finished loading yet, Home loads the saved URL. Once HOME has finished,
        // Home from a deeper page goes back to HOME.
        click(main, R.id.buttonMainActionBarHome);
        assertEquals(URL, loaded());
        client.onPageFinished(web, HOME);
        web.loadUrl("https://erp.alfa.example/ords/f?p=500:2:4711");
        click(main, R.id.buttonMainActionBarHome);
        assertEquals(HOME, loaded());
        click(main, R.id.buttonMainActionBarReload);
        // The reload button reloads the current page, so the count goes to 1, and the context-menu
        // reload below takes it to 2.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        click(main, R.id.buttonMainActionBarConfig);
        opened(main, PreferencesActivity.class);

        click(main, R.id.buttonMainActionBarFav);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The favourites popup holds four entries, one of which opens FavoritesActivity.
        assertEquals(4, popup.getMenu().size());
        popup.getMenu().performIdentifierAction(R.id.action_favorites, 0);
        opened(main, FavoritesActivity.class);

        shadowOf(main).clickMenuItem(R.id.action_config);
        opened(main, PreferencesActivity.class);

        main.openContextMenu(web);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0); // Recarregar
        assertEquals(2, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void reloadFromABlankPageChoosesByWhatIsSaved() {
        client.onPageFinished(web, "about:blank");
        // With no saved url, reload from a blank page opens settings and shows msg_err_url_unset.
        // With company(2) it opens the favourites instead, and with company(1) it loads URL.
        prefs().edit().remove("url").commit();
        click(main, R.id.buttonMainActionBarReload);
        opened(main, PreferencesActivity.class);
        assertEquals(main.getString(R.string.msg_err_url_unset), ShadowToast.getTextOfLatestToast());

        company(2);
        click(main, R.id.buttonMainActionBarReload);
        opened(main, FavoritesActivity.class);

        company(1);
        web.loadUrl("about:blank");
        click(main, R.id.buttonMainActionBarReload);
        assertEquals(URL, loaded());
    }

    @Test
    public void progressCancelErrorRetryAndOffline() {
        // While loading, the progress overlay shows and the custom bar hides. Cancel brings up the
        // error overlay.
        client.onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeMainPb).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.linearMainActionBar).getVisibility());
        click(main, R.id.buttonMainCancelar);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearOverlayError).getVisibility());

        // A load error swaps the page for about:blank. The next finished load shows the generic
        // error text together with the settings button.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
        assertEquals("about:blank", loaded());
        client.onPageFinished(web, HOME);
        assertEquals("Ocorreu um erro", text(main, R.id.textMainError));
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonMainSettings).getVisibility());
        // Retry reloads and vibrates the device for 250 ms.
        click(main, R.id.buttonMainReload);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(250, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        click(main, R.id.buttonMainSettings);
        opened(main, PreferencesActivity.class);

        // With no active network, the same finished load shows "Sem conexão" and hides the
        // settings button.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.onPageFinished(web, HOME);
        assertEquals("Sem conexão", text(main, R.id.textMainError));
        assertEquals(View.GONE, main.findViewById(R.id.buttonMainSettings).getVisibility());
    }

    @Test
    public void apexPagesPaintTheBarZoomAndShowTheActionBarForOtherHosts() {
        // The home icon follows the page: this URL gets home_b and HOME gets home_w.
        client.onPageFinished(web, "https://erp.alfa.example/ords/f?p=999:101:4711");
        ImageButton home = main.findViewById(R.id.buttonMainActionBarHome);
        assertEquals(R.drawable.home_b, shadowOf(home.getDrawable()).getCreatedFromResId());
        client.onPageFinished(web, HOME);
        assertEquals(R.drawable.home_w, shadowOf(home.getDrawable()).getCreatedFromResId());

        // A URL ending in P3_PLANILHA_DADOS turns on the wide viewport.
        client.onPageFinished(web, "https://erp.alfa.example/ords/f?p=500:3:4711:::P3_PLANILHA_DADOS");
        assertTrue(web.getSettings().getUseWideViewPort());

        // A host other than the company's shows the system action bar and hides the custom one,
        // and going back to HOME reverses both.
        client.onPageFinished(web, "https://www.other.example/page");
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.linearMainActionBar).getVisibility());
        client.onPageFinished(web, HOME);
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearMainActionBar).getVisibility());
    }

    @Test
    public void logonPageOpensOutsideWithTheDialogThenStraightOnceSkipped() {
        client.onPageFinished(web, HOME);
        // canGoBack is set so that the goBack done after leaving for the browser can be counted.
        shadowOf(web).setCanGoBack(true);
        client.onPageFinished(web, "https://erp.alfa.example/ords/f?p=120:4:4711");
        // On this page the activity asks the page for a logon id, and page(main, "77", null) plays
        // the page's answer.
        assertEquals("javascript:retornaIDLogon()", loaded());
        page(main, "77", null);
        // The dialog may appear only after 2500 ms: nothing at 2499, present one more millisecond
        // later.
        idle(2499);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://erp.alfa.example/ords/f?p=120:4:::NO::P4_ID_LOGON:77", outside.getDataString());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(HOME, loaded());

        // A blob: download goes out as ACTION_VIEW too, and the latest dialog is still the same
        // one, so no new dialog appeared.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://erp.alfa.example/9f1c", "ua", "", "application/pdf", 1);
        assertEquals("blob:https://erp.alfa.example/9f1c", shadowOf(main).getNextStartedActivity().getDataString());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void screenshotsAreBlockedUnlessThePageAllowsThem() {
        // nor may plain-http parts of a secure page run beside the Android interface
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        client.onPageFinished(web, HOME);
        // After a finished load and 1500 ms FLAG_SECURE is set. Once the page calls the Android
        // bridge's blockscreenshot(false), the same wait clears it.
        idle(1500);
        assertTrue(secure());
        client.onPageFinished(web, HOME);
        ReflectionHelpers.callInstanceMethod(shadowOf(web).getJavascriptInterface("Android"), "blockscreenshot",
                ClassParameter.from(boolean.class, false));
        idle(1500);
        assertFalse(secure());
    }

    @Test
    public void backGoesBackInThePageAndAnotherCompanyLoadsOnReturn() {
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Changing the saved url while the activity is stopped and then restarting it must load
        // the new url.
        controller.pause().stop();
        prefs().edit().putString("url", "https://erp.beta.example/ords/f?p=999:1").commit();
        controller.restart();
        assertEquals("https://erp.beta.example/ords/f?p=999:1", loaded());
    }

    @Test
    @Config(shadows = PrintShadow.class)
    public void printsThePageInA5AtMostOnceASecond() {
        // jobs is static and shared across tests, so it is cleared before counting.
        PrintShadow.jobs.clear();
        page(main, "MSG_PRINT_WV", null);
        // Two print requests in a row yield one job, printed in A5. After idle(1000), a third
        // request yields a second job.
        page(main, "MSG_PRINT_WV", null);
        idle(0);
        assertEquals(1, PrintShadow.jobs.size());
        assertEquals(PrintAttributes.MediaSize.ISO_A5, PrintShadow.jobs.get(0).getMediaSize());
        idle(1000);
        page(main, "MSG_PRINT_WV", null);
        idle(0);
        assertEquals(2, PrintShadow.jobs.size());
    }

    @Test
    public void locationComesFromGpsUpdatesStartedAfterALoad() {
        client.onPageFinished(web, HOME);
        // Two finished loads still register a single location listener, so updates are started
        // only once.
        client.onPageFinished(web, HOME);
        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.625);
        shadowOf(gps).simulateLocation(fix);
        idle(0);
        // MSG_GET_LOCATION answers with setLocation, passing latitude and longitude as strings
        // taken from the last fix. Destroying the activity removes the listener.
        page(main, "MSG_GET_LOCATION", null);
        idle(0);
        assertEquals("javascript:setLocation(\"-23.5\", \"-46.625\");", loaded());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void barcodeGoesToTheScannerAppAndItsResultToThePage() {
        // Registering an app for the SCAN action makes the scanner intent resolvable, so the
        // activity starts it for a result.
        installApp("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN");
        page(main, "MSG_START_BARCODE_READER", null);
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "7891234567895").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // The scan result reaches the page after 1500 ms: at 1499 the last load is still URL, and
        // one ms later it is getValue with the code.
        idle(1499);
        assertEquals(URL, loaded());
        idle(1);
        assertEquals("javascript:getValue(\"7891234567895\");", loaded());
    }

    @Test
    public void fileInputAsksPermissionThenOffersCameraAndFilesAndReturnsThePick() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> input = answers::add;
        // Without storage and camera permissions, the chooser returns false and requests
        // permissions, with CAMERA second in the request.
        assertFalse(chrome.onShowFileChooser(web, input, null));
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(main).clearNextStartedActivities();

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        installApp("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE);
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // Creating the provider under MediaStore.AUTHORITY lets the camera step obtain a content
        // Uri.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(media);
        assertTrue(chrome.onShowFileChooser(web, input, null));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser wraps GET_CONTENT as its main intent and offers image capture as its first
        // initial intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        Uri picked = Uri.parse("content://media/external/file/7");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked Uri comes back as a one-element array, and a cancelled pick delivers null to
        // the same callback.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(web, input, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void downloadsAreNamedQueuedAndOpenedWhenDone() throws Exception {
        // Pointing the public download directory at external storage lets the test create the
        // destination file.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        downloads.onDownloadStart("https://erp.alfa.example/ords/f?p=120:9:4711:PDF", "ua",
                "attachment; filename=\"Pedido.pdf\"", "application/pdf", 10);
        downloads.onDownloadStart("https://erp.alfa.example/ords/f?p=120:9:4711:CSV", "ua", "", "text/csv", 10);

        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(manager).getRequestCount());
        DownloadManager.Request pdf = shadowOf(manager).getRequest(0);
        String name = shadowOf(pdf).getTitle().toString();
        assertTrue(name, name.matches("Pedido_\\d+\\.pdf"));
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getTitle().toString().matches("CSERP_PDF_\\d+\\.csv"));

        shadowOf(pdf).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(new File(shadowOf(pdf).getDestination().getPath()).createNewFile());
        // Completion of download id 0, the first request, makes the activity open that file
        // through a content Uri under the app's provider authority, in the download folder, with
        // the same name.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle(0);
        assertEquals("content://br.com.ixletia.csapex.provider/download/" + name,
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private boolean secure() {
        // Masks the window flags, so true means FLAG_SECURE is set.
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }


    /** Another app on the device that answers {@code action}. */
    private void installApp(String pkg, String action) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity only matches filters that carry CATEGORY_DEFAULT, so the fake app
        // needs it to be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The device's media store, which the host lacks: a scanned file gets a content Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Every call returns the same fixed image Uri under EXTRA_STREAM, whatever the method;
            // the other members return null, 0 or true and do nothing else.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's print service, which the host lacks: keeps each job's attributes; the job ends completed. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        static final List<PrintAttributes> jobs = new ArrayList<>();
        /**
         * The shadowed PrintManager itself, handed to the PrintJob so that the returned job has a
         * manager.
         */
        @RealObject PrintManager manager;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(attributes);
            // Reflection reaches the PrintJobInfo and PrintJob constructors and setState, so that
            // a completed job can be returned.
            PrintJobInfo info = ReflectionHelpers.callConstructor(PrintJobInfo.class);
            ReflectionHelpers.callInstanceMethod(info, "setState", ClassParameter.from(int.class, PrintJobInfo.STATE_COMPLETED));
            return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info),
                    ClassParameter.from(PrintManager.class, manager));
        }
    }
}
