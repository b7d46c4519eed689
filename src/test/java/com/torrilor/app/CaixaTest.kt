/*
 * Drives the PDV tab end to end against the fake backend and CaixaDoAparelho. It starts the
 * register server without an account and opens a one-time session and the exit page. It covers the
 * sem-pdv.html refusals and their action links, and creating, linking, unlinking and attaching a
 * register through the account bridge. It also checks publishing and hiding the menu, warming the
 * server at start, and how LigacaoComOPdv picks its connection file and limits link attempts.
 * Waits run up to 30 or 60 s for the register's slower steps.
 */
package com.torrilor.app

import android.content.Context
import android.widget.TextView
import caixa.CaixaDoAparelho
import com.sun.net.httpserver.HttpServer
import com.torrilor.app.Ajudantes.abrir
import com.torrilor.app.Ajudantes.entrar
import com.torrilor.app.Ajudantes.esperar
import com.torrilor.app.Ajudantes.pedir
import com.torrilor.app.Ajudantes.telaDeConta
import com.torrilor.app.Ajudantes.tocarNoLink
import com.torrilor.app.Ajudantes.webDaAba
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import painel.PainelDeMentira

/** As tarefas do caixa: a aba TorriLor, as recusas e as suas ações, criar/vincular/soltar, sair, cardápio. */
@RunWith(RobolectricTestRunner::class)
class CaixaTest {

    private fun tocarNoCaixa(tela: TelaWeb) = tela.findViewById<TextView>(R.id.abaPdv).performClick()

    private fun pdv(tela: TelaWeb) = webDaAba(tela, "pdv")!!

    /**
     * The PDV WebView's last loaded address is polled until it starts with the prefix, for up to
     * 30 s.
     */
    private fun esperarEndereco(tela: TelaWeb, comeco: String) =
        esperar(30) { shadowOf(pdv(tela)).lastLoadedUrl?.startsWith(comeco) == true }

    /** A conta entrada e o caixa com loja, criado pela Conta. */
    private fun contaComCaixa(tela: TelaWeb) {
        entrar(tela)
        // Registering through the account bridge creates the store and links it. vinculado must be
        // true, and the reply's JSON serves as the failure message.
        val r = pedir(telaDeConta(tela), "pdv.registrar", JSONObject().put("nomeLoja", "Bar da Ana").put("cnpj", "1"), segundos = 60)
        assertTrue(r.toString(), r.optBoolean("vinculado"))
    }

    @Test
    fun semContaAAbaSobeOCaixaEMostraATelaDele() {
        val tela = abrir()
        tocarNoCaixa(tela)
        esperarEndereco(tela, Abas.PDV)
        assertEquals(Abas.PDV, shadowOf(pdv(tela)).lastLoadedUrl)
        // Opening the tab once sets JA_USOU_O_CAIXA, which a later start reads to warm the server.
        assertTrue(tela.getSharedPreferences("painel", Context.MODE_PRIVATE).getBoolean(Abas.JA_USOU_O_CAIXA, false))

        // O caixa para: o próximo pedido sobe o servidor de novo.
        CaixaDoAparelho.parar()
        contaComCaixa(tela)
    }

    @Test
    fun comCaixaLigadoAAbaAbreASessaoESairLevaASaida() {
        val tela = abrir()
        contaComCaixa(tela)
        tocarNoCaixa(tela)
        // With a linked register the tab opens a session URL with a code. The code works once, so
        // a second call gets 403.
        esperarEndereco(tela, "${Abas.PDV}/api/painel/sessao?codigo=")
        val sessao = Rede.chamar(shadowOf(pdv(tela)).lastLoadedUrl)
        assertTrue(sessao.corpo.contains("aberto para ana@loja.example"))
        assertEquals(403, Rede.chamar(shadowOf(pdv(tela)).lastLoadedUrl).codigo)

        // Logging out from the account screen sends the tab to the exit URL and clears
        // CaixaDoAparelho.sessao.
        assertTrue(pedir(telaDeConta(tela), "conta.sair").optBoolean("ok"))
        esperarEndereco(tela, "${Abas.PDV}/api/painel/saida?codigo=")
        assertTrue(Rede.chamar(shadowOf(pdv(tela)).lastLoadedUrl).corpo.contains("Até logo"))
        assertEquals("", CaixaDoAparelho.sessao)
    }

    /** Espera a página sem-pdv.html com [trecho] na consulta. */
    private fun recusa(tela: TelaWeb, trecho: String) = esperar(30) {
        val pagina = shadowOf(pdv(tela)).lastLoadDataWithBaseURL
        pagina?.baseUrl == "file:///android_asset/sem-pdv.html" && pagina.data.contains(trecho)
    }

    @Test
    fun asRecusasMostramSemPdvESuasAcoes() {
        val tela = abrir()
        entrar(tela)
        // Sem loja no caixa: o primeiro login; a ação cria a loja do caixa pela Conta.
        tocarNoCaixa(tela)
        recusa(tela, "window.__consulta=\"estado=sem-conta&motivo=primeiro-login")
        // On the first-login refusal, the create and link actions open the account screen on its
        // pdv and pdv-ligar views.
        assertTrue(tocarNoLink(pdv(tela), "file:///android_asset/acao-criar-conta-pdv"))
        esperar { shadowOf(telaDeConta(tela)).lastEvaluatedJavascript?.contains("__telaDaConta(\"pdv\")") == true }
        assertTrue(tocarNoLink(pdv(tela), "file:///android_asset/acao-ligar-conta-pdv"))
        esperar { shadowOf(telaDeConta(tela)).lastEvaluatedJavascript?.contains("__telaDaConta(\"pdv-ligar\")") == true }

        // O caixa é de outra conta: sem vínculo, e o vínculo recusado.
        CaixaDoAparelho.loja = "Outra" to ""
        CaixaDoAparelho.dono = "outra@loja.example"
        assertTrue(tocarNoLink(pdv(tela), "file:///android_asset/acao-tentar-de-novo"))
        recusa(tela, "estado=sem-vinculo&motivo=vinculo")

        // A conta ligada a outro caixa: dois caixas; desvincular solta e abre a Conta no caixa.
        PainelDeMentira.conta("ana@loja.example")!!.pdvDbId = "db-do-computador"
        tocarNoLink(pdv(tela), "file:///android_asset/acao-tentar-de-novo")
        recusa(tela, "estado=dois-caixas&motivo=dois-caixas&aqui=${CaixaDoAparelho.dbId}&conta=db-do-computador")
        tocarNoLink(pdv(tela), "file:///android_asset/acao-desvincular-caixa")
        esperar { shadowOf(telaDeConta(tela)).lastEvaluatedJavascript?.contains("__telaDaConta(\"pdv\")") == true }
        assertEquals("", PainelDeMentira.conta("ana@loja.example")!!.pdvDbId)

        // Uma prova que o backend não conhece: a recusa com o erro, e abrir-conta abre a Conta.
        tela.getSharedPreferences("conta", Context.MODE_PRIVATE).edit().putString("access_token", "falsa").commit()
        val outra = Robolectric.buildActivity(TelaWeb::class.java).setup().get()
        tocarNoCaixa(outra)
        recusa(outra, "motivo=recusado&erro=prova%20inv%C3%A1lida")
        tocarNoLink(pdv(outra), "file:///android_asset/acao-abrir-conta")
        esperar { telaDeConta(outra).visibility == android.view.View.VISIBLE }
    }

    @Test
    fun criarVincularSoltarELigarOCaixaPelaConta() {
        val tela = abrir()
        contaComCaixa(tela)
        val conta = telaDeConta(tela)
        val ana = PainelDeMentira.conta("ana@loja.example")!!
        // After registering, the account's pdvDbId is the register's own dbId.
        assertEquals(CaixaDoAparelho.dbId, ana.pdvDbId)

        // Unlinking clears pdvDbId and linking sets it back. ligar checks the register account's
        // password and, when it matches, points the link at that account's database.
        assertTrue(pedir(conta, "pdv.desvincular").optBoolean("ok"))
        assertEquals("", ana.pdvDbId)
        assertTrue(pedir(conta, "pdv.vincular", segundos = 60).optBoolean("vinculado"))
        assertEquals(CaixaDoAparelho.dbId, ana.pdvDbId)

        PainelDeMentira.criarContaDoCaixa("balcao@loja.example", "do-caixa", "db-balcao")
        assertEquals("e-mail ou senha do caixa não conferem", pedir(conta, "pdv.ligar", "balcao@loja.example", "errada").optString("erro"))
        assertTrue(pedir(conta, "pdv.ligar", "balcao@loja.example", "do-caixa").optBoolean("ok"))
        assertEquals("db-balcao", ana.pdvDbId)
    }

    @Test
    fun oCardapioDoCaixaVaiParaAVitrineSaiEOWhatsappAvisa() {
        val tela = abrir()
        contaComCaixa(tela)
        val loja = PainelDeMentira.criarLojaDaVitrine("ana@loja.example", "Bar da Ana", "1")
        // Two dishes in the register's cardapio.json become two storefront dishes on publish and
        // none after hiding. The page hears each result through marcarCardapioNaVitrine.
        File(tela.filesDir, "smart_pdv/.pdv/cardapio.json").writeText(
            JSONArray().put(JSONObject().put("nome", "Pastel")).put(JSONObject().put("nome", "Caldo")).toString())
        tocarNoCaixa(tela)
        esperarEndereco(tela, "${Abas.PDV}/api/painel/sessao")
        val web = pdv(tela)

        assertTrue(tocarNoLink(web, "${Abas.PDV}/acao-publicar-cardapio"))
        esperar(30) { shadowOf(web).lastEvaluatedJavascript?.contains("marcarCardapioNaVitrine(true)") == true }
        assertEquals(2, loja.pratos.length())

        tocarNoLink(web, "${Abas.PDV}/acao-esconder-cardapio")
        esperar(30) { shadowOf(web).lastEvaluatedJavascript?.contains("marcarCardapioNaVitrine(false)") == true }
        assertEquals(0, loja.pratos.length())

        tocarNoLink(web, "${Abas.PDV}/acao-cardapio-whatsapp")
        // The whatsapp action answers the page with a call whose last argument is "warning".
        esperar { shadowOf(web).lastEvaluatedJavascript?.contains("\"warning\")") == true }
    }

    @Test
    fun quemJaUsouOCaixaOTemAquecidoNoArranque() {
        val ajustes = RuntimeEnvironment.getApplication().getSharedPreferences("painel", Context.MODE_PRIVATE)
        // The saved tab is vitrine and versaoVista matches the version, so the start stays off the
        // PDV tab. The flag alone still has to bring the server up.
        ajustes.edit().putBoolean(Abas.JA_USOU_O_CAIXA, true).putString("ultimaAba", "vitrine")
            .putString("versaoVista", "1.0").commit()
        abrir()
        esperar(30) { Rede.chamar(Abas.PDV).ok }
    }

    @Test
    fun aLigacaoLeOPrimeiroArquivoValidoETentaVincularUmaVez() {
        val dir = Files.createTempDirectory("pdv").toFile()
        // candidatos returns the connection files in the order they are tried. With none present
        // ligacao is null, and entrar reports sem-sessao for an empty proof before sem-ligacao.
        val (primeiro, segundo, terceiro) = LigacaoComOPdv.candidatos(dir)
        assertEquals(null, LigacaoComOPdv.ligacao(dir))
        assertEquals(LigacaoComOPdv.Resultado.Nao("sem-sessao"), LigacaoComOPdv.entrar(dir, ""))
        assertEquals(LigacaoComOPdv.Resultado.Nao("sem-ligacao"), LigacaoComOPdv.entrar(dir, "prova"))
        terceiro.parentFile!!.mkdirs(); terceiro.writeText("{\"chave\":\"c3\"}")
        segundo.parentFile!!.mkdirs(); segundo.writeText("{\"chave\":\"\",\"porta\":7}")
        // Invalid JSON and an empty chave are skipped, so the third file wins. With no porta it
        // gets 5001.
        primeiro.parentFile!!.mkdirs(); primeiro.writeText("não é json")
        // O primeiro e o segundo não servem; o terceiro vale, com a porta 5001 de sempre.
        assertEquals("c3" to 5001, LigacaoComOPdv.ligacao(dir))

        // Uma ponte que sempre deixa tentar o vínculo: ele é tentado uma vez só.
        var vinculos = 0
        // The local HTTP server on an ephemeral port answers every path with success,
        // pode_retentar_vinculo and precisa_vinculo all true. It counts requests whose path ends
        // in vincular.
        val ponte = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { t ->
                if (t.requestURI.path.endsWith("vincular")) vinculos++
                val corpo = "{\"success\":true,\"pode_retentar_vinculo\":true,\"precisa_vinculo\":true}".toByteArray()
                t.sendResponseHeaders(200, corpo.size.toLong()); t.responseBody.use { it.write(corpo) }
            }
            start()
        }
        primeiro.writeText("{\"chave\":\"c1\",\"porta\":${ponte.address.port}}")
        // Even though each answer allows a retry, entrar stops with vinculo after a single
        // vincular request.
        assertEquals(LigacaoComOPdv.Resultado.Nao("vinculo"), LigacaoComOPdv.entrar(dir, "prova"))
        assertEquals(1, vinculos)
        ponte.stop(0)
    }
}
