/*
 * Fetches services from a remote endpoint and shows them in the list on SelecionaEnderecoActivity.
 * doInBackground builds the Servico list on a worker thread and returns whether it succeeded.
 * onPostExecute then runs on the UI thread and wraps that list in a ServicoListViewAdapter. The
 * lista field is the only state passed between the two steps.
 */
package br.com.ixletia.csapex.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import br.com.ixletia.csapex.R;
import br.com.ixletia.csapex.SelecionaEnderecoActivity;
import br.com.ixletia.csapex.util.RequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Thread extends AsyncTask<String, Void, Boolean> {

    private Context contexto;
    private String acao;
    private List<Servico> lista;

    public Thread(Context contexto) {
        this.contexto = contexto;
    }

    @Override
    protected void onPostExecute(Boolean sucesso)
    {
        if (sucesso)
        {
            ServicoListViewAdapter adp = new ServicoListViewAdapter(contexto, lista);
            // The context given to the constructor must be a SelecionaEnderecoActivity, or this
            // cast throws.
            ListView listServico = (ListView) ( (SelecionaEnderecoActivity) contexto).findViewById(R.id.listServico);
            listServico.setAdapter(adp);
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // The first argument selects the action. The full argument array, action included, goes to
        // the request together with the keys "acao" and "qry".
        acao = strings[0];
        switch (acao)
            {
                case "services":
                    final String url_host = "https://api.example:8989/csweb/index.php";
                    final String keys[]   = new String[]{"acao", "qry"};
                    RequestHelper mRH = new RequestHelper();
                    JSONArray jsonArray = mRH.getJSONArray(url_host, keys, strings);
                    // Any failure here is logged and the method returns false, so nothing is
                    // shown; this includes a missing ID, CLIENTE or URL field or a null array.
                    try {
                        lista = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject job = (JSONObject) jsonArray.get(i);
                            Servico serv = new Servico();
                            serv.setId(job.getInt("ID"));
                            serv.setCliente(job.getString("CLIENTE"));
                            serv.setUrl(job.getString("URL"));
                            lista.add(serv);
                        }
                        return true;
                    }catch (Exception e) {
                        Log.e("Erro", "Lista não obtida.");
                    }
            }

            // Reached for any action other than "services" and after a caught error.
            return false;
    }
}
