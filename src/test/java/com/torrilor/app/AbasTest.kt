/*
 * Drives the whole TelaWeb activity under Robolectric and checks its tabs end to end. The cases
 * cover each tab's page and the restored tab on the next start, the error and blank-page notices
 * with retry, and the help anchor and store tab fed from the backend. They also cover the
 * storefront exit bridge, links, new windows, JavaScript dialogs, permissions and the order Back
 * follows. Ajudantes opens the activity against the fake backend, and esperar pumps the main
 * looper while the app's threads finish.
 */
package com.torrilor.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import com.torrilor.app.Ajudantes.abrir
import com.torrilor.app.Ajudantes.entrar
import com.torrilor.app.Ajudantes.esperar
import com.torrilor.app.Ajudantes.telaDeConta
import com.torrilor.app.Ajudantes.tocarNoLink
import com.torrilor.app.Ajudantes.vitrine
import com.torrilor.app.Ajudantes.webDaAba
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import painel.PainelDeMentira

/** As abas, a Ajuda, a Loja, a sessão e a ponte da Vitrine, os links e diálogos das páginas, e o Voltar. */
@RunWith(RobolectricTestRunner::class)
class AbasTest {

    private fun tocar(tela: TelaWeb, id: Int) = tela.findViewById<TextView>(id).performClick()

    private fun aviso(tela: TelaWeb) = tela.findViewById<TextView>(R.id.aviso)

    @Test
    fun cadaAbaAbreOSeuEnderecoEAUltimaVolta() {
        val tela = abrir()
        tela.findViewById<TextView>(R.id.botaoDaConta).performClick()
        tocar(tela, R.id.abaEncarte)
        // Encarte and Loja load remote addresses, so lastLoadedUrl is set at once. The local pages
        // below are read on another thread and arrive through loadDataWithBaseURL, which is why
        // the test waits for their title.
        assertEquals(Abas.ENCARTE, shadowOf(webDaAba(tela, "encarte")).lastLoadedUrl)
        tocar(tela, R.id.abaLoja)
        assertEquals("${Abas.LOJA}/", shadowOf(webDaAba(tela, "loja")).lastLoadedUrl)
        for ((id, aba, titulo) in listOf(Triple(R.id.abaConfig, "config", "Configurações"),
                Triple(R.id.abaPlanos, "planos", "Planos"), Triple(R.id.abaWhatsapp, "whatsapp", "WhatsApp"))) {
            tocar(tela, id)
            val web = webDaAba(tela, aba)!!
            esperar { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("<title>$titulo</title>") == true }
            // The bridge shortcut script must open the head, ahead of the page's own scripts. A
            // PonteDoPainel must also be attached as pontePainel.
            assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<head><script>${PonteDoPainel.ATALHO}"))
            assertTrue(shadowOf(web).getJavascriptInterface("pontePainel") is PonteDoPainel)
        }
        // Na próxima abertura volta a última aba; com a versão mudada, o Início.
        val outra = Robolectric.buildActivity(TelaWeb::class.java).setup().get()
        assertEquals(View.VISIBLE, webDaAba(outra, "whatsapp")!!.visibility)
        // Writing an older versaoVista makes the next start land on Início, the abaInicial rule
        // checked in AbasRegrasTest.
        outra.getSharedPreferences("painel", Context.MODE_PRIVATE).edit().putString("versaoVista", "0.9").commit()
        val depois = Robolectric.buildActivity(TelaWeb::class.java).setup().get()
        assertEquals(Abas.INICIO, shadowOf(webDaAba(depois, "inicio")).lastLoadedUrl)
    }

    @Test
    fun umErroOuUmaPaginaEmBrancoViramRecadoETocarTentaDeNovo() {
        val tela = abrir()
        tocar(tela, R.id.abaEncarte)
        val web = webDaAba(tela, "encarte")!!
        val cliente = shadowOf(web).webViewClient
        // A main-frame error, even with a null error object, shows the notice. Tapping the notice
        // is the retry: it hides the notice and shows the WebView again.
        cliente.onReceivedError(web, Ajudantes.pedidoDe(Abas.ENCARTE), null)
        esperar { aviso(tela).visibility == View.VISIBLE }
        assertTrue(aviso(tela).text.startsWith("Não consegui abrir esta aba."))
        aviso(tela).performClick()
        assertEquals(View.GONE, aviso(tela).visibility)
        assertEquals(View.VISIBLE, web.visibility)

        cliente.onPageFinished(web, Abas.ENCARTE)
        // After onPageFinished the app keeps evaluating a script. Answering "0|0" ten times, with
        // 3 s of idle each (30 simulated seconds), is what raises the blank-page notice.
        repeat(10) {
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"0|0\"")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        assertTrue(aviso(tela).text.startsWith("Esta aba carregou, mas não desenhou nada."))
        // A página que pinta depois tira o recado da tela branca.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"12|40\"")
        esperar { aviso(tela).visibility == View.GONE }
    }

    @Test
    fun ajudaLojaESaidaPelaVitrine() {
        val tela = abrir()
        val loja = PainelDeMentira.criarLojaDaVitrine("ana@loja.example", "Bar da Ana", "1")
        entrar(tela)
        val web = vitrine(tela)
        tocar(tela, R.id.abaAjuda)
        // The help tab acts on the storefront WebView by setting its location hash to the help
        // anchor.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("window.location.hash = '${Abas.ANCORA_DA_AJUDA}'"))

        // A Loja relê a chave no backend e vai ao endereço da loja da conta.
        tocar(tela, R.id.abaLoja)
        val aba = webDaAba(tela, "loja")!!
        // The expected address carries the id and key the fake backend created. So the tab must
        // have fetched them after login.
        esperar { shadowOf(aba).lastLoadedUrl == Abas.enderecoDaLoja(loja.id, loja.chave) }

        val saida = shadowOf(web).getJavascriptInterface(SaidaDoPainel.NOME) as SaidaDoPainel
        // The id "x" is refused. A longer id with its key is accepted, and the Loja tab goes
        // straight to that store with the key in the query.
        assertFalse(saida.lojaEscolhida("x", "chave-da-loja"))
        assertTrue(saida.lojaEscolhida("outra-loja", "chave-da-outra"))
        esperar { shadowOf(aba).lastLoadedUrl == "${Abas.LOJA}/stores/outra-loja?chave=chave-da-outra" }

        // With the storefront WebView on a foreign origin, both bridge calls return false. Back on
        // VITRINE, sair succeeds, the account button reverts to "Conta" and the stored session is
        // gone.
        web.loadUrl("https://outro.example/")
        assertFalse(saida.lojaEscolhida("mais-uma-loja", ""))
        assertFalse(saida.sair())
        web.loadUrl(Abas.VITRINE)
        assertTrue(saida.sair())
        esperar { tela.findViewById<TextView>(R.id.botaoDaConta).text == "Conta" }
        assertFalse(ContaDoPainel(tela).logado)
    }

    @Test
    fun linksJanelasDialogosEPermissoes() {
        val tela = abrir()
        val web = vitrine(tela)
        // true means the app took the link: a foreign host goes out through ACTION_VIEW. The
        // storefront host stays in the WebView, and the shortcut action from Encarte switches to
        // the storefront tab.
        assertTrue(tocarNoLink(web, "https://outro.example/x"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(tela).nextStartedActivity.action)
        assertFalse(tocarNoLink(web, "https://app.painelvendas.example/produtos"))
        tocar(tela, R.id.abaEncarte)
        assertTrue(tocarNoLink(webDaAba(tela, "encarte")!!, "https://painelvendas.example/acao-abrir-aba-vitrine"))
        esperar { web.visibility == View.VISIBLE }

        // Uma janela nova só passa o endereço para fora.
        val cromo = shadowOf(web).webChromeClient
        val transporte = web.WebViewTransport()
        // onCreateWindow accepts the popup. The WebView placed in the transport passes the address
        // it is asked to open to an outside activity.
        assertTrue(cromo.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transporte)))
        tocarNoLink(transporte.webView, "https://loja.example/pedido")
        assertEquals("https://loja.example/pedido", shadowOf(tela).nextStartedActivity.dataString)

        // Idling before the click lets the dialog appear, and idling after lets its answer reach
        // the JsResult.
        val clicar = { botao: Int ->
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val respostas = mutableListOf<String>()
        val recebedor = JsResult.ResultReceiver { r -> respostas += "${r.result}:" + ((r as? JsPromptResult)?.stringResult ?: "") }
        cromo.onJsAlert(web, "", "Olá", JsResult(recebedor))
        clicar(AlertDialog.BUTTON_POSITIVE)
        val confirmacao = JsResult(recebedor)
        cromo.onJsConfirm(web, "", "Certeza?", confirmacao)
        clicar(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirmacao).wasCancelled())
        cromo.onJsPrompt(web, "", "Nome?", "Ana", JsPromptResult(recebedor))
        clicar(AlertDialog.BUTTON_POSITIVE)
        // The cancelled confirm is checked through wasCancelled. The list holds the alert's and
        // the prompt's answers, with the prompt returning its default text.
        assertEquals(listOf("true:", "true:Ana"), respostas)

        // Câmera e localização só com a permissão do aparelho.
        val dados = mutableListOf<String>()
        val pedido = object : PermissionRequest() {
            override fun getOrigin() = android.net.Uri.parse(Abas.VITRINE)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(r: Array<out String>) { dados += "dá:" + r.joinToString() }
            override fun deny() { dados += "nega" }
        }
        val lugar = GeolocationPermissions.Callback { _, pode, _ -> dados += "lugar:$pode" }
        // Without device permissions the page request is denied, location is refused and CAMERA is
        // requested from the system. After camera and coarse location are granted, only video
        // capture reaches grant.
        cromo.onPermissionRequest(pedido)
        assertEquals(Manifest.permission.CAMERA, shadowOf(tela).lastRequestedPermission.requestedPermissions[0])
        cromo.onGeolocationPermissionsShowPrompt(Abas.ORIGEM_DA_VITRINE, lugar)
        shadowOf(tela.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)
        cromo.onPermissionRequest(pedido)
        cromo.onGeolocationPermissionsShowPrompt(Abas.ORIGEM_DA_VITRINE, lugar)
        assertEquals(listOf("nega", "lugar:false", "dá:${PermissionRequest.RESOURCE_VIDEO_CAPTURE}", "lugar:true"), dados)
    }

    @Test
    fun voltarFechaAContaVoltaNaAbaVaiAVitrineESai() {
        val tela = abrir()
        val voltar = { tela.onBackPressedDispatcher.onBackPressed(); shadowOf(Looper.getMainLooper()).idle() }
        // Back first hides the account screen, then steps back in a tab's history, then returns to
        // the storefront. Only a Back pressed on the storefront finishes the activity.
        voltar()
        assertEquals(View.GONE, telaDeConta(tela).visibility)
        tocar(tela, R.id.abaEncarte)
        val encarte = webDaAba(tela, "encarte")!!
        shadowOf(encarte).setCanGoBack(true)
        voltar()
        assertEquals(1, shadowOf(encarte).goBackInvocations)
        shadowOf(encarte).setCanGoBack(false)
        voltar()
        assertEquals(View.VISIBLE, vitrine(tela).visibility)
        assertFalse(tela.isFinishing)
        voltar()
        assertTrue(tela.isFinishing)
    }

    @Test
    fun todoMetodoQueAsPaginasChamamEstaNoAtalho() {
        // Each "window.<name> = { ... }" block of ATALHO maps to the set of its "name: function"
        // entries. A block is matched only if it ends with a newline, two spaces and "};".
        val objetos = Regex("window\\.(\\w+) = \\{(.*?)\\n  \\};", RegexOption.DOT_MATCHES_ALL).findAll(PonteDoPainel.ATALHO)
            .associate { it.groupValues[1] to Regex("(\\w+): function").findAll(it.groupValues[2]).map { m -> m.groupValues[1] }.toSet() }
        val assets = File("src/main/assets").listFiles { f -> f.name.endsWith(".html") || f.name.endsWith(".js") }!!
        val chamadas = assets.flatMap { Regex("(\\w+Desktop)\\.(\\w+)\\(").findAll(it.readText()).map { m -> m.groupValues[1] to m.groupValues[2] }.toList() }
        // The assets path is relative to the module directory. Requiring more than 30 calls stops
        // an empty or misdirected scan from passing silently.
        assertTrue(chamadas.size > 30)
        for ((objeto, metodo) in chamadas) assertTrue("$objeto.$metodo", metodo in objetos[objeto].orEmpty())
    }
}
