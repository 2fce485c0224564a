/*
 * Checks app start-up. The launcher intent must resolve to SplashActivity, whose logo zoom is
 * followed by MainActivity. Since no company is saved, MainActivity sends the user on to
 * WelcomeActivity. Welcome's footer year, contact link and settings button are checked, and a back
 * press must not close it.
 */
package br.com.ixletia.csapex;

import static br.com.ixletia.csapex.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherZoomsTheLogoThenMainSendsANewUserToWelcome() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ShadowChoreographer.setPaused(true); // frames keep to the clock, so the 2.6 s can be timed
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // At 500 ms the logo animation is running with its 1500 ms duration.
        idle(500);
        assertEquals(1500, splash.findViewById(R.id.imageSplashCS).getAnimation().getDuration());
        // 500 + 2099 = 2599 ms, one millisecond short of the 2600 ms hand-off, so nothing has
        // started yet.
        idle(2099);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Reaching 2600 ms makes the splash finish.
        idle(1);
        assertTrue(splash.isFinishing());
        // With no company saved, MainActivity passes straight on to WelcomeActivity.
        opened(opened(splash, MainActivity.class), WelcomeActivity.class);
    }

    @Test
    public void welcomeShowsThisYearOpensContactAndSettingsAndIgnoresBack() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The year is read from the clock when the test runs, so the label must not be fixed.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Softhouse® - Inteligência e Produtividade",
                text(welcome, R.id.lbCS));

        click(welcome, R.id.rl_btnContato);
        Intent contact = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("https://www.softhouse.example/contato", contact.getDataString());

        click(welcome, R.id.rl_btnPreferences);
        opened(welcome, PreferencesActivity.class);

        // Back is ignored on the welcome screen, which stays open.
        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());
    }
}
