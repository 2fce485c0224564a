/*
 * Binds a list of Servico objects to a ListView, where each row shows the client name and a
 * default icon. The constructor keeps the given list itself, so the count and the items follow
 * that list.
 */
package br.com.ixletia.csapex.data;

import android.content.Context;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ixletia.csapex.R;

import java.util.List;

public class ServicoListViewAdapter extends BaseAdapter {
    private Context context;
    private List<Servico> lista;

    public ServicoListViewAdapter(Context context, List<Servico> lista) {
        this.context = context;
        this.lista = lista;
    }

    @Override
    public int getCount() {
        return lista.size();
    }

    @Override
    public Object getItem(int position) {
        return lista.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, not Servico ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        // A new row view is inflated on every call, and convertView is not reused.
        View listItem = mInflater.inflate(R.layout.list_view_servico, viewGroup, false);

        Servico s = (Servico) getItem(position);
        TextView Cliente = (TextView) listItem.findViewById(R.id.editListViewCliente);
        ImageView Logo = (ImageView) listItem.findViewById(R.id.imageListViewCliente);

        String[] range = s.getUrl().split("/");
        String base_url = "";
        for (int i = 0; i <= range.length - 2; i++) base_url += range[i] + "/";
        String logo_url = base_url + "r/csdesenv/999/files/static/v14/Logo.png";

        /* Permite operações de rede na thread principal */
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The row icon comes from a bundled drawable, whatever the URL.
        Logo.setBackgroundResource(R.drawable.ic_information); // ícone padrão
        Cliente.setText(s.getCliente());
        return listItem;
    }


}
