/*
 * Checks PushTr.tr, which leaves texts unchanged unless the lang preference is en, then maps known
 * phrases and sentence patterns to English and passes unknown text through.
 */
package io.github.solvanor.hiteacher;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTrTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void portugueseLeavesTextsAsTheyAre() {
        assertEquals("Novo recado", PushTr.tr(app, "Novo recado"));
    }

    @Test
    public void englishTranslatesFormatsAndTheirArguments() {
        AppBridge.prefs(app).edit().putString("lang", "en").commit();
        assertEquals("New message", PushTr.tr(app, "Novo recado"));
        // Patterns keep their captured parts, such as the name and the weekday, as they came.
        assertEquals("Ana said they'll miss the lesson on seg", PushTr.tr(app, "Ana avisou que vai faltar na aula de seg"));
        assertEquals("Ana said they'll miss a lesson", PushTr.tr(app, "Ana avisou que vai faltar"));
        assertEquals("Your lesson on seg at 10h was canceled", PushTr.tr(app, "Sua aula de seg às 10h foi cancelada"));
        assertEquals("Bom dia", PushTr.tr(app, "Bom dia"));
        // Captured arguments are translated again, but only three levels deep, so of four nested
        // prefixes the last stays in Portuguese.
        assertEquals("Notice from Notice from Notice from Aviso de Ana",
            PushTr.tr(app, "Aviso de Aviso de Aviso de Aviso de Ana"));
    }
}
