package br.com.ixletia.csapex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;

/** Steps the tests share: the saved company and following the screens that the app opens. */
final class Screens {

    static final String URL = "https://erp.alfa.example/ords/f?p=999:1";
    static final String HOME = URL + ":4711";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Saves URL as the chosen company and the favourites "Empresa 1".."Empresa n" (id i, url erp<i>). */
    static void company(int favourites) {
        StringBuilder fav = new StringBuilder("{\"fav\":[");
        for (int i = 1; i <= favourites; i++) {
            fav.append(i > 1 ? "," : "").append("{\"cliente\":\"Empresa ").append(i)
                    .append("\",\"url\":\"https://erp").append(i).append(".example/ords/f?p=999:1\",\"id\":\"")
                    .append(i).append("\"}");
        }
        prefs().edit().putString("url", URL).putString("favorito", fav.append("]}").toString()).commit();
    }

    /** The screen that {@code from} started last, which must be {@code screen}, brought up as Android would. */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The page in {@code main}'s WebView calls Android.JavascriptInterface(msg, characteristic). */
    static void page(MainActivity main, String msg, String characteristic) {
        ReflectionHelpers.callInstanceMethod(shadowOf(main.mWebView).getJavascriptInterface("Android"), "JavascriptInterface",
                ClassParameter.from(String.class, msg), ClassParameter.from(String.class, characteristic));
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
