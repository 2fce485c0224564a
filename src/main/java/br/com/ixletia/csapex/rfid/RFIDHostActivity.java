/*
 * Gathers RFID reads typed into a text field and returns them to the calling activity. The Enter
 * listener and the Concluir button both go through the single Tag instance: each non-empty read is
 * handed to setTags, beeps and refreshes the on-screen list, and Concluir packs the tag string
 * into the "tags" extra before finishing.
 */
package br.com.ixletia.csapex.rfid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.ixletia.csapex.R;

/**
 * Leitura de etiquetas RFID. O leitor digita cada etiqueta lida no campo, seguida de Enter;
 * "Concluir" devolve as etiquetas separadas por vírgula com o código 1171.
 */
public class RFIDHostActivity extends AppCompatActivity {

    private static final int RESULT_RFID_READER = 1171;
    private static final int SOUND_BEEP = 1;
    /**
     * One Tag instance is shared by the editor listener and the Concluir button, so whatever
     * setTags keeps is exactly what gets returned.
     */
    private final Tag tag = new Tag();
    private final SoundManager soundManager = new SoundManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfid_host);

        // initSounds must run before addSound, which registers the beep under SOUND_BEEP, the key
        // that playSound uses later.
        soundManager.initSounds(this);
        soundManager.addSound(SOUND_BEEP, R.raw.beep);

        final TextView textTags = (TextView) findViewById(R.id.textRfidTags);
        final EditText editLeitura = (EditText) findViewById(R.id.editRfidLeitura);
        editLeitura.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Trimming drops whitespace around the read, so a blank entry is ignored: no beep,
                // no list change, and the field is not cleared.
                String lida = editLeitura.getText().toString().trim();
                if (!lida.isEmpty()) {
                    tag.setTags(lida);
                    soundManager.playSound(SOUND_BEEP);
                    // Commas in the joined string become line breaks, so each tag shows on its own
                    // line.
                    textTags.setText(tag.getTagsAsString().replace(",", "\n"));
                    editLeitura.setText("");
                }
                // Returning true consumes every editor action, blank ones included, so the key's
                // default action never runs.
                return true;
            }
        });

        Button btnConcluir = (Button) findViewById(R.id.buttonRfidConcluir);
        btnConcluir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("tags", tag.getTagsAsString());
                // The result code is RESULT_RFID_READER, not RESULT_OK, so the caller has to
                // compare against this value.
                setResult(RESULT_RFID_READER, intent);
                finish();
            }
        });
    }
}
