/*
 * Hosts a WebView that loads a server address kept in the default SharedPreferences and connects
 * the page to device features: GPS, barcode scanning, an RFID reader screen, camera or file
 * upload, printing and downloads. The inner WebViewClient handles each finished page. It parses
 * the application and page numbers that follow "p=" in the URL, then adjusts the navigation bar,
 * the overlays and the screenshot flag, and pushes values into page scripts. Page scripts call
 * back through the "Android" JavaScript interface, which stores the last message in
 * mJsReceivedValue and starts native actions. Their results come back through onActivityResult as
 * javascript:getValue(...) calls. Nothing loads until the "url" preference is set; until then
 * WelcomeActivity is opened.
 */
package br.com.ixletia.csapex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixletia.csapex.firebase.MyFirebaseInstanceIdService;
import br.com.ixletia.csapex.rfid.RFIDHostActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field below is shared between the activity callbacks, the WebView clients and the
 * JavaScript bridge. Most of them are flags that one callback sets and a later one reads.
 */
@SuppressLint({"SetJavaScriptEnabled", "HardwareIds"})
@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    // The type is written fully qualified because the inner WebViewClient subclass is named
    // WebView. An unqualified WebView inside this class refers to that subclass.
    public android.webkit.WebView mWebView;
    private static final String TAG = MainActivity.class.getSimpleName();
    // Passed as EXTRA_ALLOW_MULTIPLE to the content picker. onActivityResult builds at most one
    // Uri from the returned data string either way.
    private static final boolean UPLOAD_MULTIPLE_FILES = false;
    // Request code for the file or camera chooser. onActivityResult also uses it to keep chooser
    // results away from the barcode parser.
    private static final int REQUEST_CAMERA_OR_FILE = 1;
    // paintNavigator selects black icons only when page 999:101 finishes; every other handled page
    // gets white icons.
    private static final int MENU_COLOR_BLACK = 0;
    private static final int MENU_COLOR_WHITE = 1;
    // Request code for RFIDHostActivity. onActivityResult also compares it against the result code
    // when deciding whether tags were returned.
    private static final int REQUEST_RFID_READER = 1171;
    // Negative sentinels for URLs that cannot be parsed. They can never equal the 999, 120, 101, 4
    // or 1 checked in onPageFinished.
    private static final int UNKNOWN_APEX_APPLICATION = -999;
    private static final int UNKNOWN_APEX_PAGE = -998;
    private String mUrl;
    // "MSG_NO_ACTION" means no message is pending. Every non-empty bridge message overwrites this
    // field. The page 120:4 branch reads it 2.5 s later as a logon id and then resets it.
    private String mJsReceivedValue = "MSG_NO_ACTION";
    // Null until page 999:1 finishes. While it is null, goHome falls back to mUrl.
    private String mUrlHome = null;
    // Set on every finished page. reload treats "about:blank" (loaded after an error) as a sign to
    // rebuild the start URL from preferences.
    private String mUrlCurrent = "";
    // Holds the "fbNotify" launch extra. "MSG_OPEN_CHAT" survives until page 999:101 finishes,
    // where it triggers doLogin once and is cleared.
    private String mFireBaseResult = null;
    // Pending upload callback on Lollipop and above. onShowFileChooser answers any earlier one
    // with null before replacing it. onActivityResult answers it once and clears it.
    private ValueCallback<Uri[]> mUMA;
    private ValueCallback<Uri> mUM;
    // "file:" plus the absolute path of the photo file handed to the camera. It becomes the upload
    // result when the camera returns no data.
    private String mFilePath;
    // Zoom in percent captured on ordinary pages. Its initial 0 makes setInitialScale use the
    // WebView default.
    private int wvDefaultScale = 0;
    // Print debounce flag. imprimir sets it and resetDelayRunnable clears it.
    private boolean delayAcaoExecutada = false;
    private boolean mUsingAnimations = true;
    // True while the RFID screen is open, so repeated MSG_START_RFID_READER messages do not stack
    // more screens.
    private boolean mDelayRFID = false;
    // False only while the "switch application" dialog is showing. openInBrowser ignores calls in
    // that state.
    private boolean mBrowserOpened = true;
    private boolean urlIndex = false;
    // Set by onReceivedError and cleared by onPageStarted. onPageFinished reads it to choose
    // status 1.
    private boolean wvReceivedError = false;
    // Reset to true on each finished page. The page may set it to false through blockscreenshot
    // within 1500 ms; otherwise FLAG_SECURE stays on.
    private boolean bScreenshot = true;
    private CheckBox prefNewIntent;
    // Text form of the last GPS fix. Both fields are null before the first fix, and Java
    // concatenation then sends the string "null" to setLocation.
    private String sLatitude;
    private String sLongitude;
    private LocationListener mLocationListener;
    // Created with the activity, so it posts to the main thread. imprimir and resetDelayRunnable
    // use it.
    Handler handler = new Handler();

    // Clears the print flag and reposts itself. Once started it keeps clearing the flag every
    // second, and each imprimir call posts it again.
    final Runnable resetDelayRunnable = new Runnable() {
        @Override
        public void run() {
            delayAcaoExecutada = false;
            handler.postDelayed(this, 1000);
        }
    };

    // Only request code 1, the location request from ativaLocation, is handled. Storage and camera
    // requests use code 2 and are not acted on here, so the user has to open the file input again
    // after granting.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Index 0 is ACCESS_FINE_LOCATION, the only permission requested with code 1.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    configurarServico();
                }
            }
        }
    }

    //Location Permission - GPS
// ---------------------------------------------------------------------------------------------------------------
    public void configurarServico() {
        // ativaLocation runs on every finished page, so any earlier listener is removed before a
        // new one is registered. This keeps a single registration. Times and distances of 0
        // request every GPS fix. A missing permission raises SecurityException, which is shown as
        // a toast.
        try {
            LocationManager gps = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mLocationListener != null) gps.removeUpdates(mLocationListener);
            gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    getLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            });
        } catch (SecurityException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Stores the coordinates as Double.toString text, for example -23.5 becomes "-23.5". The
    // bridge sends this text to the page on MSG_GET_LOCATION.
    public void getLocation(Location location) {
        Double latitude = location.getLatitude();
        Double longitude = location.getLongitude();

        sLatitude = latitude.toString();
        sLongitude = longitude.toString();
    }

    // Asks for fine location only when neither fine nor coarse access is granted. With either one
    // granted it registers the GPS listener directly.
    private void ativaLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            configurarServico();
        }
    }
    // ---------------------------------------------------------------------------------------------------------------

    //*********************************************************************************************
    //IMPLEMENTAÇÃO DO CALLBACK RECUPERADO DA TELA DE LEITURA DE RFIDS (ACTIVITY HOST)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A leitura de RFID terminou (com ou sem etiquetas): o leitor pode ser chamado de novo
        if (requestCode == REQUEST_RFID_READER) mDelayRFID = false;

        try {
            // The RFID branch runs when the returning screen sets the result code to 1171. The
            // tags then arrive as the "tags" string extra.
            if (resultCode == REQUEST_RFID_READER) {
                //RECUPERA O STRING ENVIADO PELA ACTIVITY DE LEITURA DE RFID E ATUALIZA O VALOR NO PORTLET
                String tags = intent.getExtras().getString("tags");
                // JSONObject.quote wraps the text in double quotes and escapes it, so a"b becomes
                // "a\"b". getValue therefore receives it as one JavaScript string argument.
                mWebView.loadUrl("javascript:getValue(" + JSONObject.quote(tags) + ");");

            } else if (requestCode != REQUEST_CAMERA_OR_FILE) {
                // Every request code other than the chooser's goes to the ZXing parser. The parser
                // returns null when the code is not its own.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    Log.d("BarcodeScanner", result.getContents());

                    if (result.getContents() != null) {
                        // The value is pushed after 1500 ms, on a fresh main-thread Handler,
                        // instead of immediately.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // O conteúdo lido é escapado como literal JavaScript
                                mWebView.loadUrl("javascript:getValue(" + JSONObject.quote(result.getContents()) + ");");

                            }
                        }, 1500);
                    }
                }
            }

            // A null result array tells the WebView that the selection was cancelled.
            Uri[] results = null;

            //-- Callback de arquivos insere/retorna resultados no WebView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (resultCode == RESULT_OK) {
                    if (requestCode == REQUEST_CAMERA_OR_FILE) {
                        if (mUMA == null) {
                            return;
                        }

                        // A camera capture that used EXTRA_OUTPUT usually returns no data Uri, so
                        // the path prepared in onShowFileChooser is used instead.
                        if (intent == null || intent.getData() == null) {
                            //Se foi tirada uma foto, não há dados adicionais
                            if (mFilePath != null) {
                                results = new Uri[]{Uri.parse(mFilePath)};
                            }
                        } else {
                            //Caso seja uma mídia, recupera dados
                            String dataString = intent.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                }
                // The callback is answered once and dropped, so the next file input can register a
                // new one.
                mUMA.onReceiveValue(results);
                mUMA = null;

            } else {
                if (requestCode == REQUEST_CAMERA_OR_FILE) {
                    if (mUM == null) {
                        return;
                    }
                    // Both a cancelled pick and a missing intent become null, which the older
                    // callback treats as no file.
                    Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                    mUM.onReceiveValue(result);
                    mUM = null;
                }
            }
        } catch (Exception ex) {
            // Any exception in the steps above ends here and is only logged.
            Log.d("Error BarcodeScanner: ", ex.getMessage());
        }
//*********************************************************************************************
    }

    // Shared by the action bar, the WebView context menu and the popup menu on the favorites
    // button. It returns true even for items it does not handle.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ação ao clicar no menu da action bar

        switch (item.getItemId()) {
            // Ação para clique em Configurações
            case R.id.action_config:
                callPreferences();
                break;
            // Ação para clique em Home
            case R.id.action_home:
                goHome();
                break;
            case R.id.action_reload:
                reload();
                break;
            case R.id.action_favorites:
                startActivity(new Intent(this, FavoritesActivity.class));
                break;
        }

        return true;
    }

    // The same menu resource is also inflated for the context menu and the popup menu, so all
    // three show identical items.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.actionbarmainn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Attached to the WebView through registerForContextMenu, so a long press opens this menu.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.actionbarmainn, menu);
    }

    // Delegates to the options handler, so a context-menu item behaves the same as the matching
    // action-bar item.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    // Wires the buttons and the WebView clients and settings before anything loads. Only then does
    // it decide the first page. The download receiver registered at the end is unregistered in
    // onDestroy.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Despite the variable name, this button opens a popup menu with the full action-bar menu,
        // not the favorites screen directly.
        ImageButton ibFav = (ImageButton) findViewById(R.id.buttonMainActionBarFav);
        ibFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu pm = new PopupMenu(MainActivity.this, v);
                pm.getMenuInflater().inflate(R.menu.actionbarmainn, pm.getMenu());
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onOptionsItemSelected(item);
                        return true;
                    }
                });
                pm.show();
            }
        });

        // Recupera a webview
        mWebView = (android.webkit.WebView) findViewById(R.id.webview);
        // Long presses on the page open the action-bar menu as a context menu.
        registerForContextMenu(mWebView);

        // Recupera as preferências salvas
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Action bar
        getSupportActionBar().hide();

        // Botão tela de incialização
        Button btnCancel = (Button) findViewById(R.id.buttonMainCancelar);
        // Stops loading and shows the error overlay directly. It also sets the error flag so a
        // later onPageFinished for the same load reports status 1 while online.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.stopLoading();
                wvReceivedError = true;
                LinearLayout linearError = (LinearLayout) findViewById(R.id.linearOverlayError);
                linearError.setVisibility(View.VISIBLE);

            }
        });


        // Action bar botão de configurações
        ImageButton ibConfig = (ImageButton) findViewById(R.id.buttonMainActionBarConfig);
        ibConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPreferences();
            }
        });

        // Botão para chamar preferências quando não definida uma URL
        Button ibManualConfig = (Button) findViewById(R.id.buttonMainSettings);
        ibManualConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPreferences();
            }
        });

        // Botão de tentar novamente
        Button btnRedefine = (Button) findViewById(R.id.buttonMainReload);
        // Retry vibrates for 250 ms after starting reload so the tap is felt even when the overlay
        // does not change.
        btnRedefine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
                Vibrator v1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v1.vibrate(250);

            }
        });

        // Action Bar
        // Botão recarregar
        ImageButton ibReload = (ImageButton) findViewById(R.id.buttonMainActionBarReload);
        ibReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        // Action Bar
        // Botão ir para a home
        ImageButton ibHome = (ImageButton) findViewById(R.id.buttonMainActionBarHome);
        ibHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        // The chrome client only handles file inputs. All other page events keep the
        // WebChromeClient defaults.
        mWebView.setWebChromeClient(new WebChromeClient() {

            //-- Captura solicitações de envio de arquivos (inputs tipo file)
            @SuppressWarnings("all")
            public boolean onShowFileChooser(
                    android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                //Requisita permissão em tempo de execução para alguns recursos do Android
                if (file_permission()) {
                    // Reached only after file_permission returns true, so on Marshmallow and above
                    // storage and camera are already granted here.
                    boolean allowMultiple = UPLOAD_MULTIPLE_FILES; //Permite ou não arquivos múltiplos

                    String[] permission_list = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA};

                    // Re-checks each permission and asks, with request code 2, only for those
                    // still missing. Both missing gives one combined request.
                    if ((ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(MainActivity.this,
                                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(MainActivity.this, permission_list, 2);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                Manifest.permission.CAMERA}, 2);
                    }

                    // A file input that was still waiting is answered with null so it does not
                    // stay open once the new callback replaces it.
                    if (mUMA != null) {
                        mUMA.onReceiveValue(null);
                    }

                    mUMA = filePathCallback;

                    //Se puder capturar conteúdo da câmera, cria intent de captura
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity returns null when no installed app can take pictures.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            Log.e(TAG, "Image file creation failed", ex);
                        }
                        // If the image file cannot be created, the camera option is dropped from
                        // the chooser. mFilePath then keeps its previous value.
                        if (photoFile != null) {
                            // The "file:" prefix makes Uri.parse in onActivityResult return a
                            // file-scheme Uri for the page.
                            mFilePath = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        } else {
                            takePictureIntent = null;
                        }
                    }

                    //Se puder recuperar mídia existente, cria intent de conteúdo
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");
                    contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }
                    //Cria o 'chooser' (ou "seletor") que vai ser chamado
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    // The chooser shows the content picker as its main target and adds the camera
                    // intent as an extra entry when it exists.
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Selecionar serviço");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    // The chosen app answers in onActivityResult under REQUEST_CAMERA_OR_FILE. The
                    // stored mUMA callback is completed there.
                    startActivityForResult(chooserIntent, REQUEST_CAMERA_OR_FILE);

                    // Returning true tells the WebView that this code will call filePathCallback.
                    // Returning false leaves the WebView to cancel the input itself.
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Interface Javascript
        mWebView.addJavascriptInterface(new WebViewInterface(this), "Android");

        // Classe para eventos da web view
        mWebView.setWebViewClient(new WebView());

        //Download de arquivos
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Blob URLs are handed to an external browser because DownloadManager only accepts
                // http and https URIs.
                if (url.contains("blob:https:")) {
                    openInBrowser(url);
                } else {
                    // Every download is named .pdf unless the URL contains ":CSV", whatever the
                    // MIME type.
                    String extension = ".pdf";
                    if (url.contains(":CSV")) {
                        extension = ".csv";
                    }

                    try {
                        String pdfTitle = "";
                        // Takes the first double-quoted text of Content-Disposition. For example,
                        // attachment; filename="report.pdf" gives report.pdf.
                        Pattern pattern = Pattern.compile("\"(.*?)\"");
                        Matcher matcher = pattern.matcher(contentDisposition);
                        if (matcher.find()) {
                            pdfTitle = matcher.group(1);
                            // Cuts the last four characters, meaning a dot and a three-letter
                            // extension, and appends "_" plus a timestamp. The timestamp joins
                            // day, month, year, hour, minute and second unpadded; day 5 and month
                            // 3 give "53" at its start. A name shorter than four characters throws
                            // and is reported by the catch below.
                            pdfTitle = pdfTitle.substring(0, pdfTitle.length() - 4) + "_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + (Calendar.getInstance().get(Calendar.MONTH) + 1) + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + Calendar.getInstance().get(Calendar.MINUTE) + Calendar.getInstance().get(Calendar.SECOND) + extension;
                        } else {
                            // Without a quoted filename the name is "CSERP_PDF_" plus the same
                            // timestamp, and ".csv" is still applied when chosen above.
                            pdfTitle = "CSERP_PDF_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + (Calendar.getInstance().get(Calendar.MONTH) + 1) + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + Calendar.getInstance().get(Calendar.MINUTE) + Calendar.getInstance().get(Calendar.SECOND) + extension;
                        }
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);
                        // The WebView's cookies and user agent are copied so the DownloadManager
                        // request carries the same session as the page.
                        String cookies = CookieManager.getInstance().getCookie(url);
                        request.addRequestHeader("cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription("Downloading file...");
                        request.setTitle(pdfTitle);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Saves into the public Downloads folder under the generated name. On
                        // older Android versions that needs WRITE_EXTERNAL_STORAGE, and its
                        // absence shows up in the exception message checked below.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pdfTitle);
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        // Completion is handled by the onComplete receiver, which opens the file.
                        dm.enqueue(request);
                    } catch (Exception ex) {
                        // A permission failure is recognised only by the permission name appearing
                        // in the exception message.
                        if (ex.getMessage().contains("WRITE_EXTERNAL_STORAGE")) {
                            Toast.makeText(getApplicationContext(), "O aplicativo não tem permisão para realizar o download do arquivo.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Erro ao fazer o download do arquivo: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                            Log.e("ERROPDF", ex.getMessage());
                        }
                    }
                }
            }
        });

        // Web view - Configurações
        WebSettings ws = mWebView.getSettings();
        // JavaScript must stay on: the bridge and every javascript: URL loaded by this class
        // depend on it.
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(true);
        ws.setAllowFileAccess(true);
        ws.setDomStorageEnabled(true);
        // Fixes text zoom at 100 percent, so the system font size does not rescale pages.
        ws.setTextZoom(100);
        ws.setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and above an HTTPS page cannot load HTTP sub-resources. Below KitKat
            // rendering uses a software layer.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            mWebView.setLayerType(android.webkit.WebView.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(android.webkit.WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(android.webkit.WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // Chooses between fading and instantly toggling the progress overlay. onRestart re-reads
        // it.
        mUsingAnimations = sp.getBoolean("PREF_ANIM", true);

        // Recupera a URL favorita e JSON de favoritos
        mUrl = sp.getString("url", "err_url_unset");
        // Expected to be a JSON object with a "fav" array. The default "err_no_fav" is not valid
        // JSON, so when it is unset the JSONException below is caught and no page is loaded.
        String jsonFav = sp.getString("favorito", "err_no_fav");

        // Recupera o bundler
        Bundle bundler = getIntent().getExtras();

        // Booleano para segurar a chamada para Favoritos
        Boolean favoriteClicked = false;

        // The "favorite_click" extra suppresses the favorites screen so a chosen favorite loads
        // directly.
        if (bundler != null) {
            // Recupera o valor de FavoriteClick
            favoriteClicked = bundler.getBoolean("favorite_click");
        }

        // Primeira chamada e URL não definida
        if (mUrl.equals("err_url_unset")) {
            // With no stored URL the welcome screen opens. This activity still finishes onCreate
            // and registers the download receiver.
            startActivity(new Intent(this, WelcomeActivity.class));
        } else {
            // Apenas na primeira criação
            if (savedInstanceState == null) {
                // Runs only on first creation; after a recreation the WebView is not reloaded
                // here.
                JSONObject json;

                try {
                    // Constrói o objeto JSON com o valor salvo em preferências
                    json = new JSONObject(jsonFav);
                    Intent intent = getIntent();

                    // Without an "fbNotify" extra the result is the msg_no_action string, which
                    // falls to the default case below.
                    mFireBaseResult = (intent.getStringExtra("fbNotify") == null) ? getString(R.string.msg_no_action) : intent.getStringExtra("fbNotify");


                    // Firebase
                    switch (mFireBaseResult) {
                        case "MSG_OPEN_CHAT":
                            // The chat case appends its parameters directly to the stored URL.
                            // When page 999:101 finishes, onPageFinished then calls doLogin.
                            mWebView.loadUrl(mUrl + "::NO:::P101_ACAO:CHAT");
                            break;
                        default:
                            // Verifica o total de itens na lista e inicializa a home ou a opção de escolher a favorita
                            int tamanhojson = json.getJSONArray("fav").length();
                            // More than one favorite opens the chooser unless a favorite was just
                            // clicked. Zero or one loads mUrl. A missing "fav" key throws
                            // JSONException.
                            if (tamanhojson > 1 && !favoriteClicked) {
                                startActivity(new Intent(this, FavoritesActivity.class));
                            } else {
                                mWebView.loadUrl(mUrl);
                            }
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //Faz o registro do BroadcastReceiver para downloads
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    // Classe para tratar eventos da webview, novas páginas e erros
    private class WebView extends WebViewClient {
        /**
         * Runs after every page load, including about:blank after an error. It records the URL,
         * schedules the screenshot decision, starts location updates, parses app and page ids,
         * hides the progress overlay, then picks a status and per-page action before updating the
         * overlay.
         */
        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            mUrlCurrent = url;
            int status = 0; // Conectado 0, erro de página 1, sem conexão 2

            // The pattern is a regular expression in which "f" is optional, so it splits at "p=".
            // For example, "…/f?p=999:1:123" gives ["…/f?", "999:1:123"].
            String[] splitURL = url.split("f?p=");

            // Blocking is the default. The page must answer blockScreenshot() through
            // Android.blockscreenshot(false) within 1500 ms to allow screenshots.
            bScreenshot = true;

            try {
                mWebView.loadUrl("javascript:blockScreenshot();");
                // The flag is applied after 1500 ms so the page's answer has time to arrive from
                // the bridge thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bScreenshot) {
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                    WindowManager.LayoutParams.FLAG_SECURE);
                        } else {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                    }
                }, 1500);
            } catch (Exception ex) {
                // If the script call fails, the window is kept secure straight away.
                bScreenshot = true;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }

            //Location Permission - GPS
            // ---------------------------------------------------------------------------------------------------------------
            ativaLocation();
            // ---------------------------------------------------------------------------------------------------------------

            String[] params;
            // A URL without "p=" gets a single-element list, which fails the length check below
            // and keeps both sentinels.
            if (splitURL.length > 1) {
                params = splitURL[1].split(":");
            } else {
                params = new String[]{"1"};
            }

            int appId = UNKNOWN_APEX_APPLICATION;
            int pageId = UNKNOWN_APEX_PAGE;

            // At least three colon-separated parts are required. "999:1:123" yields app 999 and
            // page 1; "999:1" keeps the sentinels.
            if (params.length >= 3) {
                try {
                    appId = Integer.parseInt(params[0]);
                } catch (NumberFormatException e) {
                    //Do Nothing
                }
                try {
                    pageId = Integer.parseInt(params[1]);
                } catch (NumberFormatException e) {
                    //Do Nothing
                }
            }

            // Full-screen progress overlay. onPageStarted shows it and this method hides it.
            final RelativeLayout relativeMainPb = (RelativeLayout) findViewById(R.id.relativeMainPb);

            //Esconde a RelativeLayout Progress, com ou sem animação.
            if (mUsingAnimations) {
                Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        //Inutilizado
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        relativeMainPb.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        //Inutilizado
                    }
                });

                // Fades out only when the overlay is shown; the end listener hides it.
                if (relativeMainPb.getVisibility() != View.INVISIBLE) {
                    relativeMainPb.startAnimation(animFadeOut);
                }
            } else {
                relativeMainPb.setVisibility(View.INVISIBLE);
            }

            // Offline wins over everything, then a recorded load error. Only then are the
            // page-specific branches tried.
            if (!isOnline()) {
                //Caso não esteja online
                status = 2;
            } else {
                //Caso esteja online, exibe ou não mensagens de erro
                if (wvReceivedError) {
                    status = 1;

                } else if (appId == 999 && pageId == 101) {
                    // Page 999:101 uses black icons and restores the zoom saved on the last
                    // ordinary page.
                    paintNavigator(MENU_COLOR_BLACK);
                    mWebView.setInitialScale(wvDefaultScale);

                    urlIndex = false;

                    // The second step of the chat notification: the page's doLogin runs once and
                    // the marker is cleared.
                    if (mFireBaseResult != null) {
                        if (mFireBaseResult.equalsIgnoreCase("MSG_OPEN_CHAT")) {
                            mWebView.loadUrl("javascript:doLogin();");
                            mFireBaseResult = null;
                        }
                    }

                } else if (appId == 999 && pageId == 1) {

                    // Page 999:1 becomes the home target for goHome and openInBrowser.
                    mUrlHome = url;
                    // Passes the device's ANDROID_ID and the token from
                    // MyFirebaseInstanceIdService as two string arguments to the page's getValue.
                    String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    MyFirebaseInstanceIdService FirebaseID = new MyFirebaseInstanceIdService();
                    mWebView.loadUrl("javascript:getValue(\"" + androidID + "\", \"" + FirebaseID.getToken() + "\");");
                    paintNavigator(MENU_COLOR_WHITE);

                } else if (appId == 120 && pageId == 4) {
                    //Recupera o ID de logon da página
                    mWebView.loadUrl("javascript:retornaIDLogon()");
                    //Torna a RelativeLayout Progress visível
                    relativeMainPb.setVisibility(View.VISIBLE);

                    // retornaIDLogon is expected to report the logon id through the bridge. After
                    // 2500 ms the value in mJsReceivedValue is read to build the external URL.
                    final Handler handler = new Handler();
                    final Handler delayHideOverlay = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            String url = prefs.getString("url", "err_url_unset");

                            // Keeps everything before the first "=". A stored "x?p=999:1" with
                            // logon id 42 gives "x?p=120:4:::NO::P4_ID_LOGON:42", or "x?p=120:4"
                            // when no id arrived.
                            String[] arrUrl = url.split("=");

                            if (!mJsReceivedValue.equals("MSG_NO_ACTION")) {
                                url = arrUrl[0] + "=120:4:::NO::P4_ID_LOGON:" + mJsReceivedValue;
                                mJsReceivedValue = "MSG_NO_ACTION";
                            } else {
                                // Acesso sem ID de logon
                                url = arrUrl[0] + "=120:4";
                            }
                            // The page opens outside the app, and the WebView steps back off page
                            // 120:4. The overlay is hidden one second later.
                            openInBrowser(url);
                            mWebView.goBack();

                            delayHideOverlay.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    relativeMainPb.setVisibility(View.INVISIBLE);
                                }
                            }, 1000);
                        }
                    }, 2500);
                } else if (mUrlCurrent.toUpperCase().contains("P3_PLANILHA_DADOS")) {
                    // Pages whose URL contains P3_PLANILHA_DADOS open at 70 percent with a wide
                    // viewport.
                    mWebView.setInitialScale(70);
                    mWebView.getSettings().setUseWideViewPort(true);
                } else {
                    // Becomes true on the first finished non-login page and is reset when page
                    // 999:101 finishes.
                    if (urlIndex == false && !mUrlCurrent.toLowerCase().contains("login")) {
                        urlIndex = true;
                    }
                    // getScale returns a ratio, converted to percent, so 1.5 becomes 150. That
                    // value is reused on page 999:101.
                    wvDefaultScale = (int) (mWebView.getScale() * 100);
                    paintNavigator(MENU_COLOR_WHITE);
                    mWebView.setInitialScale(wvDefaultScale);
                }
            }
            //Cria a overlay de acordo com o estado.
            showErrorOverlay(status, url);
        }

        /**
         * Error -15 is skipped. Other errors are flagged and the view is blanked, which also makes
         * reload rebuild the start URL.
         */
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            //Erro -15 é interno Android, sendo ignorado.

            if (errorCode != ERROR_TOO_MANY_REQUESTS) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                wvReceivedError = true;
                Log.d(TAG, String.format("Erro: %s. URL com erro: %s", description, failingUrl));
                mWebView.loadUrl("about:blank"); //Reseta o estado do Webview.
            }
        }

        /**
         * super forwards main-frame errors to the legacy overload above, so those errors also run
         * its steps.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
            //Permite pular o erro -15 se for o Android Marshmallow para cima.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (error.getErrorCode() != ERROR_TOO_MANY_REQUESTS) {
                    super.onReceivedError(view, request, error);
                    wvReceivedError = true;
                    mWebView.loadUrl("about:blank"); //Reseta o estado do Webview.
                }
            }
        }

        /**
         * Hides the custom navigation bar until showErrorOverlay decides whether to show it for
         * the finished page.
         */
        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            //Esconde a barra de navegação
            LinearLayout ll = (LinearLayout) findViewById(R.id.linearMainActionBar);
            ll.setVisibility(View.INVISIBLE);

            //Cancela, por padrão, o erro.
            wvReceivedError = false;

            final RelativeLayout relativeMainPb = (RelativeLayout) findViewById(R.id.relativeMainPb);
            if (mUsingAnimations) {
                //Exibe RelativeLayout Progress
                relativeMainPb.setVisibility(View.VISIBLE);
                Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                // The overlay was made visible just above, so this check holds and the fade-in
                // always starts in this branch.
                if (relativeMainPb.getVisibility() != View.INVISIBLE) {
                    relativeMainPb.startAnimation(animFadeIn);
                }
            } else {
                relativeMainPb.setVisibility(View.VISIBLE);
            }

        }
    }

    // Verifica conexão
    private boolean isOnline() {

        // Recupera a conexão do dispositivo
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Pega as informações da conexão ativa
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // (true) Para conectado e (false) desconectado
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    // On return to this screen, a changed stored URL is loaded at once, and a removed one shows
    // the error overlay.
    @Override
    protected void onRestart() {
        super.onRestart();

        // Recupera as preferências salvas
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Recupara a url do preferences
        String urlCompare = sp.getString("url", "err_url_unset");
        mUsingAnimations = sp.getBoolean("PREF_ANIM", true);

        // Check if domain changed and reload
        if (!urlCompare.equals(mUrl) && !urlCompare.equals("err_url_unset")) {
            mUrl = urlCompare;
            // Carrega a url preferida
            mWebView.loadUrl(mUrl);
        } else if (urlCompare.equals("err_url_unset")) {
            // status 1 is passed with a null URL; showErrorOverlay only reads the URL for status
            // 0.
            showErrorOverlay(1, null);
        }

    }

    // Pairs with configurarServico and with the receiver registered in onCreate.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Libera o GPS e o receiver de downloads registrados por esta tela
        if (mLocationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        unregisterReceiver(onComplete);
    }

    @Override
    public void onBackPressed() {
        // Offline, back leaves the activity instead of walking WebView history.
        if (mWebView.canGoBack() && isOnline()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Exposed to pages as "Android". Its methods are called on a WebView background thread, so
    // work that touches the WebView is posted to it.
    private class WebViewInterface {
        Context mContext;

        WebViewInterface(Context c) {
            mContext = c;
        }

        /**
         * Every non-empty message is trimmed and kept in mJsReceivedValue, even unknown ones. The
         * page 120:4 logon id arrives through this method.
         */
        @JavascriptInterface
        public void JavascriptInterface(String msg, String sCaracteristica) {
            if (msg != null && !msg.isEmpty()) {
                mJsReceivedValue = msg.trim();

                switch (mJsReceivedValue) {
                    case "MSG_PRINT_WV":
                        // Printing must run on the UI thread, so it is posted to the WebView.
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                imprimir();
                            }
                        });
                        break;
                    case "MSG_GET_LOCATION":

                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Sends the last stored coordinates, which are "null" strings
                                // before the first GPS fix.
                                mWebView.loadUrl("javascript:setLocation(\"" + sLatitude + "\", \"" + sLongitude + "\");");
                            }
                        });
                        break;
                    case "MSG_START_BARCODE_READER":
                        // Starts the scanner activity; the result comes back through
                        // onActivityResult and then getValue.
                        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                        integrator.initiateScan();
                        break;
                    case "MSG_START_RFID_READER":
                        // The guard is cleared when the RFID request returns in onActivityResult.
                        // sCaracteristica is passed uppercased as "layoutMode".
                        if (!mDelayRFID) {
                            mDelayRFID = true;

                            Intent intent = new Intent(MainActivity.this, RFIDHostActivity.class);
                            intent.putExtra("layoutMode", sCaracteristica.toUpperCase());
                            startActivityForResult(intent, REQUEST_RFID_READER);

                        }

                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Only records the page's choice. The delayed runnable in onPageFinished applies or clears
         * FLAG_SECURE.
         */
        @JavascriptInterface
        public void blockscreenshot(boolean valor) {
            bScreenshot = valor;
        }
    }


// -------------------------------------------------MÉTODOS PRINCIPAIS--------------------------------------------------------------

    // Verifica e solicita as permissões de armazenamento e câmera
    public boolean file_permission() {
        // On Marshmallow and above, if storage or camera is missing, it requests both with code 2
        // and returns false so the file input is declined. Below Marshmallow it always returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
            }, 2);
            return false;
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private File createImageFile() throws IOException {
        // createTempFile adds a unique suffix after this prefix, so the image file, for example
        // img_<timestamp>_<digits>.jpg in public Pictures, never overwrites an existing one.
        String imageFileName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    // Verifica a URL para ações diferentes de acordo com a situação
    private boolean isExternalURL(String webURL) {
        // Recupera a url do preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Recupara a url do preferences
        String urlCompare = sp.getString("url", "err_url_unset");
        // Returns true when the page host differs from the stored URL's host. P3_PLANILHA_DADOS
        // pages are always treated as external. A URL that cannot be parsed leaves a null, and the
        // catch returns false.
        URL urlDefault = null;
        URL urlWeb = null;

        if (webURL.toLowerCase().contains("p3_planilha_dados")) {
            //Report
            return true;
        }

        try {
            urlDefault = new URL(urlCompare);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Cria um objeto URL para comparação
        try {
            urlWeb = new URL(webURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        boolean externalCheck = false;
        try {
            externalCheck = !urlDefault.getHost().equals(urlWeb.getHost());
        } catch (Exception e) {
            // Possível link mailto ou outro
            return false;
        }
        return externalCheck;
    }

    // Chama o activity de configurações
    private void callPreferences() {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    // Either opens the URL in another app right away, when "prefRExternalIntent" is true, or first
    // shows a confirmation dialog with a "skip" checkbox. Both dialog buttons store that checkbox
    // as the new preference value.
    private void openInBrowser(final String URL) {
        // Tratativa para alternar aplicativos

        //Evita chamadas duplicadas enquanto o diálogo está aberto
        if (mBrowserOpened) {
            // Once the checkbox has been saved as checked, later calls skip the dialog.
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("prefRExternalIntent", false)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(URL));
                startActivity(i);

                mBrowserOpened = true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                LayoutInflater li = LayoutInflater.from(this);
                View promptsView = li.inflate(R.layout.dialog_new_intent, null);

                prefNewIntent = (CheckBox) promptsView.findViewById(R.id.skip);

                builder.setView(promptsView);

                builder.setTitle("Alternando aplicações");
                builder.setMessage(R.string.msg_load_in_browser);
                builder.setPositiveButton("Entendi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor SPEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                        SPEditor.putBoolean("prefRExternalIntent", prefNewIntent.isChecked());
                        SPEditor.apply();

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(URL));
                        startActivity(i);

                        //Desfaz o botão de voltar
                        mWebView.loadUrl(mUrlHome);

                        mBrowserOpened = true;
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stepping back is followed at once by loading mUrlHome, which takes over
                        // the navigation.
                        mWebView.goBack();

                        SharedPreferences.Editor SPEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                        SPEditor.putBoolean("prefRExternalIntent", prefNewIntent.isChecked());
                        SPEditor.apply();

                        //Desfaz o botão de voltar
                        mWebView.loadUrl(mUrlHome);

                        mBrowserOpened = true;
                    }
                });
                // The dialog cannot be dismissed without a button, so one of the handlers always
                // restores mBrowserOpened.
                builder.setCancelable(false);
                builder.show();

                // Set after show(), which returns at once. It blocks further calls until a button
                // handler sets it back to true.
                mBrowserOpened = false;
            }
        }
    }

    // Altera as cores dos botões de acordo com o background
    private void paintNavigator(final int colorName) {
        // The four action-bar buttons switch between dark and light icon sets so they stay visible
        // on the page background.
        ImageButton ibHome = (ImageButton) findViewById(R.id.buttonMainActionBarHome);
        ImageButton ibCfg = (ImageButton) findViewById(R.id.buttonMainActionBarConfig);
        ImageButton ibRld = (ImageButton) findViewById(R.id.buttonMainActionBarReload);
        ImageButton ibFav = (ImageButton) findViewById(R.id.buttonMainActionBarFav);

        if (colorName == MENU_COLOR_BLACK) {
            ibHome.setImageResource(R.drawable.home_b);         // Home
            ibCfg.setImageResource(R.drawable.settings_b);      // Configurações
            ibRld.setImageResource(R.drawable.reload_b);       // Recarregar
            ibFav.setImageResource(R.drawable.ic_settings);
        } else {
            ibHome.setImageResource(R.drawable.home_w);         // Home
            ibCfg.setImageResource(R.drawable.settings_w);      // Configurações
            ibRld.setImageResource(R.drawable.reload_w);       // Recarregar
            ibFav.setImageResource(R.drawable.ic_settings_bb); //ÍCONE DA ACTION BAR FAVORITOS BRANCO
        }
    }

    // Executa ação dos botões: HOME
    private void goHome() {
        // Before page 999:1 has been seen, home is the stored start URL.
        if (mUrlHome == null) {
            // Carrega a url preferida
            mWebView.loadUrl(mUrl);
        } else {
            mWebView.loadUrl(mUrlHome);
        }
    }

    // Executa ação do botão: RECARREGAR
    private void reload() {

        // "about:blank" means the last load failed. Instead of reloading the blank page, the start
        // URL is rebuilt from preferences with the same favorites rule as onCreate.
        if (mUrlCurrent.equals("about:blank")) {

            // Recupera as preferências salvas
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Recupara o valor do preferences
            String urlCompare = sp.getString("url", "err_url_unset");
            String jsonFav = sp.getString("favorito", "err_no_fav");

            // Verifica se a URL/Empresa já foi definida, caso não, redireciona para as configurações
            if (urlCompare.equals("err_url_unset")) {
                callPreferences();
                Toast.makeText(this, R.string.msg_err_url_unset, Toast.LENGTH_SHORT).show();
            } else {
                JSONObject json;

                try {
                    // Constrói o objeto JSON com o valor salvo em preferências
                    json = new JSONObject(jsonFav);

                    // Verifica o total de itens na lista e inicializa a home ou a opção de escolher a favorita
                    int tamanhojson = json.getJSONArray("fav").length();

                    // Unlike onCreate, this ignores the favorite_click extra, so more than one
                    // favorite always opens the chooser.
                    if (tamanhojson > 1) {
                        startActivity(new Intent(this, FavoritesActivity.class));
                    } else {
                        // Carrega a url preferida
                        mWebView.loadUrl(urlCompare);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mWebView.reload();
        }
    }

    // Gerenciam os estados, condições e comportamentos da OVERLAY
    private void showErrorOverlay(final int cod, final String url) {
        // Code 0 shows the page, 1 a general error with a settings button, 2 a connection error
        // without it. Other codes change nothing because the switch has no default.
        LinearLayout llError = (LinearLayout) findViewById(R.id.linearOverlayError);
        LinearLayout llNav = (LinearLayout) findViewById(R.id.linearMainActionBar);
        Button btnReload = (Button) findViewById(R.id.buttonMainReload);
        Button btnManualSettings = (Button) findViewById(R.id.buttonMainSettings);
        TextView txtError = (TextView) findViewById(R.id.textMainError);
        TextView txtHint = (TextView) findViewById(R.id.textMainHint);
        ImageView imageView = (ImageView) findViewById(R.id.imageViewMainError);

        // For code 0 on an external host the system action bar replaces the custom navigation bar;
        // on the home host the custom bar is shown again.
        switch (cod) {
            case 0:
                //Conectado com êxito, sem erro
                if (isExternalURL(url)) {
                    getSupportActionBar().show();
                    llNav.setVisibility(View.INVISIBLE);
                } else {
                    getSupportActionBar().hide();
                    llNav.setVisibility(View.VISIBLE);
                }
                llError.setVisibility(View.INVISIBLE);
                break;

            case 1:
                //Não pôde conectar-se (URL não definida)
                txtError.setText("Ocorreu um erro");
                llError.setVisibility(View.VISIBLE);
                llNav.setVisibility(View.INVISIBLE);
                txtHint.setText("Tente definir novamente a empresa em Configurações");

                btnManualSettings.setVisibility(View.VISIBLE);
                btnReload.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.settings_w);

                break;

            //Sem conexão
            case 2:
                txtError.setText("Sem conexão");
                llError.setVisibility(View.VISIBLE);
                llNav.setVisibility(View.INVISIBLE);
                txtHint.setText("Verifique sua conexão e tente novamente");

                btnManualSettings.setVisibility(View.GONE);
                btnReload.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.conexao);
        }
    }

//---------------------------------------------------------------------------------------------------------------------
    // IMPLEMENTAÇÃO DE IMPRESSÃO

    //Imprimir impressora
    @SuppressWarnings("deprecation")
    public void showWebPagePrint(android.webkit.WebView mWebView) {
        // Prints the WebView's current page through PrintManager with ISO A5 as the default media
        // size. The job state is checked right after print() returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();
            String jobName = "Documento";
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
            PrintJob printJob = printManager.print(jobName, printAdapter, builder.build());

            if (printJob.isCompleted()) {
                Log.d("Impressão", "Completo");
            } else if (printJob.isFailed()) {
                Log.d("Impressão", "Falha na impressão");
            }
        } else {
            // Below KitKat there is no WebView print adapter, so only an information dialog is
            // shown.
            new AlertDialog.Builder(this)
                    .setTitle("Desculpe")
                    .setMessage("Este recurso só está disponível para versões do Android 4.4 (KitKat) ou superior")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Thrown away
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    // A second MSG_PRINT_WV within about a second does not open another print dialog.
    public void imprimir() {
        if (!delayAcaoExecutada) {
            showWebPagePrint(mWebView);
        }
        delayAcaoExecutada = true;
        handler.postDelayed(resetDelayRunnable, 1000);
    }

    // DownloadManager sends this broadcast to the app that enqueued the download. The id defaults
    // to 0 when the extra is missing.
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(ctxt, downloadId);
            }
        }
    };

    // Looks up the download by id and opens it only when its status is successful and it has a
    // local URI.
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
                Toast.makeText(getApplicationContext(), "Arquivo baixado com sucesso!", Toast.LENGTH_LONG).show();
            }
        }
        cursor.close();
    }

    // The local URI is turned into a FileProvider content URI so the viewer app can read it. The
    // authority must match the FileProvider declared for this app.
    private void openDownloadedAttachment(final Context context, final Uri attachmentUri, final String attachmentMimeType) {
        // Get Content Uri.
        File file = new File(attachmentUri.getPath());
        if (file.exists()) {
            Uri fileUri = FileProvider.getUriForFile(context, "br.com.ixletia.csapex.provider", file);
            /* By Getting the attachmentMimeType we can understand the file is of which type (is it Video/ image / Audio and all..) then only it is possible to get appropriate app to open this file, so if attachmentMimeType = application/pdf then our app will try to find a which installed app in user's phone can handle this file */
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(fileUri, attachmentMimeType);
            // FLAG_GRANT_READ_URI_PERMISSION gives the chosen viewer temporary read access to the
            // content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openAttachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(openAttachmentIntent);
        } else {
            Toast.makeText(context, "Arquivo não encontrado! ", Toast.LENGTH_SHORT).show();
        }
    }
}
