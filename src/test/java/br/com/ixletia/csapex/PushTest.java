/*
 * Checks push handling under Robolectric by handing intents to the services that the manifest
 * registers for the Firebase actions, as the push host would. deliver first asserts that routing,
 * then turns its alternating arguments into message data and starts the service. The posted
 * notifications are read back through the shadow NotificationManager. For chat messages and the
 * token, the tests follow on into MainActivity and check the javascript: URL it loads once a page
 * finishes.
 */
package br.com.ixletia.csapex;

import static br.com.ixletia.csapex.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import br.com.ixletia.csapex.firebase.MyFirebaseInstanceIdService;
import br.com.ixletia.csapex.firebase.MyFirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Push messages and the token, delivered to the app's services as the push host does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void dataMessageBecomesANotificationTitledCsErpWhenUntitled() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Arguments alternate key, value, so this sends title "Pedido" and body "Pedido 12
        // aprovado".
        deliver("title", "Pedido", "body", "Pedido 12 aprovado");
        Notification order = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Pedido", order.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pedido 12 aprovado", order.extras.getString(Notification.EXTRA_TEXT));

        // An empty title must fall back to the fixed "CS ERP" title.
        deliver("title", "", "body", "Sem título");
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Dropping the known first notification leaves the untitled one at index 0 whatever order
        // the shadow lists them in.
        all.remove(order);
        assertEquals("CS ERP", all.get(0).extras.getString(Notification.EXTRA_TITLE));

        deliver("body", "Sem campo de título");
        // A message with no title key still posts, and each of the three messages adds a
        // notification instead of replacing the last one.
        assertEquals(3, shadowOf(manager).size());
    }

    @Test
    public void chatMessageOpensTheChatPageAndLogsIn() {
        // a plain notification still in the tray must not lend its PendingIntent to the chat one, nor take the chat's
        deliver("title", "Estoque baixo", "body", "Filtro de óleo: 2 unidades");
        deliver("chat", "true", "naolidas", "3", "title", "Chat", "body", "Nova mensagem");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat notification is posted under tag "MyFirebaseMsgService" and id 1171.
        Notification chat = shadowOf(manager).getNotification("MyFirebaseMsgService", 1171);
        deliver("title", "Pedido", "body", "Pedido 90 faturado");
        // Plain notifications posted before and after the chat one must carry no "fbNotify" extra,
        // so they share no PendingIntent with it.
        for (Notification plain : shadowOf(manager).getAllNotifications())
            if (plain != chat) assertNull(shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("fbNotify"));
        // The unread count comes from the "naolidas" value 3.
        assertEquals(3, chat.number);
        assertNotNull(chat.getLargeIcon());

        // The saved intent is what a tap would launch, so building MainActivity with it stands in
        // for the user opening the notification.
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals("MSG_OPEN_CHAT", open.getStringExtra("fbNotify"));
        // Saves URL as the company, so MainActivity has a page to load instead of going to the
        // welcome screen.
        company(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        WebView web = main.mWebView;
        // Opening from chat loads the saved URL with "::NO:::P101_ACAO:CHAT" appended.
        assertEquals(URL + "::NO:::P101_ACAO:CHAT", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://erp.alfa.example/ords/f?p=999:101:4711");
        assertEquals("javascript:doLogin();", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshedTokenIsLoggedAndHandedToThePageWithTheAndroidId() {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app().getPackageName());
        assertEquals(MyFirebaseInstanceIdService.class.getName(),
                app().getPackageManager().queryIntentServices(refresh, 0).get(0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseInstanceIdService.class, refresh).create().startCommand(0, 1);
        // The stub token is random per process, so the test recovers it from the "Refreshed token:
        // " log line.
        String token = ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg.replace("Refreshed token: ", "");

        // A fixed ANDROID_ID makes the expected getValue call known in advance.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        company(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.mWebView;
        // Finishing the HOME page is what makes main hand the id and token to the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        assertEquals("javascript:getValue(\"a1b2c3d4\", \"" + token + "\");", shadowOf(web).getLastLoadedUrl());
    }

    /** The push host hands a data message to the service that the manifest registers for it. */
    private static void deliver(String... pairs) {
        // Setting the package limits queryIntentServices to this app's services, so get(0) is the
        // one the manifest binds to the action.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app().getPackageManager().queryIntentServices(message, 0).get(0).serviceInfo.name);
        // An odd number of arguments throws ArrayIndexOutOfBoundsException at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) message.putExtra(pairs[i], pairs[i + 1]);
        // create() followed by startCommand runs onStartCommand, which the Firebase stub turns
        // into onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }
}
