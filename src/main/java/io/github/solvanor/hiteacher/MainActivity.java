package io.github.solvanor.hiteacher;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A web app em tela cheia dentro de um WebView. A navegação fica dentro do próprio app,
 * com o retorno do login pelo deep link hiteacher://auth e anexos escolhidos pelo
 * seletor do Android.
 */
public class MainActivity extends Activity {
    static final String HOME = "https://hiteacher.example/Hi-Teacher/";
    static final String HOST = "hiteacher.example";
    AppBridge bridge;
    WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Both views must exist before applyTheme runs, since it colors root and web. Any stored
        // value other than "light" gives the dark theme, and dark is the default.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false); // borda a borda
        root = new FrameLayout(this);
        web = new WebView(this);
        applyTheme("light".equals(AppBridge.prefs(this).getString("theme", "dark")));
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView so it draws on top of it.
        offline = offlineView();
        root.addView(offline, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Padding com as barras do sistema, o recorte da tela e o teclado, para nada
        // cobrir o conteúdo.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            // Padding is applied once on root, and consuming the insets keeps child views from
            // padding again.
            return WindowInsetsCompat.CONSUMED;
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);                 // a app é JavaScript
        s.setDomStorageEnabled(true);                 // localStorage
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // vídeo/áudio automáticos
        s.setAllowFileAccess(false);                  // segurança: nada de file://
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setUserAgentString(s.getUserAgentString() + " HiTeacherApp/8.61");

        bridge = new AppBridge(this);
        web.addJavascriptInterface(bridge, "HiTeacherApp"); // canal nativo exposto à página

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning false loads the URL inside the WebView. Returning true means it was
                // handed out or dropped.
                return openOutside(req.getUrl()); // links pra fora abrem fora; o resto fica no app
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // Only a failed main-frame load shows the offline screen. Failed sub-resources are
                // ignored.
                if (req.isForMainFrame()) offline.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageCommitVisible(WebView v, String url) {
                // The offline screen is hidden only once a page under HOME is committed.
                if (url != null && url.startsWith(HOME)) offline.setVisibility(View.GONE);
            }
        });
        web.setWebChromeClient(new Chrome());
        // downloads: entrega para fora do app
        web.setDownloadListener((url, ua, cd, mime, len) -> openOutside(Uri.parse(url), true));

        // Android 13+: voltar pelo OnBackInvokedDispatcher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On 33+ back comes through this callback. Older versions reach goBack through
            // onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }

        // A restored state brings back the WebView history. Otherwise the start URL comes from the
        // launch intent.
        if (saved != null) web.restoreState(saved);
        else web.loadUrl(urlFrom(getIntent()));   // página inicial
    }

    /** Abre fora do app. Só páginas DO APP ficam aqui; qualquer outro endereço vai para o
     *  app do sistema. force: downloads saem mesmo se a URL for de uma página do app. */
    boolean openOutside(Uri u) { return openOutside(u, false); }
    boolean openOutside(Uri u, boolean force) {
        if (!force && "https".equals(u.getScheme()) && HOST.equals(u.getHost())
                && u.getPath() != null && u.getPath().startsWith("/Hi-Teacher")) return false;
        try { // intent://, https genérico, e o que mais vier
            Intent i = "intent".equals(u.getScheme())
                ? Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                : new Intent(Intent.ACTION_VIEW, u);
            // só atividades BROWSABLE, sem componente explícito nem seletor
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);
            startActivity(i);
        } catch (Exception e) { /* sem app pra essa URL */ }
        return true;
    }

    /** URL de início: retorno do login, página pedida no extra "page" ou a home. */
    static String urlFrom(Intent it) {
        String auth = authReturn(it);               // retorno do login (deep link)
        if (auth != null) return auth;
        String page = (it != null) ? it.getStringExtra("page") : null;
        // Only 2–20 lowercase letters pass. For example, "abc" gives HOME + "?p=abc".
        if (page != null && page.matches("[a-z]{2,20}")) return HOME + "?p=" + page;
        return HOME;
    }

    /** Deep link hiteacher://auth(?query)(#fragment) → a mesma query e fragment na URL da home. */
    static String authReturn(Intent it) {
        Uri d = (it != null) ? it.getData() : null;
        if (d == null || !"hiteacher".equals(d.getScheme()) || !"auth".equals(d.getHost())) return null;
        String q = d.getEncodedQuery(), f = d.getEncodedFragment();
        return HOME + (q != null ? "?" + q : "") + (f != null ? "#" + f : "");
    }

    /** Novo intent com o app aberto: abre/troca a página pela API da página. */
    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        String auth = authReturn(it);
        // A login return takes precedence over a "page" extra.
        if (auth != null) { web.loadUrl(auth); return; }
        String page = it.getStringExtra("page");
        // The pattern keeps quotes and backslashes out of the value, because it is pasted into a
        // script string below.
        if (page == null || !page.matches("[a-z]{2,20}")) return;
        String url = web.getUrl();
        if (url != null && url.startsWith(HOME)) {
            // If the page defines hiAppOpenPage it switches pages itself. Otherwise the URL is
            // assigned.
            web.evaluateJavascript("window.hiAppOpenPage ? hiAppOpenPage('" + page + "')"
                + " : location.assign('" + HOME + "?p=" + page + "')", null);
        } else {
            web.loadUrl(HOME + "?p=" + page);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    /** Voltar: navega no WebView; sem histórico, minimiza (não mata o app). */
    @Override
    public void onBackPressed() { goBack(); }
    void goBack() {
        // While the offline screen is up, back minimizes instead of walking the hidden history.
        if (offline.getVisibility() != View.VISIBLE && web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    /** Tela mínima quando não há rede. */
    View offlineView() {
        boolean en = PushTr.english(this);
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setBackgroundColor(BG);
        // 32 dp in pixels. At density 2.0 this is 64 px.
        int p = (int) (32 * getResources().getDisplayMetrics().density);
        l.setPadding(p, p, p, p);
        TextView t = new TextView(this);
        t.setText(en ? "No connection" : "Sem conexão");
        t.setTextColor(Color.WHITE); t.setTextSize(22); t.setGravity(Gravity.CENTER);
        TextView m = new TextView(this);
        m.setText(en ? "Hi Teacher needs internet the first time it opens. Check your Wi-Fi or mobile data and try again."
            : "O Hi Teacher precisa de internet na primeira vez que abre. Confira o Wi-Fi ou os dados móveis e tente de novo.");
        m.setTextColor(0xFFAAB4C8); m.setTextSize(16); m.setGravity(Gravity.CENTER);
        m.setPadding(0, p / 2, 0, p);
        Button b = new Button(this);
        b.setText(en ? "Try again" : "Tentar de novo");
        b.setTextColor(Color.BLACK); b.setBackgroundColor(0xFF2FD3F2);
        // If the reload fails, onReceivedError shows the screen again.
        b.setOnClickListener(v -> { offline.setVisibility(View.GONE); web.loadUrl(HOME); });
        l.addView(t); l.addView(m); l.addView(b);
        // Clickable so that taps on the screen never reach the WebView below it.
        l.setVisibility(View.GONE); l.setClickable(true);
        return l;
    }

    @Override protected void onResume() { super.onResume(); web.onResume(); }
    /**
     * The WebView is paused before the activity and resumed after it.
     */
    @Override protected void onPause() { web.onPause(); super.onPause(); }

    // ── permissões e telas do sistema (callbacks invocados pelo Chrome) ──────
    ValueCallback<Uri[]> fileCallback;
    PermissionRequest pendingMedia;
    static final int REQ_FILE = 1, REQ_MEDIA = 2, REQ_NOTIF = 3;

    boolean has(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** Concede ao site o que já tem permissão do Android; o resto fica negado. */
    void grantMedia(PermissionRequest r) {
        List<String> ok = new ArrayList<>();
        for (String res : r.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res) && has(Manifest.permission.RECORD_AUDIO)) ok.add(res);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res) && has(Manifest.permission.CAMERA)) ok.add(res);
        }
        // Only resources whose Android permission is already held are granted. With none held, the
        // whole request is denied.
        if (ok.isEmpty()) r.deny(); else r.grant(ok.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Permissions are checked again whatever the answer was, so denied ones stay out of the
        // grant.
        if (code == REQ_MEDIA && pendingMedia != null) { grantMedia(pendingMedia); pendingMedia = null; }
        // The bridge continues after the answer whether or not it was granted.
        if (code == REQ_NOTIF) bridge.afterNotifPermission();
    }

    // ── push: permissão (Android 13+), envio de comandos à página, tema ──────
    boolean notifAllowed() {
        // Below 33 posting notifications needs no runtime permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(Manifest.permission.POST_NOTIFICATIONS);
    }
    void askNotif() {
        // Below 33 there is nothing to ask, so the bridge continues at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
        else bridge.afterNotifPermission();
    }
    /** Envia um comando à página web (roda no fio da UI — evaluateJavascript exige). */
    void js(String code) { runOnUiThread(() -> web.evaluateJavascript(code, null)); }

    /** Fundo nativo por tema. */
    static final int BG = Color.rgb(5, 6, 11), BG_LIGHT = Color.rgb(244, 247, 251);
    FrameLayout root; View offline;

    void applyTheme(boolean light) {
        int bg = light ? BG_LIGHT : BG;
        Window w = getWindow();
        // barras do sistema com a cor do fundo; ícones escuros no tema claro
        w.setStatusBarColor(bg); w.setNavigationBarColor(bg);
        root.setBackgroundColor(bg); web.setBackgroundColor(bg);
        WindowInsetsControllerCompat ic = new WindowInsetsControllerCompat(w, w.getDecorView());
        ic.setAppearanceLightStatusBars(light); ic.setAppearanceLightNavigationBars(light);
    }

    class Chrome extends WebChromeClient {
        // anexos → seletor do Android
        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // A chooser still pending is answered with null (cancelled) before the new one
            // replaces it.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            try {
                Intent i = p.createIntent();
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(i, null), REQ_FILE);
                return true;
            } catch (ActivityNotFoundException e) { fileCallback = null; return false; }
        }
        // câmera/microfone para a página (pede a permissão ao Android primeiro)
        @Override
        public void onPermissionRequest(PermissionRequest r) {
            // Camera and microphone go only to pages whose origin host is HOST.
            if (r.getOrigin() == null || !HOST.equals(r.getOrigin().getHost())) { r.deny(); return; }
            List<String> need = new ArrayList<>();
            for (String res : r.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res) && !has(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res) && !has(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
            }
            // Everything needed is already held, so the request is answered now.
            if (need.isEmpty()) { grantMedia(r); return; }
            // Held until onRequestPermissionsResult. A newer request replaces it, and the older one
            // is denied so that its page is not left waiting.
            if (pendingMedia != null) pendingMedia.deny();
            pendingMedia = r; // resposta em onRequestPermissionsResult
            requestPermissions(need.toArray(new String[0]), REQ_MEDIA);
        }
    }

    @Override
    protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        // Other request codes, and results arriving with no pending chooser, are ignored.
        if (code != REQ_FILE || fileCallback == null) return;
        Uri[] out = null;
        if (res == RESULT_OK && data != null) {
            // Multiple picks arrive in ClipData. A single pick arrives in getData.
            if (data.getClipData() != null) {
                out = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < out.length; i++) out[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) out = new Uri[]{data.getData()};
        }
        // A null result tells the page the pick was cancelled. The callback is answered exactly
        // once and then cleared.
        fileCallback.onReceiveValue(out);
        fileCallback = null;
    }
}
