/*
 * Translates Portuguese push texts into English by checking them in order against the PAIRS
 * templates. Each template is turned into an anchored regex, with one lazy capture group per {n}
 * placeholder. The first template that matches the whole text gives the English form, and each
 * captured argument is itself translated recursively up to a fixed depth. Text that matches no
 * template is returned unchanged.
 */
package io.github.solvanor.hiteacher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tradução para inglês dos textos de push que o servidor manda em português.
 *  PAIRS traz o par pt/en por formato, com {0}/{1} entre chaves como coringas. */
final class PushTr {
    private PushTr() {}

    /** Pares pt / en. */
    static final String[][] PAIRS = {
        {"Notificações ativas", "Notifications are on"},
        {"Teste enviado com sucesso.", "Test sent successfully."},
        {"Resposta do professor", "Reply from your teacher"},
        {"O professor respondeu ao seu recado.", "Your teacher replied to your message."},
        {"Novo recado", "New message"},
        {"{0} avisou que vai faltar na aula de {1}", "{0} said they'll miss the lesson on {1}"},
        {"{0} avisou que vai faltar", "{0} said they'll miss a lesson"},
        {"{0} avisou que pagou", "{0} said they've paid"},
        {"{0} pediu uma alteração nos dados", "{0} asked to change their details"},
        {"{0} pediu para remarcar a aula de {1}", "{0} asked to reschedule the lesson on {1}"},
        {"{0} pediu para remarcar uma aula", "{0} asked to reschedule a lesson"},
        {"{0} escolheu um horário de reposição", "{0} picked a time for a make-up lesson"},
        {"{0} pediu para apagar os dados", "{0} asked to delete their data"},
        {"Pedido de entrada", "Request to join"},
        {"{0} quer entrar", "{0} wants to join"},
        {"Aula remarcada", "Lesson rescheduled"},
        {"Aula cancelada", "Lesson canceled"},
        {"Sua aula de {0} foi remarcada", "Your lesson on {0} was rescheduled"},
        {"Sua aula de {0} foi cancelada", "Your lesson on {0} was canceled"},
        {"Reposição marcada", "Make-up lesson scheduled"},
        {"{0} às {1}", "{0} at {1}"},
        {"Aviso de {0}", "Notice from {0}"},
        {"Novo aviso do seu professor", "New notice from your teacher"},
        {"Mensalidade em atraso", "Monthly fee overdue"},
        {"Confira o financeiro", "Check your payments in the app"},
        {"Aviso da escola", "School notice"},
        {"Novo aviso", "New notice"},
        {"A escola mandou um interessado para você.", "The school sent you a lead."},
        {"Um aluno foi passado para você. Toque para aceitar.", "A student was transferred to you. Tap to accept."},
        {"Escola", "School"},
        {"Um professor pediu para entrar na escola", "A teacher asked to join the school"},
        {"{0} pediu para entrar na escola", "{0} asked to join the school"},
    };

    /**
     * English is used only when "lang" equals "en"; a missing value defaults to "pt".
     */
    static boolean english(Context ctx) { return "en".equals(AppBridge.prefs(ctx).getString("lang", "pt")); }

    /** Em inglês, traduz a mensagem do servidor. Em português é no-op (vem pronta). */
    static String tr(Context ctx, String text) {
        return (text != null && english(ctx)) ? tr(text, 0) : text;
    }

    static String tr(String text, int depth) {
        // The top call uses depth 0, so arguments are translated down to depth 2, and anything
        // deeper is returned as is.
        if (text == null || depth > 2) return text; // os argumentos também são traduzidos, com profundidade limitada
        for (String[] pair : PAIRS) {
            List<Integer> ids = new ArrayList<>();
            StringBuilder re = new StringBuilder("^");
            // Only single-digit placeholders are recognised.
            Matcher pm = Pattern.compile("\\{(\\d)\\}").matcher(pair[0]);
            int last = 0;
            while (pm.find()) {
                // Literal pieces are quoted, so characters such as "." in a template match only
                // themselves. ids records each placeholder number in order of appearance, so group
                // i+1 fills placeholder ids[i].
                re.append(Pattern.quote(pair[0].substring(last, pm.start()))).append("(.+?)");
                ids.add(Integer.parseInt(pm.group(1)));
                last = pm.end();
            }
            re.append(Pattern.quote(pair[0].substring(last))).append("$");
            // With ^, $ and matches(), the whole text must fit the template, and DOTALL lets
            // arguments span line breaks.
            Matcher m = Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text);
            if (!m.matches()) continue;
            String out = pair[1];
            // For example, "Ana avisou que vai faltar na aula de segunda" gives "Ana" and
            // "segunda". Neither matches a pair, so the result is "Ana said they'll miss the
            // lesson on segunda".
            for (int i = 0; i < ids.size(); i++) out = out.replace("{" + ids.get(i) + "}", tr(m.group(i + 1), depth + 1));
            return out;
        }
        return text;
    }
}
