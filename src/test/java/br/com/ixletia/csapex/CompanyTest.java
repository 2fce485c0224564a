/*
 * Robolectric tests of choosing a company: the settings screen, the SelecionaEnderecoActivity
 * search served by an HTTP directory that CompanyDirectory starts on port 8989 from a TSV file,
 * and what picking a result saves and opens. Before each test the server is started and the search
 * activity is built, with its input field and result list kept in fields. After each test the
 * server is stopped. Results arrive asynchronously, so tests poll for the list's adapter through
 * awaitList.
 */
package br.com.ixletia.csapex;

import static br.com.ixletia.csapex.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import csweb.CompanyDirectory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Settings, the company search against the directory stand-in, and picking a company. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    private HttpServer directory;
    private SelecionaEnderecoActivity search;
    private EditText field;
    private ListView list;

    @Before
    public void startDirectoryAndSearch() throws Exception {
        // The server starts before the activity is built, so requests made from the search already
        // have a listener.
        directory = CompanyDirectory.start(8989, "stubs/directory/companies.tsv");
        search = Robolectric.buildActivity(SelecionaEnderecoActivity.class).setup().get();
        field = search.findViewById(R.id.editMainBuscar);
        list = search.findViewById(R.id.listServico);
    }

    @After
    public void stopDirectory() {
        directory.stop(0);
    }

    @Test
    public void settingsOpenTheSearchAndSwitchAnimationsOff() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle(0);
        // Row 0 of the preference list is the company choice, and clicking it is expected to start
        // SelecionaEnderecoActivity.
        settings.getListView().performItemClick(null, 0, 0);
        opened(settings, SelecionaEnderecoActivity.class);

        assertTrue(prefs().getBoolean("PREF_ANIM", true));
        // Row 1 is the animation switch. Reading with a default of true both before and after
        // shows that the click itself wrote false.
        settings.getListView().performItemClick(null, 1, 0);
        assertFalse(prefs().getBoolean("PREF_ANIM", true));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(0);
        // With animations off, the splash image's animation is expected to last only 1 ms.
        assertEquals(1, splash.findViewById(R.id.imageSplashCS).getAnimation().getDuration());
    }

    @Test
    public void typingListsTheMatchingCompaniesAndTwoLettersClear() throws Exception {
        field.setText("ltda");
        ListAdapter found = awaitList();
        assertEquals(2, found.getCount());
        assertEquals("Alfa Laticínios Ltda", caption(found, 0));
        assertEquals("Beta Transportes Ltda", caption(found, 1));

        field.setText("ab");
        // The null adapter is checked without polling, so a two-letter entry has to clear the list
        // at once rather than through a request.
        assertNull(list.getAdapter());
    }

    @Test
    public void searchKeyHidesTheKeyboardAndSearches() throws Exception {
        field.setText("gama");
        awaitList();
        // Dropping the adapter first means the awaitList below waits for the search key's result,
        // not the earlier typing.
        list.setAdapter(null);
        InputMethodManager keyboard = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("Gama Têxtil S.A.", caption(awaitList(), 0));
    }

    @Test
    public void withTheDirectoryDownNoListAndNoCrash() throws Exception {
        directory.stop(0);
        field.setText("ltda");
        // Polls up to 200 times 25 ms (five seconds) for any log under the tag "Erro", then checks
        // its message and that no list was set.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("Erro").isEmpty(); i++) java.lang.Thread.sleep(25);
        idle(0);
        assertEquals("Lista não obtida.", ShadowLog.getLogsForTag("Erro").get(0).msg);
        assertNull(list.getAdapter());
    }

    @Test
    public void pickingACompanySavesItOpensItAndAddsItOnce() throws Exception {
        field.setText("beta");
        awaitList();
        list.performItemClick(null, 0, 0);

        assertEquals(2, prefs().getInt("id", 0));
        assertEquals("Beta Transportes Ltda", prefs().getString("cliente", null));
        String url = "https://erp.beta.example/ords/f?p=999:1";
        assertEquals(url, prefs().getString("url", null));
        MainActivity main = opened(search, MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("favorite_click", false));
        assertEquals(url, shadowOf(main.mWebView).getLastLoadedUrl());

        // Picking the same company a second time must leave exactly one entry in the saved "fav"
        // array.
        list.performItemClick(null, 0, 0);
        assertEquals(1, new JSONObject(prefs().getString("favorito", "")).getJSONArray("fav").length());
    }

    private ListAdapter awaitList() throws InterruptedException {
        // Each round sleeps 25 ms and calls idle(0), for at most 200 rounds (about five seconds).
        // It returns whatever adapter is set at that point, which may still be null.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            java.lang.Thread.sleep(25);
            idle(0);
        }
        return list.getAdapter();
    }

    private String caption(ListAdapter adapter, int row) {
        // Builds a fresh row view for the given position and reads the text of its
        // editListViewCliente view.
        return ((TextView) adapter.getView(row, null, list).findViewById(R.id.editListViewCliente)).getText().toString();
    }
}
