/*
 * Holds one service entry (id, client name, URL) and edits a JSON document whose "fav" array lists
 * favourite services. addFav appends this object's fields unless an entry with the same client
 * name already exists, and removeFav drops the entry at a given position. Both parse the input
 * string, work on a copy of the array, store it back under "fav" and return the whole document
 * re-serialised.
 */
package br.com.ixletia.csapex.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Servico {

    private int id;
    private String cliente;
    private String url;

    public Servico(){}

    public String getCliente() {
        return cliente;
    }
    public void setCliente(String cliente) {
        this.cliente = cliente;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getUrl() { return url;  }
    public void setUrl(String url) {
        this.url = url;
    }

    public String addFav(String json) throws JSONException {
        JSONObject servicos = new JSONObject(json);
        // Throws JSONException if the document has no "fav" array; the toString round trip gives a
        // separate array to modify.
        JSONArray jvetor = new JSONArray(servicos.getJSONArray("fav").toString());
        JSONObject favorito = new JSONObject();
        Boolean existe = false;

        for (int i = 0; i < jvetor.length(); i++) {
            JSONObject temp = jvetor.getJSONObject(i);
            String NomeCliente = temp.getString("cliente");
            // Matching is by client name only, so two services with the same client but different
            // URLs count as one favourite and the document comes back unchanged.
            if (NomeCliente.equals(this.getCliente())) {
                existe = true;
                break;
            }
        }

        if (!existe) {
            favorito.put("cliente", this.getCliente());
            favorito.put("url", this.getUrl());
            favorito.put("id", this.getId());
            jvetor.put(favorito);
        }
        servicos.put("fav", jvetor);
        return servicos.toString();
    }

    public String removeFav(String json, int index) throws JSONException {
        JSONObject servicos = new JSONObject(json);
        JSONArray jvetor = new JSONArray(servicos.getJSONArray("fav").toString());
        JSONArray jvetor_final = new JSONArray();

        for (int i = 0; i < jvetor.length(); i++) {
            // An index outside 0..length-1 removes nothing; with three entries and index 1,
            // entries 0 and 2 are kept in order. Each kept entry is rebuilt with only cliente, url
            // and id.
            if (i != index) {
                JSONObject temp = jvetor.getJSONObject(i);
                JSONObject favorito = new JSONObject();
                favorito.put("cliente", temp.getString("cliente"));
                favorito.put("url", temp.getString("url"));
                favorito.put("id", temp.getString("id"));
                jvetor_final.put(favorito);
            }
        }
        servicos.put("fav", jvetor_final);
        return servicos.toString();
    }

}
