package br.com.ixletia.csapex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button rl_btnPreferencias = (Button) findViewById(R.id.rl_btnPreferences);
        rl_btnPreferencias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), PreferencesActivity.class);
                startActivity(intent);
            }
        });

        Button rl_btnContato = (Button) findViewById(R.id.rl_btnContato);
        rl_btnContato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.softhouse.example/contato"));
                startActivity(intent);
            }
        });

        // Monta ano dinamicamente
        Calendar c = Calendar.getInstance();
        // The year comes from the device clock in its default time zone.
        int ano = c.get(Calendar.YEAR);

        String copyTemp = "© "+ano+" Softhouse® - Inteligência e Produtividade";

        TextView lbCS = (TextView) findViewById(R.id.lbCS);
        lbCS.setText(copyTemp);

    }

    /**
     * Empty and without a super call, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {

    }
}
