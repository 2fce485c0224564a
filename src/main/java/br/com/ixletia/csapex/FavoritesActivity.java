/*
 * Shows up to six favorites saved in the shared preference "favorito", a JSON object whose "fav"
 * array holds entries with id, url and cliente, one per image-button-and-label slot. initFav
 * parses the stored text into the shared json, jsonArray and totalFav fields, then createFav fills
 * the first totalFav slots and hides the rest. Tapping a slot, or picking "Abrir" from its
 * long-press menu, copies that entry's fields into top-level preferences and starts MainActivity
 * with the favorite_click flag. "Remover" stores the list that Servico.removeFav returns and
 * redraws through initFav. The entry a button stands for is the index parsed from the button's
 * tag.
 */
package br.com.ixletia.csapex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.ixletia.csapex.data.Servico;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends AppCompatActivity {

    /**
     * Slot n pairs btnFavn with textFavn; slot n shows entry n-1 of the fav array.
     */
    ImageButton btnFav1, btnFav2, btnFav3, btnFav4, btnFav5, btnFav6;
    TextView    textFav1, textFav2, textFav3, textFav4, textFav5, textFav6;

    SharedPreferences sp;
    /**
     * Last parsed list, written by initFav and read by createFav, so createFav depends on a prior
     * initFav.
     */
    JSONObject  json;
    JSONArray   jsonArray;

    /**
     * Number of entries in jsonArray after the last successful parse; createFav uses it both to
     * fill slots and to pick which ones to hide.
     */
    int totalFav = 0;

    /**
     * An entry's logo address is this base plus its id plus ".png", so an id of "17" loads the
     * base followed by "17.png".
     */
    String  url_image = "https://www.softhouse.example/cssuporte/csdesenv/r/files/static/v242Y/logoclientes/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        // Same default preferences that SelecionaEnderecoActivity writes "favorito" into, so both
        // screens see one list.
        sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        btnFav1 = (ImageButton)  findViewById(R.id.btnFav1);
        textFav1 = (TextView)     findViewById(R.id.textFav1);

        btnFav2 = (ImageButton)  findViewById(R.id.btnFav2);
        textFav2 = (TextView)     findViewById(R.id.textFav2);

        btnFav3 = (ImageButton)  findViewById(R.id.btnFav3);
        textFav3 = (TextView)     findViewById(R.id.textFav3);

        btnFav4 = (ImageButton)  findViewById(R.id.btnFav4);
        textFav4 = (TextView)     findViewById(R.id.textFav4);

        btnFav5 = (ImageButton)  findViewById(R.id.btnFav5);
        textFav5 = (TextView)     findViewById(R.id.textFav5);

        btnFav6 = (ImageButton)  findViewById(R.id.btnFav6);
        textFav6 = (TextView)     findViewById(R.id.textFav6);


        ImageButton btnHome = (ImageButton) findViewById(R.id.btnHome);

        btnHome.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FavoritesActivity.this, MainActivity.class);

                        intent.putExtra("favorite_click", true);

                        startActivity(intent);
                    }
                }
        );

        // Must come after the slot views are found above, because createFav writes text, images
        // and visibility into them.
        initFav();

        ImageButton buttonChangeUrl = (ImageButton) findViewById(R.id.buttonMainActionBarConfig);

        buttonChangeUrl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        intent = new Intent(FavoritesActivity.this, PreferencesActivity.class);
                        startActivity(intent);
                    }
                }
        );

        // Lets a long press on any slot open the menu built in onCreateContextMenu.
        registerForContextMenu(btnFav1);
        registerForContextMenu(btnFav2);
        registerForContextMenu(btnFav3);
        registerForContextMenu(btnFav4);
        registerForContextMenu(btnFav5);
        registerForContextMenu(btnFav6);

        btnFav1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventOpenLink(btnFav1);
                    }
                }
        );

        btnFav2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventOpenLink(btnFav2);
                    }
                }
        );

        btnFav3.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventOpenLink(btnFav3);
                    }
                }
        );

        btnFav4.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventOpenLink(btnFav4);
                    }
                }
        );

        btnFav5.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventOpenLink(btnFav5);
                    }
                }
        );

        btnFav6.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventOpenLink(btnFav6);
                    }
                }
        );

    }

    /**
     * A stored value that is missing (the "err_no_fav" default is not JSON) or an index past the
     * array end raises JSONException, which is printed, and no activity starts.
     */
    private void eventOpenLink( ImageButton button ) {

        try {
            String jsonString  = sp.getString("favorito", "err_no_fav");
            JSONObject favObject = new JSONObject(jsonString);
            JSONArray favArray = new JSONArray(favObject.getJSONArray("fav").toString());

            // The tag holds the slot's array index as text, for example "2" selects the third
            // entry.
            int f = Integer.parseInt(button.getTag().toString() );
            JSONObject obj  = favArray.getJSONObject(f);

            SharedPreferences.Editor editor = sp.edit();
            // The id is read as a string from the JSON but stored as an int.
            editor.putInt("id", Integer.parseInt(obj.getString("id")) );
            editor.putString("url", obj.getString("url") );
            editor.putString("cliente", obj.getString("cliente") );
            // apply updates the in-memory preferences at once, so MainActivity reads the new id,
            // url and cliente even before the disk write ends.
            editor.apply();

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("favorite_click", true);

            startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the stored list and redraws the slots. If the list is missing or has no "fav" array,
     * totalFav keeps its previous value, which is 0 on the first draw, so no slot shows.
     */
    private void initFav() {
        try {
            String jsonString = sp.getString("favorito", "err_no_fav");
            json = new JSONObject(jsonString);
            // The array is copied by re-parsing its text, so later edits to jsonArray do not touch
            // json.
            jsonArray = new JSONArray(json.getJSONArray("fav").toString());
            totalFav = jsonArray.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when parsing failed, so the fields from the previous successful load are drawn
        // again.
        createFav();
    }

    /**
     * Slot n shows entry n-1, then slots past totalFav are hidden; a total of 0 hides them all.
     * A total of 6 or more matches no case, so every slot stays visible. Hidden slots are never
     * shown again here.
     */
    private void createFav () {

        // A missing "cliente" or "id" stops filling at that entry, and later slots keep what they
        // showed before.
        try {
            if (totalFav >= 1) {
                JSONObject obj = jsonArray.getJSONObject(0);
                textFav1.setText(obj.getString("cliente"));
                String Path = url_image + obj.getString("id") + ".png";
                // Picasso shows the iconcs drawable until the logo has loaded and keeps it if the
                // load fails.
                Picasso.with(this).load(Path).placeholder(R.drawable.iconcs).into(btnFav1);
            }

            if (totalFav >= 2) {
                JSONObject obj = jsonArray.getJSONObject(1);
                textFav2.setText(obj.getString("cliente"));
                String Path = url_image + obj.getString("id") + ".png";
                Picasso.with(this).load(Path).placeholder(R.drawable.iconcs).into(btnFav2);
            }

            if (totalFav >= 3) {
                JSONObject obj = jsonArray.getJSONObject(2);
                textFav3.setText(obj.getString("cliente"));
                String Path = url_image + obj.getString("id") + ".png";
                Picasso.with(this).load(Path).placeholder(R.drawable.iconcs).into(btnFav3);
            }

            if (totalFav >= 4) {
                JSONObject obj = jsonArray.getJSONObject(3);
                textFav4.setText(obj.getString("cliente"));
                String Path = url_image + obj.getString("id") + ".png";
                Picasso.with(this).load(Path).placeholder(R.drawable.iconcs).into(btnFav4);
            }

            if (totalFav >= 5) {
                JSONObject obj = jsonArray.getJSONObject(4);
                textFav5.setText(obj.getString("cliente"));
                String Path = url_image + obj.getString("id") + ".png";
                Picasso.with(this).load(Path).placeholder(R.drawable.iconcs).into(btnFav5);
            }

            if (totalFav >= 6) {
                JSONObject obj = jsonArray.getJSONObject(5);
                textFav6.setText(obj.getString("cliente"));
                String Path = url_image + obj.getString("id") + ".png";
                Picasso.with(this).load(Path).placeholder(R.drawable.iconcs).into(btnFav6);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: with totalFav 3, slots 1 to 3 were filled above and case 3 hides slots 4 to 6.
        switch (totalFav) {
            // No break, so case 0 runs on into case 1's hides and slot 1 is hidden too.
            case 0:
                btnFav1.setVisibility(View.GONE);
                textFav1.setVisibility(View.GONE);
            case 1:
                btnFav2.setVisibility(View.GONE);
                textFav2.setVisibility(View.GONE);

                btnFav3.setVisibility(View.GONE);
                textFav3.setVisibility(View.GONE);

                btnFav4.setVisibility(View.GONE);
                textFav4.setVisibility(View.GONE);

                btnFav5.setVisibility(View.GONE);
                textFav5.setVisibility(View.GONE);

                btnFav6.setVisibility(View.GONE);
                textFav6.setVisibility(View.GONE);
                break;
            case 2:
                btnFav3.setVisibility(View.GONE);
                textFav3.setVisibility(View.GONE);

                btnFav4.setVisibility(View.GONE);
                textFav4.setVisibility(View.GONE);

                btnFav5.setVisibility(View.GONE);
                textFav5.setVisibility(View.GONE);

                btnFav6.setVisibility(View.GONE);
                textFav6.setVisibility(View.GONE);
                break;
            case 3:
                btnFav4.setVisibility(View.GONE);
                textFav4.setVisibility(View.GONE);

                btnFav5.setVisibility(View.GONE);
                textFav5.setVisibility(View.GONE);

                btnFav6.setVisibility(View.GONE);
                textFav6.setVisibility(View.GONE);
                break;
            case 4:
                btnFav5.setVisibility(View.GONE);
                textFav5.setVisibility(View.GONE);

                btnFav6.setVisibility(View.GONE);
                textFav6.setVisibility(View.GONE);
                break;
            case 5:
                btnFav6.setVisibility(View.GONE);
                textFav6.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Both items carry the pressed view's id, so onContextItemSelected can find that button
        // again with findViewById.
        menu.add(0, v.getId(), 0, "Abrir");
        menu.add(0, v.getId(), 0, "Remover");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Recovers the button the menu was opened on from the id given to both menu items.
        ImageButton b = (ImageButton) findViewById(item.getItemId());

        // Items are told apart by their title text, matching the two strings added in
        // onCreateContextMenu.
        if (item.getTitle() == "Abrir")
            eventOpenLink(b);

        else if (item.getTitle() == "Remover") {

            Servico obj = new Servico();

            try {
                String jsonString = sp.getString("favorito", "err_no_fav");
                // Servico.removeFav gets the stored JSON and the slot's index and returns the new
                // list text, which replaces the stored one.
                String newFav = obj.removeFav(jsonString, Integer.parseInt(b.getTag().toString() ));
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("favorito", newFav);
                editor.apply();
                // Redraws from the list just stored; apply has already updated the in-memory value
                // that initFav reads.
                initFav();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else
            return false;

        // Both handled choices report the selection as consumed.
        return true;
    }
}
