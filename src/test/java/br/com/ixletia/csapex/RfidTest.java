/*
 * Checks the RFID flow. A page call through the JavaScript bridge makes MainActivity start
 * RFIDHostActivity for a result. Tags are then typed into the reader's field with Enter, as a
 * wedge reader would. Concluding hands the result back through receiveResult, and main passes the
 * tag list to the page with getValue. Separately, a Tag with nothing read gives an empty string.
 */
package br.com.ixletia.csapex;

import static br.com.ixletia.csapex.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.EditText;

import br.com.ixletia.csapex.rfid.RFIDHostActivity;
import br.com.ixletia.csapex.rfid.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RfidTest {

    /**
     * The two tags differ only in their last character, so near-identical codes must still count
     * as separate tags.
     */
    private static final String FIRST = "E2000017221101441890ABCD";
    private static final String SECOND = "E2000017221101441890ABCE";

    @Test
    public void pageGetsTheTagsReadOnceEachAndCanStartTheReaderAgain() {
        company(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = startReader(main);
        // The "inventario" characteristic arrives upper-cased as layoutMode.
        assertEquals("INVENTARIO", start.getStringExtra("layoutMode"));

        RFIDHostActivity reader = Robolectric.buildActivity(RFIDHostActivity.class, start).setup().get();
        AudioManager audio = (AudioManager) reader.getSystemService(Context.AUDIO_SERVICE);
        // Half the maximum keeps the expected playback volume away from both 0 and 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        read(reader, FIRST);
        read(reader, SECOND);
        // Repeating FIRST still beeps, giving three playbacks, but the tag is listed only once.
        read(reader, FIRST);
        SoundPool beeps = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "soundManager"), "mSoundPool");
        assertEquals(3, shadowOf(beeps).getResourcePlaybacks(R.raw.beep).size());
        // The integer division above rounds down for an odd maximum, so the expected volume is
        // recomputed from the actual index instead of assuming 0.5.
        float half = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(half, shadowOf(beeps).getResourcePlaybacks(R.raw.beep).get(0).leftVolume, 0.001f);
        // Tags keep the order of their first read, one per line.
        assertEquals(FIRST + "\n" + SECOND, text(reader, R.id.textRfidTags));

        click(reader, R.id.buttonRfidConcluir);
        assertTrue(reader.isFinishing());
        // Delivers the reader's result code and intent to main as Android does when the reader
        // closes.
        shadowOf(main).receiveResult(start, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        // The tags reach the page as one comma-joined string.
        assertEquals("javascript:getValue(\"" + FIRST + "," + SECOND + "\");", shadowOf(main.mWebView).getLastLoadedUrl());

        Intent again = startReader(main);
        RFIDHostActivity left = Robolectric.buildActivity(RFIDHostActivity.class, again).setup().get();
        // Leaves without concluding, and the result is still passed back to main.
        left.onBackPressed();
        shadowOf(main).receiveResult(again, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
        // After a cancelled read the page must be able to open the reader again.
        assertNotNull(startReader(main));
    }

    @Test
    public void noTagReadGivesAnEmptyList() {
        assertEquals("", new Tag().getTagsAsString());
    }

    private static Intent startReader(MainActivity main) {
        page(main, "MSG_START_RFID_READER", "inventario");
        // Takes the intent that main started for a result, failing here if nothing was started.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RFIDHostActivity.class.getName(), start.getComponent().getClassName());
        return start;
    }

    /** The reader types the tag into the focused field and presses Enter. */
    private static void read(Activity reader, String tag) {
        EditText field = reader.findViewById(R.id.editRfidLeitura);
        field.setText(tag);
        // Both down and up are sent, as a real Enter press would send them.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}
