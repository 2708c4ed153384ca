/*
 * Hosts a single WebView that shows either an activation page or the calculator page from bundled
 * assets, depending on whether the stored key verifies. onCreate derives the device code from
 * ANDROID_ID, checks the saved key and picks the page. The Ponte bridge, exposed to page scripts
 * as FB, lets the page read and copy the code, paste from the clipboard, submit a key and open
 * external links. A successful ativar persists the key, which is re-verified on every onCreate.
 */
package com.evsafen.mira;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Principal extends Activity {
    private WebView web;
    private SharedPreferences prefs;
    /**
     * The ten-character code derived once in onCreate; keys are verified over this code, not over
     * the raw ANDROID_ID.
     */
    private String codigo;

    private static final String CALCULADORA = "file:///android_asset/index.html";
    private static final String ATIVACAO = "file:///android_asset/ativar.html";
    private static final String SITE = "https://produto.example/mira";
    private static final String ZAP = "5500000000000";

    /**
     * These methods run on a WebView bridge thread, not the UI thread, and rely on onCreate having
     * already set codigo and prefs.
     */
    private final class Ponte {
        @JavascriptInterface public String codigo() { return Licenca.comTraco(codigo); }
        @JavascriptInterface public boolean ativar(String chave) {
            if (!Licenca.valida(codigo, chave)) return false;
            // The key is saved exactly as typed; valida normalises it again each time it is
            // checked.
            prefs.edit().putString("chave", chave).apply();
            // loadUrl must run on the UI thread, so the call is posted from the bridge thread.
            runOnUiThread(new Runnable() { @Override public void run() { web.loadUrl(CALCULADORA); }});
            return true;
        }
        @JavascriptInterface public void copiar() {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Código do Fate Breaker Mira", Licenca.comTraco(codigo)));
        }
        @JavascriptInterface public String colar() {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cm.getPrimaryClip();
            // An empty clipboard yields an empty string instead of null for the page script.
            if (clip == null || clip.getItemCount() == 0) return "";
            CharSequence texto = clip.getItemAt(0).coerceToText(Principal.this);
            return texto == null ? "" : texto.toString();
        }
        @JavascriptInterface public void whatsapp() {
            String mensagem = "Oi Fulano, quero ativar o Fate Breaker Mira. Código do meu aparelho: " + Licenca.comTraco(codigo) + ". Segue o comprovante do Pix.";
            // The message is URL-encoded so that spaces and punctuation survive in the query
            // string.
            abrir("https://wa.me/" + ZAP + "?text=" + Uri.encode(mensagem));
        }
        @JavascriptInterface public void site() { abrir(SITE); }
    }

    private void abrir(String endereco) {
        // Failures such as no app being able to handle the link are swallowed, so a page call
        // cannot crash the activity.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(endereco))); } catch (Exception ignored) {}
    }

    @Override protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        prefs = getSharedPreferences("licenca", MODE_PRIVATE);
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID is hashed as an empty string, which gives a fixed code instead of a
        // crash.
        codigo = Licenca.codigo(id == null ? "" : id);
        // With no saved key, the default empty string fails the key pattern, so the activation
        // page is shown.
        boolean liberado = Licenca.valida(codigo, prefs.getString("chave", ""));

        web = new WebView(this);
        web.setBackgroundColor(0xFF0E0204);
        WebSettings ajustes = web.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setTextZoom(100);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri destino = request.getUrl();
                // Bundled asset pages stay inside the WebView; any other scheme, such as https or
                // a wa.me link, is handed to the system.
                if ("file".equals(destino.getScheme())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, destino)); } catch (Exception ignored) {}
                return true;
            }
        });
        web.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int esquerda, topo, direita, baixo;
                // On API 30 and later the padding also covers display cutouts; older versions fall
                // back to the system window insets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets seguro = insets.getInsets(
                            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    esquerda = seguro.left; topo = seguro.top; direita = seguro.right; baixo = seguro.bottom;
                } else {
                    esquerda = insets.getSystemWindowInsetLeft(); topo = insets.getSystemWindowInsetTop();
                    direita = insets.getSystemWindowInsetRight(); baixo = insets.getSystemWindowInsetBottom();
                }
                // The padding keeps page content clear of the status and navigation bars.
                v.setPadding(esquerda, topo, direita, baixo);
                return insets;
            }
        });
        web.addJavascriptInterface(new Ponte(), "FB");
        setContentView(web);
        // An unlicensed device always gets the activation page, even after recreation; otherwise
        // WebView history is restored, and restoreState returning null means nothing was restored,
        // so the calculator is loaded.
        if (!liberado) web.loadUrl(ATIVACAO);
        else if (salvo == null || web.restoreState(salvo) == null) web.loadUrl(CALCULADORA);
    }

    /**
     * Saves the WebView history so that a recreated activity can restore it in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle salvo) { super.onSaveInstanceState(salvo); web.saveState(salvo); }
    /**
     * The WebView is destroyed before the activity so that its resources are released.
     */
    @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }
}
