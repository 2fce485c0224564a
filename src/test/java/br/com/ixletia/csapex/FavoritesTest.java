/*
 * Robolectric tests of FavoritesActivity and of Servico's favourite-list helpers. Screen tests
 * call company with a count before building the activity. They then check the six button and
 * caption slots, opening a favourite by tap or by context menu, removal and redraw, and the path
 * from MainActivity to this screen. Saved favourites are kept in preferences under "favorito" as
 * an object whose "fav" array holds cliente, url and id entries, the same shape the Servico test
 * feeds to addFav and removeFav.
 */
package br.com.ixletia.csapex;

import static br.com.ixletia.csapex.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;

import br.com.ixletia.csapex.data.Servico;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * The two arrays run in parallel: index i is the button and the caption of the same slot, six
     * slots in all.
     */
    private static final int[] SLOTS = {R.id.btnFav1, R.id.btnFav2, R.id.btnFav3, R.id.btnFav4, R.id.btnFav5, R.id.btnFav6};
    private static final int[] CAPTIONS = {R.id.textFav1, R.id.textFav2, R.id.textFav3, R.id.textFav4, R.id.textFav5, R.id.textFav6};

    @Test
    public void threeFavouritesFillThreeSlotsAndATapOpensOne() {
        company(3);
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        for (int i = 0; i < 6; i++) {
            // With three favourites, slots 0 to 2 must be VISIBLE and 3 to 5 GONE, for the button
            // and its caption alike.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, favorites.findViewById(SLOTS[i]).getVisibility());
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, favorites.findViewById(CAPTIONS[i]).getVisibility());
        }
        assertEquals("Empresa 3", text(favorites, R.id.textFav3));
        ImageButton logo = favorites.findViewById(R.id.btnFav3);
        assertEquals(R.drawable.iconcs, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // Tapping the second slot saves that favourite's url and id and opens MainActivity loading
        // that url.
        click(favorites, R.id.btnFav2);
        String url = "https://erp2.example/ords/f?p=999:1";
        assertEquals(url, prefs().getString("url", null));
        assertEquals(2, prefs().getInt("id", 0));
        assertEquals(url, shadowOf(opened(favorites, MainActivity.class).mWebView).getLastLoadedUrl());
    }

    @Test
    public void removingRedrawsAndLeavesNothingOfTheLastOne() {
        company(2);
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();

        // Removing the first slot shifts the next favourite up, so "Empresa 2" moves into slot 1
        // and slot 2 hides.
        choose(favorites, R.id.btnFav1, 1); // Remover
        assertEquals("Empresa 2", text(favorites, R.id.textFav1));
        assertEquals(View.GONE, favorites.findViewById(R.id.btnFav2).getVisibility());

        choose(favorites, R.id.btnFav1, 1);
        assertEquals(View.GONE, favorites.findViewById(R.id.btnFav1).getVisibility());
        assertEquals(View.GONE, favorites.findViewById(R.id.textFav1).getVisibility());
        // Removing the last favourite leaves the key holding an empty "fav" array rather than
        // deleting it.
        assertEquals("{\"fav\":[]}", prefs().getString("favorito", null));

        // With the key deleted outright, a freshly built screen must still start and hide all six
        // slots.
        prefs().edit().remove("favorito").commit();
        FavoritesActivity none = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        for (int i = 0; i < 6; i++) assertEquals(View.GONE, none.findViewById(SLOTS[i]).getVisibility());
    }

    @Test
    public void abrirInTheSlotMenuOpensTheCompany() {
        company(2);
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        choose(favorites, R.id.btnFav2, 0); // Abrir
        assertEquals("Empresa 2", prefs().getString("cliente", null));
        opened(favorites, MainActivity.class);
    }

    @Test
    public void mainOffersTheFavouritesFirstWhichLeadHomeAndToSettings() {
        company(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building MainActivity with favourites saved is expected to open FavoritesActivity
        // straight away.
        FavoritesActivity favorites = opened(main, FavoritesActivity.class);

        click(favorites, R.id.btnHome);
        // Home from the favourites screen opens MainActivity on URL, and the config button opens
        // the settings.
        assertEquals(URL, shadowOf(opened(favorites, MainActivity.class).mWebView).getLastLoadedUrl());
        click(favorites, R.id.buttonMainActionBarConfig);
        opened(favorites, PreferencesActivity.class);
    }

    @Test
    public void servicoAddsAKnownClientOnceAndRemovesByIndexKeepingOrder() throws Exception {
        Servico beta = new Servico();
        beta.setCliente("Beta");
        beta.setUrl("https://b.example");
        beta.setId(2);
        // addFav returns the updated JSON. Feeding that result back in must return it unchanged,
        // so an entry already present is not added a second time.
        String once = beta.addFav("{\"fav\":[{\"cliente\":\"Alfa\",\"url\":\"https://a.example\",\"id\":1}]}");
        assertEquals(once, beta.addFav(once));

        String three = "{\"fav\":[{\"cliente\":\"A\",\"url\":\"a\",\"id\":1},{\"cliente\":\"B\",\"url\":\"b\",\"id\":2},"
                + "{\"cliente\":\"C\",\"url\":\"c\",\"id\":3}]}";
        // removeFav(json, 1) drops the entry at index 1 ("B") and keeps "A" before "C", preserving
        // order.
        JSONArray left = new JSONObject(new Servico().removeFav(three, 1)).getJSONArray("fav");
        assertEquals(2, left.length());
        assertEquals("A", left.getJSONObject(0).getString("cliente"));
        assertEquals("C", left.getJSONObject(1).getString("cliente"));
    }

    /** Long-press on a slot and choose item {@code item} of its menu (0 Abrir, 1 Remover). */
    private static void choose(FavoritesActivity favorites, int slot, int item) {
        favorites.openContextMenu(favorites.findViewById(slot));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, 0);
    }
}
