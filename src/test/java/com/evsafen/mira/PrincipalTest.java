/*
 * Drives the Principal activity under Robolectric through its WebView. inicia must run first in
 * each test: it starts the activity and takes the WebView. fb then calls the JavaScript bridge
 * registered as "FB" by reflection, and proxima reads the intents the activity fired. The tests
 * check the activation start page, clipboard and link handling, the licence store in the "licenca"
 * preferences, and how window insets become padding.
 */
package com.evsafen.mira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    private static final String ATIVACAO = "file:///android_asset/ativar.html";
    /**
     * Thirteen characters repeated eight times give 104; the substring keeps 103, so the key has
     * the expected length but a wrong signature.
     */
    private static final String CHAVE_ERRADA = "FBMIRA-" + "A2B3C4D5E6F7G".repeat(8).substring(0, 103);

    private Principal principal;
    private WebView web;

    private void inicia() {
        principal = Robolectric.buildActivity(Principal.class).setup().get();
        // Assumes Principal installs the WebView as the first child of the content view; the cast
        // fails otherwise.
        web = (WebView) ((ViewGroup) principal.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Calls the first public method on the bridge whose name matches, so overloads of one name
     * can't be told apart; return values come back boxed, as with Boolean false from ativar.
     */
    private Object fb(String metodo, Object... args) throws Exception {
        Object ponte = shadowOf(web).getJavascriptInterface("FB");
        for (Method m : ponte.getClass().getMethods())
            if (m.getName().equals(metodo)) { m.setAccessible(true); return m.invoke(ponte, args); }
        throw new NoSuchMethodException(metodo);
    }

    /**
     * Removes and returns the next started intent, or null when nothing was launched, so each call
     * sees a fresh intent.
     */
    private Intent proxima() { return shadowOf(principal).getNextStartedActivity(); }

    @Test public void iniciaNaAtivacao() {
        inicia();
        assertNotNull(web);
        assertEquals(ATIVACAO, shadowOf(web).getLastLoadedUrl());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("Fate Breaker Mira", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
    }

    @Test public void codigoDoAparelho() throws Exception {
        // Set before inicia so the bridge reads this ID, giving the same code that LicencaTest
        // expects.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        inicia();
        assertEquals("SBFAN-HVJWT", fb("codigo"));
    }

    @Test public void copiarEColar() throws Exception {
        inicia();
        ClipboardManager cm = (ClipboardManager) principal.getSystemService(Context.CLIPBOARD_SERVICE);
        fb("copiar");
        assertEquals(fb("codigo"), cm.getPrimaryClip().getItemAt(0).getText().toString());
        cm.setPrimaryClip(ClipData.newPlainText("chave", "fbmira-abc"));
        assertEquals("fbmira-abc", fb("colar"));
        cm.clearPrimaryClip();
        // An empty clipboard must give an empty string from colar, not null.
        assertEquals("", fb("colar"));
    }

    @Test public void chaveErradaNaoAtiva() throws Exception {
        inicia();
        assertEquals(false, fb("ativar", CHAVE_ERRADA));
        // A rejected key must leave no "chave" entry and must keep the activation page loaded.
        assertFalse(principal.getSharedPreferences("licenca", Context.MODE_PRIVATE).contains("chave"));
        assertEquals(ATIVACAO, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void chaveErradaSalvaIniciaNaAtivacao() {
        // Committed at once, before the activity starts, so startup sees a stored but invalid key
        // and must still show activation.
        RuntimeEnvironment.getApplication().getSharedPreferences("licenca", Context.MODE_PRIVATE).edit().putString("chave", CHAVE_ERRADA).commit();
        inicia();
        assertEquals(ATIVACAO, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void whatsappESite() throws Exception {
        inicia();
        fb("whatsapp");
        Intent zap = proxima();
        assertEquals(Intent.ACTION_VIEW, zap.getAction());
        assertEquals("wa.me", zap.getData().getHost());
        assertEquals("/5500000000000", zap.getData().getPath());
        // The prefilled message must carry the device code, so the code reaches the contact along
        // with the request.
        assertTrue(zap.getData().getQueryParameter("text").contains((String) fb("codigo")));
        fb("site");
        assertEquals("https://produto.example/mira", proxima().getDataString());
    }

    /**
     * The dynamic proxy answers every method call with the parsed Uri, which covers the getUrl
     * call the client makes.
     */
    private static WebResourceRequest pedido(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(PrincipalTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    @Test public void linksExternosVaoParaOSistema() {
        inicia();
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        // Bundled asset URLs return false, so they stay in the WebView and launch no intent.
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("file:///android_asset/index.html")));
        assertNull(proxima());
        // Any other URL returns true and is handed to the system as ACTION_VIEW.
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://produto.example/x")));
        Intent i = proxima();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://produto.example/x", i.getDataString());
    }

    @Test public void insetsViramPadding() {
        inicia();
        // Insets of 1, 2, 3, 4 on the system bars must become left, top, right and bottom padding
        // in that order.
        web.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(1, web.getPaddingLeft());
        assertEquals(2, web.getPaddingTop());
        assertEquals(3, web.getPaddingRight());
        assertEquals(4, web.getPaddingBottom());
    }
}
