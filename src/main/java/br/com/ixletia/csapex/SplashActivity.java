/*
 * Shows the splash image with a zoom-out animation, then closes itself and opens MainActivity
 * after 2600 ms. The PREF_ANIM preference, true by default, decides the style: with animations on,
 * the zoom starts after 500 ms; with them off, it starts at once and lasts 1 ms. Both steps are
 * posted on one Handler, and onDestroy cancels whichever has not yet run.
 */
package br.com.ixletia.csapex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class SplashActivity extends AppCompatActivity {

    Animation animZoomOut;
    /**
     * Created during construction, so its callbacks run on the thread that builds the activity,
     * the main thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Prepara as preferencias
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final boolean useAnimations = sp.getBoolean("PREF_ANIM", true);
        int tempoDelayZoom = 0;

        // Inicia com um pequeno delay
        if ( useAnimations )
            tempoDelayZoom = 500;


        // Inicia a animacao de zoom
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ImageView i;
                        i = (ImageView) findViewById(R.id.imageSplashCS);
                        animZoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
                        // Turning animations off keeps the zoom's end state but makes it nearly
                        // instant.
                        if ( !useAnimations ) animZoomOut.setDuration(1L);
                        i.startAnimation(animZoomOut);
                    }
                }, tempoDelayZoom
        );

        // Inicia a MainActivity
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Finishing first keeps the splash out of the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                }, 2600L
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quem saiu durante a espera não recebe a MainActivity
        handler.removeCallbacksAndMessages(null);
    }
}
