package io.github.solvanor.hiteacher;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * Canal nativo exposto à página como "HiTeacherApp": tema, idioma e push.
 * As chamadas da página chegam fora do fio da UI.
 */
class AppBridge {
    final MainActivity a;

    AppBridge(MainActivity a) { this.a = a; }

    /** Preferências do app: "theme", "lang", "fcm_token" e "token_changed". */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("hiteacher", Context.MODE_PRIVATE);
    }

    /** Tema escolhido na página: guarda e aplica já. */
    @JavascriptInterface
    public void setTheme(String theme) {
        prefs(a).edit().putString("theme", theme).apply();
        a.runOnUiThread(() -> a.applyTheme("light".equals(theme)));
    }

    /** Idioma da página; PushTr.english lê o mesmo valor. */
    @JavascriptInterface
    public void setLang(String lang) { prefs(a).edit().putString("lang", lang).apply(); }

    /** Ativa o push: pede a permissão se faltar; a resposta segue em afterNotifPermission. */
    @JavascriptInterface
    public void enablePush() {
        a.runOnUiThread(() -> { if (a.notifAllowed()) afterNotifPermission(); else a.askNotif(); });
    }

    /** Entrega à página o token, se o push é permitido e se o token mudou; depois limpa a marca. */
    void afterNotifPermission() {
        SharedPreferences p = prefs(a);
        a.js("window.hiAppPush && hiAppPush(" + JSONObject.quote(p.getString("fcm_token", "")) + ", "
            + a.notifAllowed() + ", " + p.getBoolean("token_changed", false) + ")");
        p.edit().putBoolean("token_changed", false).apply();
    }
}
