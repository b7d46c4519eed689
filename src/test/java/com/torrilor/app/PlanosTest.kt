/*
 * Tests the Planos and Configurações tabs through the JavaScript bridge of each tab's WebView. A
 * test opens the screen, clicks the tab to get its WebView and logs in with entrar. Between
 * requests it seeds PainelDeMentira or registers the caixa over the Conta bridge, so each reply
 * reflects the state built so far. Links the app opens outside are read from the next started
 * activity, after an esperar wait where the opening can come later than the reply. The last test
 * checks the defaults of PonteDoPainel.Args and the reply to an unknown method.
 */
package com.torrilor.app

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import caixa.CaixaDoAparelho
import com.torrilor.app.Ajudantes.abrir
import com.torrilor.app.Ajudantes.entrar
import com.torrilor.app.Ajudantes.esperar
import com.torrilor.app.Ajudantes.pedir
import com.torrilor.app.Ajudantes.telaDeConta
import com.torrilor.app.Ajudantes.webDaAba
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import painel.PainelDeMentira

/** Os Planos (da Vitrine e do caixa) e as Configurações, pela ponte de cada aba. */
@RunWith(RobolectricTestRunner::class)
class PlanosTest {

    /**
     * The exact error the tabs must give while the logged-in account has no Vitrine shop.
     */
    private val semLoja = "a sua conta ainda não tem uma loja na Vitrine — abra a aba Vitrine e crie a sua loja primeiro"

    /**
     * Clicks the tab button, then looks up the WebView for that tab name. The !! fails the test if
     * the click did not create it.
     */
    private fun aba(tela: TelaWeb, id: Int, aba: String): WebView {
        tela.findViewById<TextView>(id).performClick()
        return webDaAba(tela, aba)!!
    }

    /**
     * Takes the next started activity, which must be ACTION_VIEW, and returns its URL.
     */
    private fun abertoLaFora(tela: TelaWeb): String {
        val intencao = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intencao.action)
        return intencao.dataString!!
    }

    @Test
    fun planosDaVitrine() {
        val tela = abrir()
        val planos = aba(tela, R.id.abaPlanos, "planos")
        assertFalse(pedir(planos, "planos.estado").optBoolean("logado"))
        entrar(tela)
        // Logged in but without a shop, the state says sem_loja and subscribing fails with
        // semLoja.
        assertTrue(pedir(planos, "planos.estado").optBoolean("sem_loja"))
        assertEquals(semLoja, pedir(planos, "planos.assinar", "mensal").optString("erro"))
        PainelDeMentira.criarLojaDaVitrine("ana@loja.example", "Bar da Ana", "1")

        val estado = pedir(planos, "planos.estado")
        assertEquals("Bar da Ana", estado.optString("loja"))
        assertFalse(estado.optBoolean("ativo"))
        // "mensal" with false gives a Pix charge of 4990 and a pix_id. verificar stays unpaid
        // until PainelDeMentira.pagarPix marks that id as paid.
        val pix = pedir(planos, "planos.assinar", "mensal", false)
        assertEquals(4990, pix.optInt("valor"))
        assertFalse(pedir(planos, "planos.verificar", pix.optString("pix_id")).optBoolean("pago"))
        PainelDeMentira.pagarPix(pix.optString("pix_id"))
        assertTrue(pedir(planos, "planos.verificar", pix.optString("pix_id")).optBoolean("pago"))
        assertTrue(pedir(planos, "planos.taxaPropria", true).optBoolean("taxa_propria"))

        assertFalse(pedir(planos, "planos.desconto").optBoolean("tem"))
        PainelDeMentira.darDesconto("ana@loja.example", 20)
        assertEquals(20, pedir(planos, "planos.desconto").optInt("percentual"))
        // With the 20 percent discount and true as second argument, the monthly value is 4990 ×
        // 0.8 = 3992.
        assertEquals(3992, pedir(planos, "planos.assinar", "mensal", true).optInt("valor"))
        assertEquals("DIV1", pedir(planos, "planos.divulgacao").optString("codigo"))
        assertEquals("ana@pix", pedir(planos, "planos.salvarPixDaDivulgacao", "ana@pix").optString("chave_pix"))

        // Creating the renewal returns init_point. The checkout link may open after the reply,
        // hence the wait before reading the started activity.
        assertTrue(pedir(planos, "planos.renovacaoVitrine", "criar", "mensal").optString("init_point").isNotEmpty())
        esperar { shadowOf(tela).peekNextStartedActivity() != null }
        assertTrue(abertoLaFora(tela).startsWith("https://www.mercadopago.example/subscriptions/checkout"))
        assertTrue(pedir(planos, "planos.renovacaoVitrine", "cancelar", "").optBoolean("cancelada"))
    }

    @Test
    fun planoDoCaixaPelosCobradoresEPeloCaixa() {
        val tela = abrir()
        val planos = aba(tela, R.id.abaPlanos, "planos")
        entrar(tela)
        // Before any caixa is registered, the PDV plan reports sem_resposta and subscribing asks
        // for the account to be linked first.
        assertTrue(pedir(planos, "planos.planoDoPdv").optBoolean("sem_resposta"))
        assertEquals("vincule sua conta do TorriLor primeiro", pedir(planos, "planos.assinarPdv", "2").optString("erro"))
        // pdv.registrar goes over the Conta bridge. Afterwards the PDV plan reports the dbId of
        // CaixaDoAparelho.
        assertTrue(pedir(telaDeConta(tela), "pdv.registrar", JSONObject().put("nomeLoja", "Bar"), segundos = 60).optBoolean("ok"))

        assertEquals(CaixaDoAparelho.dbId, pedir(planos, "planos.planoDoPdv").optString("db_id"))
        // O primeiro cobrador fora do ar: o segundo atende.
        PainelDeMentira.cobradoresFora += "cobrador-um.example"
        // Even with the first cobrador marked as down, the reply carries plano_id 2 and a pix_id.
        val pix = pedir(planos, "planos.assinarPdv", "2", false)
        assertEquals(2, pix.optInt("plano_id"))
        assertFalse(pedir(planos, "planos.verificarPdv", pix.optString("pix_id")).optBoolean("pago"))
        PainelDeMentira.cobradoresFora += "cobrador-dois.example"
        // Os dois fora: o erro do último, sem Pix.
        val nenhum = pedir(planos, "planos.assinarPdv", "2")
        assertTrue(nenhum.optString("erro").isNotEmpty() && !nenhum.has("pix_id"))

        // An empty action only reports the renewal state. criar makes it pendente and opens a
        // checkout carrying the caixa's dbId, and cancelar clears it.
        assertEquals("sem renovação", pedir(planos, "planos.renovacaoPdv", "", "").optString("estado"))
        assertEquals("pendente", pedir(planos, "planos.renovacaoPdv", "criar", "2").optString("estado"))
        esperar { shadowOf(tela).peekNextStartedActivity() != null }
        assertTrue(abertoLaFora(tela).contains("caixa=${CaixaDoAparelho.dbId}"))
        assertEquals("cancelada", pedir(planos, "planos.renovacaoPdv", "cancelar", "").optString("estado"))

        (shadowOf(planos).getJavascriptInterface("pontePainel") as PonteDoPainel).abrirAbaPdv()
        // abrirAbaPdv is called straight on the object registered as pontePainel. It must end with
        // a pdv tab WebView, and the wait allows for that to happen later.
        esperar { webDaAba(tela, "pdv") != null }
    }

    @Test
    fun configuracoesDoRecebimento() {
        val tela = abrir()
        // Before login, logado is false. Logged in but without a shop, both saving and connecting
        // refuse with semLoja.
        val config = aba(tela, R.id.abaConfig, "config")
        assertFalse(pedir(config, "config.estado").optBoolean("logado"))
        entrar(tela)
        assertEquals(semLoja, pedir(config, "config.salvar", "TOKEN-1234").optString("erro"))
        assertEquals(semLoja, pedir(config, "config.conectar").optString("erro"))
        val loja = PainelDeMentira.criarLojaDaVitrine("ana@loja.example", "Bar da Ana", "1")
        // With a shop but no registered caixa, the caixa part of the state and tokenDoCaixa both
        // report sem_pdv.
        assertTrue(pedir(config, "config.estado").getJSONObject("caixa").optBoolean("sem_pdv"))
        assertTrue(pedir(config, "config.tokenDoCaixa", "T").optBoolean("sem_pdv"))
        assertTrue(pedir(telaDeConta(tela), "pdv.registrar", JSONObject().put("nomeLoja", "Bar"), segundos = 60).optBoolean("ok"))

        // The token is sent with spaces around it and false as second argument. Only its last four
        // characters come back as final, and the recado says the caixa took the same token.
        val salvo = pedir(config, "config.salvar", " TOKEN-1234 ", false)
        assertEquals("1234", salvo.optString("final"))
        assertEquals("O seu TorriLor também passou a usar este token.", salvo.optString("recado"))
        val estado = pedir(config, "config.estado")
        // The state reply must not contain the full token.
        assertFalse(estado.toString().contains("TOKEN-1234"))
        assertTrue(estado.getJSONObject("vitrine").optBoolean("configurado"))
        assertTrue(estado.getJSONObject("caixa").optBoolean("configurado"))
        // Recebendo à parte, o caixa não ganha o token.
        assertEquals("", pedir(config, "config.salvar", "OUTRO-9999", true).optString("recado"))
        // tokenDoCaixa sets a token for the caixa alone.
        assertTrue(pedir(config, "config.tokenDoCaixa", "SO-DO-CAIXA").optBoolean("ok"))

        // conectar opens an outside link whose state parameter is the shop id.
        assertTrue(pedir(config, "config.conectar").optBoolean("ok"))
        assertTrue(abertoLaFora(tela).endsWith("state=${loja.id}"))
        // Marks the shop as connected, so desconectarMp below has a connection to undo.
        loja.conectado = true
        // Removing the token empties it on the shop, and the recado and the caixa's configurado
        // show the caixa stopped using it too.
        val tirado = pedir(config, "config.desconectarToken")
        assertEquals("O seu TorriLor também parou de usar este token.", tirado.optString("recado"))
        assertEquals("", loja.token)
        assertFalse(pedir(config, "config.estado").getJSONObject("caixa").optBoolean("configurado"))
        assertFalse(pedir(config, "config.desconectarMp").optBoolean("ainda_recebe"))
        assertFalse(loja.conectado)
        // The fiscal note status must give the reason "sem certificado digital".
        assertEquals("sem certificado digital", pedir(config, "config.notaFiscal").optString("motivo"))
    }

    @Test
    fun osArgumentosFaltandoTemPadraoEUmMetodoDesconhecidoResponde() {
        // Args reads a JSON array string. A null entry, an out-of-range index or text that is not
        // a list all give "" from texto. A non-boolean gives false from booleano, a non-object
        // gives an empty JSONObject from objeto, and veio is false for a null entry.
        val a = PonteDoPainel.Args("[null, 3, \"x\"]")
        assertEquals("", a.texto(0))
        assertEquals("3", a.texto(1))
        assertEquals("", a.texto(9))
        assertFalse(a.booleano(2))
        assertEquals(0, a.objeto(1).length())
        assertFalse(a.veio(0))
        assertTrue(a.veio(2))
        assertEquals("", PonteDoPainel.Args("não é lista").texto(0))

        val tela = abrir()
        // An unknown method name is answered with an error that quotes the name.
        assertEquals("não sei fazer \"planos.voar\"", pedir(telaDeConta(tela), "planos.voar").optString("erro"))
    }
}
