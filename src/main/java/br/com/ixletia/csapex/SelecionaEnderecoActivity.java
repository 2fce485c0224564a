/*
 * Searches services by the typed text and, when one is picked, records it and adds it to the
 * stored favorites list. Whenever the text grows beyond two characters, and again on the
 * keyboard's search action, a data-package Thread is built for this activity and run with
 * "services" and the query. Shorter text clears the result list's adapter. A tapped result is read
 * back from the adapter as a Servico. Its id, url and cliente become the current selection, the
 * list in "favorito" is replaced with what addFav returns, and MainActivity starts with the
 * favorite_click flag.
 */
package br.com.ixletia.csapex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ixletia.csapex.data.Servico;
import br.com.ixletia.csapex.data.Thread;

import org.json.JSONException;

public class SelecionaEnderecoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleciona_endereco);

        final EditText editMainBuscar = (EditText) findViewById(R.id.editMainBuscar);

        editMainBuscar.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                            // More than two characters are needed, so "ab" clears the list while
                            // "abc" searches.
                            if ( editMainBuscar.length() > 2 ) {
                                Thread x = new Thread(SelecionaEnderecoActivity.this);

                                // Fecha o teclado na tela
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editMainBuscar.getWindowToken(), 0);

                                // The text watcher below has already sent this same query while
                                // typing, so the search key repeats it.
                                x.execute("services", editMainBuscar.getText().toString());
                            }
                            else {
                                ListView list = (ListView) findViewById(R.id.listServico);
                                list.setAdapter(null);
                            }

                            return true;
                        }

                        return false;
                    }
                });

        editMainBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every edit, so each keystroke past two characters starts a new search.
                if ( s.length() > 2 ) {
                    Thread x = new Thread(SelecionaEnderecoActivity.this);
                    x.execute("services", s.toString());
                }
                else {
                    ListView list = (ListView) findViewById(R.id.listServico);
                    list.setAdapter(null);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        ListView line = (ListView) findViewById(R.id.listServico);
        line.setOnItemClickListener(selectService());
    }

    private AdapterView.OnItemClickListener selectService() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                // The result list's adapter supplies Servico objects, and the clicked row's
                // position picks one.
                Servico z = (Servico) a.getAdapter().getItem(i);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SelecionaEnderecoActivity.this);
                SharedPreferences.Editor ed = sp.edit();

                ed.putInt("id", z.getId() );
                ed.putString("url", z.getUrl() );
                ed.putString("cliente", z.getCliente() );

                // Both the missing-key default and an empty string count as no list yet.
                if (sp.getString("favorito", "err_no_fav").equals("err_no_fav") || sp.getString("favorito", "err_no_fav").equals(""))
                {
                    // Seeds an empty fav array and applies it so that the read just below sees it,
                    // since apply updates the in-memory value at once.
                    ed.putString("favorito", "{ \"fav\": [] }");
                    ed.apply();
                    try {
                        ed.putString("favorito",  z.addFav( sp.getString("favorito", "") ) );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        // addFav is called twice here: once for this log line and again for the
                        // value that is stored.
                        Log.d("jsonteste", z.addFav( sp.getString("favorito", "") ) );

                        ed.putString("favorito",  z.addFav( sp.getString("favorito", "") ) );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Writes the current selection and the new favorites list together.
                ed.apply();

                Intent intent = new Intent(SelecionaEnderecoActivity.this, MainActivity.class);
                intent.putExtra("favorite_click", true);

                startActivity(intent);
            }
        };
    }
}
