/*
 * Checks what a fresh TelaWeb start sets up: the tab labels, and the account screen over the tabs
 * when there is no session. It also covers session tokens sent only to the storefront origin and
 * the once-per-version update notice. The last case follows a chunked page download through
 * ArquivoDoPainel up to the share chooser. Preferences are written through the application context
 * before abrir, since abrir builds the activity that reads them.
 */
package com.torrilor.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.TextView
import com.torrilor.app.Ajudantes.abrir
import com.torrilor.app.Ajudantes.esperar
import com.torrilor.app.Ajudantes.webs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    private val contexto: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun semContaMostraAsAbasAVitrineEAbreAConta() {
        val tela = abrir()
        val rotulos = listOf(R.id.abaInicio, R.id.abaPdv, R.id.abaVitrine, R.id.abaWhatsapp, R.id.abaEncarte,
            R.id.abaLoja, R.id.abaConfig, R.id.abaPlanos, R.id.abaAjuda)
            .map { tela.findViewById<TextView>(it).text.toString() }
        // The labels are checked in layout order, and with no account the button reads "Conta".
        assertEquals(listOf("Início", "TorriLor", "Vitrine", "WhatsApp", "Encarte", "Loja", "Configurações", "Planos", "Ajuda"), rotulos)
        assertEquals("Conta", tela.findViewById<TextView>(R.id.botaoDaConta).text.toString())

        val vitrine = webs(tela).first { shadowOf(it).lastLoadedUrl == Abas.VITRINE }
        assertTrue(shadowOf(vitrine).getJavascriptInterface("SaidaDoPainel") is SaidaDoPainel)
        // Sem conta, a vitrine recebe a limpeza do localStorage.
        shadowOf(vitrine).webViewClient.onPageStarted(vitrine, Abas.VITRINE, null)
        assertTrue(shadowOf(vitrine).lastEvaluatedJavascript.contains("localStorage.removeItem(\"access_token\")"))

        // A Conta abre por cima, com a ponte.
        val conta = webs(tela).last()
        esperar { shadowOf(conta).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(conta).getJavascriptInterface("pontePainel") is PonteDoPainel)
        assertTrue(shadowOf(conta).lastLoadDataWithBaseURL.data.contains("window.contaDesktop"))
        assertTrue(shadowOf(conta).lastLoadDataWithBaseURL.data.contains("<title>Conta</title>"))
        // While the account screen covers the tabs, the tab bar is hidden.
        assertEquals(android.view.View.GONE, tela.findViewById<android.view.View>(R.id.barraDeAbas).visibility)
    }

    @Test
    fun comContaASessaoSoVaiParaAOrigemDaVitrine() {
        // Tokens and e-mail are seeded before abrir, so the activity starts with a session.
        contexto.getSharedPreferences("conta", Context.MODE_PRIVATE).edit()
            .putString("access_token", "acesso-123").putString("refresh_token", "renova-456")
            .putString("email", "ana@loja.example").putLong("access_em", System.currentTimeMillis()).commit()
        val tela = abrir()
        // The button shows the part of the e-mail before the @ under an icon.
        assertEquals("👤\nana", tela.findViewById<TextView>(R.id.botaoDaConta).text.toString())
        val vitrine = webs(tela).first { shadowOf(it).lastLoadedUrl == Abas.VITRINE }
        val cliente = shadowOf(vitrine).webViewClient
        // A page start on another origin must not get the tokens. On VITRINE, both tokens appear
        // as JSON string literals in the script.
        cliente.onPageStarted(vitrine, "https://outro.example/", null)
        assertNull(shadowOf(vitrine).lastEvaluatedJavascript?.takeIf { it.contains("acesso-123") })
        cliente.onPageStarted(vitrine, Abas.VITRINE, null)
        assertTrue(shadowOf(vitrine).lastEvaluatedJavascript.contains("\"acesso-123\""))
        assertTrue(shadowOf(vitrine).lastEvaluatedJavascript.contains("\"renova-456\""))
        // Com conta, a Conta não abre no arranque.
        assertTrue(webs(tela).none { shadowOf(it).getJavascriptInterface("pontePainel") != null })
    }

    @Test
    fun oAvisoDeVersaoSoApareceQuandoAVersaoMuda() {
        val ajustes = contexto.getSharedPreferences("painel", Context.MODE_PRIVATE)
        abrir()
        // Na primeira abertura, só guarda a versão.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The first start records the version without a dialog, and a second start with the same
        // version stays silent.
        assertEquals("1.0", ajustes.getString("versaoDoAviso", null))
        abrir()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // An older stored version makes the next start show a dialog naming the current version
        // and overwrite the key.
        ajustes.edit().putString("versaoDoAviso", "0.9").commit()
        abrir()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialogo).message.toString().contains("1.0"))
        assertEquals("1.0", ajustes.getString("versaoDoAviso", null))
    }

    @Test
    fun oArquivoDaPaginaChegaEmPedacosEFicaProntoParaCompartilhar() {
        val tela = abrir()
        val vitrine = webs(tela).first { shadowOf(it).lastLoadedUrl == Abas.VITRINE }
        val ponte = shadowOf(vitrine).getJavascriptInterface("ArquivoDoPainel") as ArquivoDoPainel
        fun b64(t: String) = Base64.encodeToString(t.toByteArray(), Base64.NO_WRAP)

        // A name with a path keeps only its last segment, so "../nota.txt" becomes nota.txt in the
        // arquivos folder.
        val id = ponte.comecar("../nota.txt", "text/plain")
        assertNotEquals("", id)
        assertTrue(ponte.pedaco(id, b64("Olá, ")))
        assertTrue(ponte.pedaco(id, b64("mundo")))
        // Bad base64 fails in the decoder before anything is appended, so the file keeps just the
        // two good chunks. An unknown id is refused too.
        assertFalse(ponte.pedaco(id, "isto não é base64!"))
        assertFalse(ponte.pedaco("outro", b64("x")))
        ponte.terminar(id)
        // esperar with a true condition just idles the main looper once, so the dialog shown after
        // terminar can be read.
        esperar { true }

        assertEquals("Olá, mundo", File(tela.cacheDir, "arquivos/nota.txt").readText())
        val dialogo = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialogo).message.toString().contains("nota.txt"))
        // Compartilhar manda o arquivo pelo FileProvider.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { true }
        val escolha = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        @Suppress("DEPRECATION")
        val envio = escolha.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals("content://com.torrilor.app.fotos/arquivos/nota.txt", envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // Desistir apaga o que veio pela metade.
        val outro = ponte.comecar("b.bin", "")
        assertTrue(ponte.pedaco(outro, b64("abc")))
        ponte.desistir(outro)
        assertFalse(ponte.pedaco(outro, b64("d")))
        assertFalse(File(tela.cacheDir, "arquivos/b.bin").exists())
    }
}
