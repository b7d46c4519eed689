package com.torrilor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray

// A moldura do painel: as abas em baixo, o botão da conta em cima, a tela da Conta por cima de tudo
// e o caixa (PDV) que roda num servidor local.
class TelaWeb : AppCompatActivity() {

    private lateinit var conteudo: FrameLayout
    private lateinit var aviso: TextView
    private lateinit var barraDeAbas: LinearLayout

    private lateinit var conta: ContaDoPainel
    private var telaDeConta: WebView? = null
    private var botaoDaConta: TextView? = null
    // Evita abrir duas esperas pelo caixa ao mesmo tempo.
    private var esperandoOCaixa = false

    /**
     * lazy defers the lookup until the Context is attached. A plain initialiser would run during
     * construction.
     */
    private val ajustes by lazy { getSharedPreferences("painel", Context.MODE_PRIVATE) }

    private val webs = HashMap<String, WebView>()
    private val recados = HashMap<String, String>()
    private val botoes = HashMap<String, TextView>()
    private var abaAtual = ""

    // Loja escolhida à mão; quando existe, vence a loja da conta.
    private var lojaDaAba: Pair<String, String>? = null
    private fun enderecoDaLojaAgora(): String {
        val manual = lojaDaAba
        if (manual != null) return Abas.enderecoDaLoja(manual.first, manual.second)
        return Abas.enderecoDaLoja(conta.storeId, conta.lojaChave)
    }

    fun aLojaEscolhida(id: String, chave: String) {
        val anterior = lojaDaAba
        lojaDaAba = Pair(id, chave)
        // A mesma loja de antes: nada a recarregar.
        if (anterior != null && anterior.first == id && anterior.second == chave) return
        val loja = webs["loja"] ?: return
        val destino = enderecoDaLojaAgora()
        if (loja.url == destino) return
        loja.loadUrl(destino)
    }

    // Leva a aba da loja ao endereço atual e, com conta ligada a uma loja, relê a chave no servidor.
    private fun acertarAAbaDaLoja() {
        levarAAbaDaLojaPara(enderecoDaLojaAgora())
        // Without a signed-in account tied to a store, the first address is final.
        if (!conta.logado || conta.storeId.isEmpty()) return
        Thread {
            try {
                conta.relerAChaveDaLoja()
                // The address is recomputed after the reread, since the store key may have
                // changed. Any failure leaves the tab at the first address.
                val destino = enderecoDaLojaAgora()
                runOnUiThread { levarAAbaDaLojaPara(destino) }
            } catch (_: Exception) {}
        }.start()
    }

    // Só troca o endereço da aba da loja quando ela ainda não está no destino e pode sair de onde está.
    private fun levarAAbaDaLojaPara(destino: String) {
        val loja = webs["loja"] ?: return
        val atual = loja.url ?: ""
        if (destino == atual) return
        if (!Abas.podeSairDoLugar(atual, destino)) return
        loja.loadUrl(destino)
    }

    // Avisa a página de que a aba dela voltou a ficar visível.
    private fun avisarQueApareceu(aba: String) {
        val web = webs[aba] ?: return
        web.evaluateJavascript("window.__abaFicouVisivel && window.__abaFicouVisivel()", null)
    }

    // Com a vitrine já carregada, só muda a âncora; senão carrega o endereço direto.
    private fun abrirAtalhoNaVitrine(ancora: String, direto: String) {
        trocarDeAba("vitrine")
        val web = webs["vitrine"] ?: return
        // A vitrine that has never loaded has no page to receive a hash change. Otherwise setting
        // the hash avoids a full reload.
        if (web.url.isNullOrEmpty()) web.loadUrl(direto)
        else web.evaluateJavascript("try { window.location.hash = '$ancora'; } catch (e) {}", null)
    }

    private fun abrirAAjuda() = abrirAtalhoNaVitrine(Abas.ANCORA_DA_AJUDA, Abas.AJUDA)

    fun trocarDeAbaDeFora(id: String) = runOnUiThread {
        fecharTelaDeConta()
        trocarDeAba(id)
    }

    // Recarrega as abas que são telas locais do aplicativo.
    private fun recarregarAsNossasPaginas() {
        Abas.LOCAIS.forEach { (aba, arquivo) ->
            val web = webs[aba] ?: return@forEach
            abrirTelaLocal(web, arquivo)
        }
    }

    /**
     * registerForActivityResult must run before the activity starts, which is why these are
     * property initialisers.
     */
    private val pedirCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Depois de perguntar pela câmera, abre o seletor que estava à espera, com a câmera só se ela foi concedida.
    private val pedirCameraParaFoto = registerForActivityResult(ActivityResultContracts.RequestPermission()) { concedido ->
        val seletor = seletorEsperandoPermissao
        seletorEsperandoPermissao = null
        if (seletor == null) {
            escolherArquivo?.onReceiveValue(null)
            escolherArquivo = null
            return@registerForActivityResult
        }
        // The camera is only offered if it was just granted. The chooser opens either way.
        abrirSeletorDeArquivo(seletor, concedido)
    }
    private val pedirLocalizacao = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    // O callback de onShowFileChooser tem de ser sempre respondido (com null se cancelar ou der erro),
    // senão o envio de arquivos da página fica travado.
    private var escolherArquivo: ValueCallback<Array<Uri>>? = null

    private fun temConteudo(destino: Uri): Boolean = try {
        // At least one byte must be readable. A camera app that returns OK but writes nothing
        // leaves an empty file, and then the normal parseResult path is used.
        contentResolver.openInputStream(destino)?.use { it.read() != -1 } ?: false
    } catch (_: Exception) { false }

    private var fotoDaCamera: Uri? = null

    // Prepara o arquivo de destino da foto e a intenção da câmera; null se não houver app de câmera.
    private fun prepararACamera(): Intent? {
        return try {
            val pasta = File(cacheDir, "fotos").apply { mkdirs() }
            // Apaga as fotos anteriores para só guardar a última.
            pasta.listFiles()?.forEach { it.delete() }
            val ficheiro = File(pasta, "foto_${System.currentTimeMillis()}.jpg")
            // The authority must match the FileProvider declared for this package. Otherwise
            // getUriForFile throws and the camera is left out.
            val destino = FileProvider.getUriForFile(this, "$packageName.fotos", ficheiro)
            val intencao = EscolhaDeFoto.intencaoDaCamera(destino)
            // Without a camera app, fotoDaCamera stays unset and the chooser opens without a
            // camera.
            if (intencao.resolveActivity(packageManager) == null) return null
            fotoDaCamera = destino
            intencao
        } catch (_: Exception) {
            fotoDaCamera = null
            null
        }
    }

    /**
     * Abre o seletor de arquivos, com a câmera junto quando pedido.
     *
     * Devolve `false` se o seletor não puder ser aberto; nesse caso o callback já foi respondido com null.
     */
    private fun abrirSeletorDeArquivo(seletorBase: Intent, jaPerguntouACamera: Boolean): Boolean {
        val camera = if (jaPerguntouACamera) prepararACamera() else null
        return try {
            pedirArquivo.launch(EscolhaDeFoto.comACamera(seletorBase, camera, "Escolher foto"))
            true
        } catch (_: Exception) {
            escolherArquivo?.onReceiveValue(null)
            escolherArquivo = null
            fotoDaCamera = null
            false
        }
    }

    private val pedirArquivo = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultado ->
        val destino = fotoDaCamera
        // The prepared URI is taken and cleared first, so a later, unrelated result cannot reuse
        // it.
        fotoDaCamera = null

        // The prepared URI is only used when the result is OK, came from the camera and the file
        // actually has content.
        val arquivos = if (resultado.resultCode == Activity.RESULT_OK
            && destino != null
            && EscolhaDeFoto.veioDaCamera(resultado.data)
            && temConteudo(destino)
        ) {
            // A foto veio da câmera: entrega a URI que foi preparada para ela.
            arrayOf(destino)
        } else {
            WebChromeClient.FileChooserParams.parseResult(resultado.resultCode, resultado.data)
        }

        // parseResult devolve null se cancelado ou em erro.
        escolherArquivo?.onReceiveValue(arquivos)
        escolherArquivo = null
    }

    // Espera entre as verificações de que a página pintou alguma coisa, e quantas vezes verificar.
    private val ESPERA_DO_VIGIA_MS = 3000L
    private val TENTATIVAS_DO_VIGIA = 10

    // O servidor do caixa só é pedido de novo quando a thread dele acaba.
    private var servidorPedido = false

    private var telaPedida = ""

    private var seletorEsperandoPermissao: Intent? = null

    private var scriptDaVitrine: ScriptHandler? = null

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        setContentView(R.layout.tela_web)

        conteudo = findViewById(R.id.conteudo)
        aviso = findViewById(R.id.aviso)
        barraDeAbas = findViewById(R.id.barraDeAbas)
        conta = ContaDoPainel(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        botoes["inicio"] = findViewById(R.id.abaInicio)
        botoes["pdv"] = findViewById(R.id.abaPdv)
        botoes["vitrine"] = findViewById(R.id.abaVitrine)
        botoes["whatsapp"] = findViewById(R.id.abaWhatsapp)
        botoes["encarte"] = findViewById(R.id.abaEncarte)
        botoes["loja"] = findViewById(R.id.abaLoja)
        botoes["config"] = findViewById(R.id.abaConfig)
        botoes["planos"] = findViewById(R.id.abaPlanos)
        for ((aba, botao) in botoes) botao.setOnClickListener { trocarDeAba(aba) }
        findViewById<TextView>(R.id.abaAjuda).setOnClickListener { abrirAAjuda() }
        botaoDaConta = findViewById<TextView>(R.id.botaoDaConta).also {
            it.setOnClickListener { abrirTelaDeConta("") }
        }
        pintarOBotaoDaConta()
        aviso.setOnClickListener { recarregarAAbaAtual() }

        AvisoDeVersao.conferir(this, ajustes)

        // A vitrine é criada e carregada logo no arranque; as outras abas só quando visitadas.
        criarWeb("vitrine").loadUrl(Abas.VITRINE)

        val inicio = Abas.abaInicial(ajustes.getString("ultimaAba", null), ajustes.getString("versaoVista", null), versaoDoAplicativo())
        trocarDeAba(inicio)

        // Quem já usou o caixa tem o servidor aquecido em segundo plano desde o arranque.
        if (Abas.subirOCaixaNoArranque(ajustes.getBoolean(Abas.JA_USOU_O_CAIXA, false), inicio)) {
            // Throwable is caught so a failed warm-up cannot crash the app. The pdv tab retries
            // when it is opened.
            thread(name = "caixa-no-arranque", isDaemon = true) {
                try { subirECaixaNoAr() } catch (_: Throwable) { }
            }
        }

        // Sem conta, começa pela tela de Conta.
        if (!conta.logado) abrirTelaDeConta("")

        // Back first closes Conta, then moves back in the tab's history, then returns to vitrine,
        // and only from vitrine closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val web = webs[abaAtual]
                when {
                    telaDeConta?.visibility == View.VISIBLE -> fecharTelaDeConta()
                    web != null && web.canGoBack() -> web.goBack()
                    abaAtual != "vitrine" -> trocarDeAba("vitrine")
                    else -> finish()
                }
            }
        })
    }

    private fun versaoDoAplicativo(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    private fun trocarDeAba(aba: String) {
        // This is compared before abaAtual is overwritten. It separates a repeated tap from a real
        // switch.
        val jaEstavaLa = aba == abaAtual
        abaAtual = aba

        // Guarda a aba da frente e a versão vista, para a próxima abertura.
        ajustes.edit().putString("ultimaAba", aba).putString("versaoVista", versaoDoAplicativo()).apply()
        botoes.forEach { (a, b) -> b.setTextColor(if (a == aba) 0xFFFF5A36.toInt() else 0xFF8B96A8.toInt()) }
        // A tab not created yet is not in webs. It becomes visible when it is created below.
        webs.forEach { (a, w) -> w.visibility = if (a == aba) View.VISIBLE else View.GONE }

        avisarQueApareceu(aba)

        // This runs before the pdv branch returns early.
        if (aba == "loja") acertarAAbaDaLoja()

        if (aba == "pdv") {
            abrirOCaixa(jaEstavaLa)
            return
        }

        val web = webs[aba]
        if (web == null) {
            // Aba ainda não visitada: cria e carrega.
            abrirAbaSimples(aba)
            return
        }

        // Tocar de novo na aba que mostra um recado tenta carregá-la outra vez.
        if (jaEstavaLa && !recados[aba].isNullOrEmpty()) {
            abrirAbaSimples(aba)
            return
        }
        mostrarPagina(aba)
    }

    private fun recarregarAAbaAtual() {
        if (abaAtual == "pdv") abrirOCaixa(true)
        else abrirAbaSimples(abaAtual)
    }

    private fun abrirAbaSimples(aba: String) {
        val web = webs[aba] ?: criarWeb(aba)

        // The old message is cleared first, so a new error or blank-page check can set its own.
        recados[aba] = ""

        val local = Abas.LOCAIS[aba]
        when {
            local != null -> abrirTelaLocal(web, local)
            aba == "loja" -> web.loadUrl(enderecoDaLojaAgora())
            else -> web.loadUrl(Abas.endereco(aba))
        }
        mostrarPagina(aba)
    }

    // Mostra o recado guardado para a aba, ou a página dela se não houver recado.
    private fun mostrarPagina(aba: String) {
        val recado = recados[aba].orEmpty()
        if (recado.isEmpty()) {
            aviso.visibility = View.GONE
            webs[aba]?.visibility = View.VISIBLE
        } else {
            aviso.text = recado
            aviso.visibility = View.VISIBLE
            webs[aba]?.visibility = View.GONE
        }
    }

    // Confere se a página desenhou algo; depois de várias tentativas em branco, mostra um recado.
    private fun vigiarAPintura(aba: String, tentativa: Int = 1) {
        // pdv and Conta report their own state, and asset pages are not watched.
        if (aba == "pdv" || aba == "conta") return
        if (Abas.endereco(aba).startsWith("file:///android_asset/")) return
        val web = webs[aba] ?: return
        web.evaluateJavascript(
            "(function(){try{var c=document.body;return (c.innerText||'').trim().length + '|' + c.querySelectorAll('*').length;}catch(e){return '0|0';}})()"
        ) { valor ->
            val partes = valor.orEmpty().trim('"').split("|")
            val letras = partes.getOrNull(0)?.toIntOrNull() ?: 0
            val coisas = partes.getOrNull(1)?.toIntOrNull() ?: 0
            // Any visible text, or more than 3 elements inside body, counts as painted.
            if (letras > 0 || coisas > 3) {
                // Only the blank-page message is cleared here. Other messages, such as a load
                // error, stay.
                if (recados[aba] == recadoDaTelaBranca()) limparRecado(aba)
                return@evaluateJavascript
            }

            // With 10 attempts and 3000 ms between them, a page that stays blank gets the message
            // about 27 s (9 waits) after it finished loading.
            if (tentativa < TENTATIVAS_DO_VIGIA) {
                Handler(Looper.getMainLooper()).postDelayed({ vigiarAPintura(aba, tentativa + 1) }, ESPERA_DO_VIGIA_MS)
                return@evaluateJavascript
            }
            mostrarRecado(aba, recadoDaTelaBranca())
        }
    }

    // Inclui a versão do WebView do aparelho, quando se consegue ler do user agent.
    private fun recadoDaTelaBranca(): String {
        val versao = try {
            // Only the major Chrome number is kept. For example, "Chrome/120.0.6099" gives "120".
            Regex("Chrome/(\\d+)").find(WebSettings.getDefaultUserAgent(this))?.groupValues?.get(1).orEmpty()
        } catch (_: Exception) { "" }

        val sobreAVersao = if (versao.isNotEmpty())
            "\n\nO navegador interno deste aparelho é a versão $versao. Se ele estiver velho, atualizar o \"Android System WebView\" na Play Store costuma resolver."
        else ""

        return "Esta aba carregou, mas não desenhou nada.$sobreAVersao\n\nToque aqui para tentar de novo."
    }

    private fun limparRecado(aba: String) {
        runOnUiThread {
            recados[aba] = ""
            if (aba == abaAtual) mostrarPagina(aba)
        }
    }

    private fun mostrarRecado(aba: String, texto: String) {
        // This can be called from background threads and JavaScript callbacks. Switching to the
        // main thread keeps every write to recados there.
        runOnUiThread {
            recados[aba] = texto
            if (aba == abaAtual) mostrarPagina(aba)
        }
    }

    // Abre a tela de Conta por cima das abas; `qual` pede uma tela específica dentro dela.
    fun abrirTelaDeConta(qual: String) = runOnUiThread {
        val web = telaDeConta ?: criarTelaDeConta()
        web.visibility = View.VISIBLE
        barraDeAbas.visibility = View.GONE
        // url and originalUrl are both null only before anything was loaded, so entrar.html is not
        // reloaded over a screen already in use.
        if (web.url == null && web.originalUrl == null) abrirTelaLocal(web, "entrar.html")
        if (qual.isNotEmpty()) {
            telaPedida = qual
            // The `&&` guard makes this a no-op while the page has not yet defined the function.
            web.evaluateJavascript("window.__telaDaConta && window.__telaDaConta(${paraJs(qual)})", null)
        }
    }

    fun fecharTelaDeConta() = runOnUiThread {
        telaDeConta?.visibility = View.GONE
        barraDeAbas.visibility = View.VISIBLE
        // Clearing it stops later loads of the Conta page from jumping back to the screen asked
        // for earlier.
        telaPedida = ""
        mostrarPagina(abaAtual)
    }

    private fun criarTelaDeConta(): WebView {
        val web = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        configurar(web, "conta")

        // Entra por último, por cima de todas as abas.
        conteudo.addView(web)
        telaDeConta = web
        return web
    }

    fun aoMudarAConta() = runOnUiThread {
        pintarOBotaoDaConta()

        // The session script is registered again and the dashboard reloaded, so the vitrine picks
        // up the new account.
        val vitrine = webs["vitrine"]
        if (vitrine != null) {
            aplicarSessaoNaVitrine(vitrine)
            vitrine.loadUrl(Abas.VITRINE)
        }

        // Local pages are rebuilt so their bridge sees the new account state.
        recarregarAsNossasPaginas()
        if (!conta.logado) levarOCaixaASair()
        else renovarSessaoDoCaixa()
    }

    private fun pintarOBotaoDaConta() {
        val botao = botaoDaConta ?: return
        val email = conta.estado().optString("email", "")
        // This takes the part before '@', up to 10 characters. For example, "abcdefghijkl@x" shows
        // "abcdefghij".
        val nome = email.substringBefore('@').take(10)
        botao.text = if (conta.logado && nome.isNotEmpty()) "👤\n$nome" else getString(R.string.aba_conta)
    }

    // Com a conta desligada, leva o caixa ao endereço de saída; sem ele, renova a sessão.
    private fun levarOCaixaASair() {
        val web = webs["pdv"]
        // Without a pdv tab there is no open session to leave, so only the state is reset.
        if (web == null) {
            renovarSessaoDoCaixa()
            return
        }
        Thread {
            // This runs off the main thread. An empty address means there is no exit page, so the
            // session is renewed instead.
            val saida = LigacaoComOPdv.urlParaSair(filesDir)
            runOnUiThread {
                if (saida.isEmpty()) {
                    renovarSessaoDoCaixa()
                    return@runOnUiThread
                }
                recados["pdv"] = ""
                web.loadUrl(saida)
            }
        }.start()
    }

    fun renovarSessaoDoCaixa() = runOnUiThread {
        recados["pdv"] = ""
        webs["pdv"]?.loadUrl("about:blank")
        if (abaAtual == "pdv") abrirOCaixa(true)
    }

    // Abre o caixa: se já está no servidor local e sem recado, só mostra; senão sobe o servidor e entra.
    private fun abrirOCaixa(forcar: Boolean) {
        val web = webs["pdv"] ?: criarWeb("pdv")

        val emURL = web.url.orEmpty().startsWith(Abas.PDV)
        val semRecado = recados["pdv"].orEmpty().isEmpty()
        // Already on the local server and not forced: just show it. When forced, it is only
        // reloaded if a message is covering it.
        if (emURL && !forcar) { mostrarPagina("pdv"); return }
        if (emURL && semRecado) { mostrarPagina("pdv"); return }

        // The "starting" message is shown on every call. The flag then keeps a second waiting
        // thread from starting.
        mostrarRecado("pdv", getString(R.string.iniciando_pdv))
        if (esperandoOCaixa) return
        esperandoOCaixa = true
        thread(name = "espera-pdv", isDaemon = true) {
            try {
                if (subirECaixaNoAr()) entrarNoCaixa(web)
                else mostrarRecado("pdv", "O caixa demorou demais para iniciar.\n\nConfira a internet e toque aqui para tentar de novo.")
            } finally { esperandoOCaixa = false }
        }
    }

    // Garante o servidor do caixa no ar, esperando até `segundosDeEspera`. Bloqueia: chamar fora da thread principal.
    fun subirECaixaNoAr(segundosDeEspera: Int = 180): Boolean {
        // An already running server skips both the start request and the wait.
        if (respondeu()) return marcarQueUsaOCaixa()

        // servidorPedido is only read and written on the main thread, so subirServidor runs at
        // most once while its server thread lives, however many waits overlap.
        runOnUiThread {
            if (!servidorPedido) { servidorPedido = true; subirServidor() }
        }

        // Multiplying by 1000L keeps the arithmetic in Long. The default of 180 s gives roughly
        // 360 probes at 500 ms, and fewer if probes hit their timeouts.
        val ate = System.currentTimeMillis() + segundosDeEspera * 1000L
        while (System.currentTimeMillis() < ate) {
            if (respondeu()) return marcarQueUsaOCaixa()
            Thread.sleep(500)
        }
        return false
    }

    private fun marcarQueUsaOCaixa(): Boolean {
        // It is written once. Later calls only read the flag.
        if (!ajustes.getBoolean(Abas.JA_USOU_O_CAIXA, false))
            ajustes.edit().putBoolean(Abas.JA_USOU_O_CAIXA, true).apply()
        return true
    }

    // Com o servidor no ar, entra no caixa com o token da conta, ou mostra por que não deu.
    private fun entrarNoCaixa(web: WebView) {
        val token = conta.tokenValido()
        when (val r = LigacaoComOPdv.entrar(filesDir, token)) {
            is LigacaoComOPdv.Resultado.Va -> runOnUiThread {
                recados["pdv"] = ""
                web.loadUrl(r.url)
                if (abaAtual == "pdv") mostrarPagina("pdv")
            }
            is LigacaoComOPdv.Resultado.Nao ->
                if (r.motivo == "sem-sessao") runOnUiThread {
                    recados["pdv"] = ""
                    web.loadUrl(Abas.PDV)
                    if (abaAtual == "pdv") mostrarPagina("pdv")
                } else mostrarSemPdv(r.motivo, r.detalhe)
        }
    }

    private fun subirServidor() {
        // Python.start may only run once per process, hence the isStarted check.
        if (!Python.isStarted()) Python.start(AndroidPlatform(this))
        thread(name = "servidor-pdv", isDaemon = true) {
            try {
                Python.getInstance().getModule("pdv_launcher_android").callAttr("iniciar")
            } catch (e: Throwable) {
                // A failure to start is reported as a message on the pdv tab. The waiting loop in
                // subirECaixaNoAr still runs until its own timeout.
                mostrarRecado("pdv", "Não consegui iniciar o caixa.\n\n${e.message}")
            } finally {
                // The server failed or stopped: the next wait asks for it again.
                runOnUiThread { servidorPedido = false }
            }
        }
    }

    private fun respondeu(): Boolean = try {
        val conexao = URL(Abas.PDV).openConnection() as HttpURLConnection
        conexao.connectTimeout = 1500
        conexao.readTimeout = 1500
        conexao.requestMethod = "GET"
        val codigo = conexao.responseCode
        conexao.disconnect()
        // Any HTTP answer from 200 to 499 means the local server is up, since even a 404 proves it
        // is listening. A 5xx, a refused connection or a timeout (1.5 s each for connect and read)
        // counts as down.
        codigo in 200..499
    } catch (_: Exception) { false }

    // Carrega uma tela dos assets com o atalho da ponte no <head> e os scripts locais colados dentro.
    private fun abrirTelaLocal(web: WebView, arquivo: String) {
        thread(name = "tela-local", isDaemon = true) {
            val pagina = colarScriptsLocais(
                (lerAsset(arquivo)
                    ?: "<p style='color:#e6edf3;font:16px sans-serif;padding:24px'>Não consegui abrir esta tela.</p>")
                    .replaceFirst("<head>", "<head><script>${PonteDoPainel.ATALHO}</script>")
            )
            // The asset is read off the main thread, and the WebView is only touched back on it.
            // The asset base URL lets relative references in the page resolve to other assets.
            runOnUiThread { web.loadDataWithBaseURL("file:///android_asset/", pagina, "text/html", "utf-8", null) }
        }
    }

    // Troca cada <script src="x.js"> local pelo conteúdo do arquivo nos assets.
    private fun colarScriptsLocais(html: String): String =
        Regex("<script src=\"([^\"/:]+\\.js)\"></script>").replace(html) { achado ->
            lerAsset(achado.groupValues[1])?.let { "<script>$it</script>" } ?: achado.value
        }

    // A Conta e as telas locais recebem a ponte com o aplicativo.
    private fun precisaDaPonte(aba: String): Boolean =
        aba == "conta" || Abas.endereco(aba).startsWith("file:///android_asset/")

    private fun lerAsset(arquivo: String): String? = try {
        assets.open(arquivo).bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (_: Exception) { null }

    // Mostra a tela de por que o caixa não abriu; sem ela, um recado em texto.
    private fun mostrarSemPdv(motivo: String, detalhe: String) {
        val casco = lerAsset("sem-pdv.html")
        if (casco == null) {
            val detalheEntreParenteses = if (detalhe.isEmpty()) "" else "\n\n($detalhe)"
            mostrarRecado("pdv", Abas.recadoDoHandoff(motivo) + detalheEntreParenteses + "\n\nToque aqui para tentar de novo.")
            return
        }
        val pagina = casco.replaceFirst(
            "<head>",
            "<head><script>window.__consulta=${paraJs(Abas.consultaDoHandoff(motivo, detalhe))}</script>"
        )
        runOnUiThread {
            recados["pdv"] = ""
            webs["pdv"]?.loadDataWithBaseURL("file:///android_asset/sem-pdv.html", pagina, "text/html", "utf-8", null)
            if (abaAtual == "pdv") mostrarPagina("pdv")
        }
    }

    // Ações pedidas pelos botões da tela do caixa.
    private fun cuidarDaSentinelaDoCaixa(acao: String) = runOnUiThread {
        // Unknown actions are ignored.
        when (acao) {
            "abrir-conta" -> abrirTelaDeConta("")
            "criar-conta" -> abrirTelaDeConta("pdv")
            "tentar" -> abrirOCaixa(true)
            "ligar-conta" -> abrirTelaDeConta("pdv-ligar")
            "desvincular" -> soltarOCaixa()
        }
    }

    private fun soltarOCaixa() {
        thread(name = "soltar-caixa", isDaemon = true) {
            // Unlinking runs off the main thread. On success, the account-changed flow runs before
            // Conta opens on the "pdv" screen.
            val resposta = conta.desvincularPdv()
            runOnUiThread {
                if (!resposta.optBoolean("ok")) {
                    val erro = resposta.optString("erro")
                    mostrarRecado(
                        "pdv",
                        "Não consegui soltar a ligação agora.\n\n${erro.ifEmpty { "Confira a internet e tente de novo." }}"
                    )
                    return@runOnUiThread
                }
                aoMudarAConta()
                abrirTelaDeConta("pdv")
            }
        }
    }

    fun responderAPonte(origem: String, id: String, json: String) = runOnUiThread {
        // Origem "conta": a resposta vai para a janela da Conta; qualquer outra é por aba.
        val web = if (origem == "conta") telaDeConta else webs[origem]
        // A null web, meaning the tab was never created or Conta was never opened, drops the
        // answer silently. Both id and json go in as escaped string literals.
        web?.evaluateJavascript("window.__respostaDaPonte(${paraJs(id)}, ${paraJs(json)})", null)
    }

    // Passa à tela de Conta o andamento da subida do caixa.
    fun avisarOAndamento(passo: String) = runOnUiThread {
        telaDeConta?.evaluateJavascript("window.__andamentoDoCaixa && window.__andamentoDoCaixa(${paraJs(passo)})", null)
    }

    // Publica ou tira o cardápio do dia da Vitrine a partir do caixa e avisa o resultado no próprio caixa.
    private fun cuidarDoCardapio(destino: String) {
        if (destino == "whatsapp") {
            // Sending the cardápio to WhatsApp is not done from here. Only the warning is shown.
            recadoNoPdv("O disparo do cardápio é pelo SmartPainel no computador — aqui dá para publicar na Vitrine", "warning")
            return
        }
        val esconder = destino == "esconder"
        recadoNoPdv(if (esconder) "Tirando o cardápio da Vitrine…" else "Mandando o cardápio de hoje para a Vitrine…", "info")
        thread(name = "cardapio-do-dia", isDaemon = true) {
            val resposta = PonteDoPainel(this, conta, "pdv").publicarDaqui(esconder)
            runOnUiThread {
                if (!resposta.optBoolean("ok")) {
                    recadoNoPdv(resposta.optString("erro").ifEmpty { "Não deu para publicar." }, "error")
                    marcarCardapioNoPdv(null); return@runOnUiThread
                }
                // For example, publicados 5 and escondidos 2 show "5 prato(s) na Vitrine (2 saíram
                // do ar)." and mark it as published. With 0 published it is marked false.
                val escondidos = resposta.optInt("escondidos")
                if (esconder) {
                    recadoNoPdv(
                        if (escondidos > 0) "Cardápio fora da Vitrine ($escondidos prato(s) saíram). Publique de novo quando quiser." else "O cardápio já estava fora da Vitrine.",
                        "success"
                    )
                    marcarCardapioNoPdv(false); return@runOnUiThread
                }
                val quantosSairam = if (escondidos > 0) " ($escondidos saíram do ar)" else ""
                recadoNoPdv("${resposta.optInt("publicados")} prato(s) na Vitrine$quantosSairam.", "success")
                marcarCardapioNoPdv(resposta.optInt("publicados") > 0)
            }
        }
    }

    // Diz ao caixa se o cardápio está na Vitrine (null = não se sabe).
    private fun marcarCardapioNoPdv(publicado: Boolean?) {
        // Kotlin null maps to JavaScript null, meaning the state is unknown.
        val estado = when (publicado) { true -> "true"; false -> "false"; null -> "null" }
        webs["pdv"]?.evaluateJavascript("window.marcarCardapioNaVitrine && window.marcarCardapioNaVitrine($estado)", null)
    }

    private fun recadoNoPdv(texto: String, tipo: String) = runOnUiThread {
        webs["pdv"]?.evaluateJavascript(
            "window.showToast && window.showToast(${paraJs(texto)}, ${paraJs(tipo)})", null
        )
    }

    // Escapa com garantia qualquer texto para o código que vamos colar no WebView.
    private fun paraJs(texto: String): String {
        val json = JSONArray().put(texto).toString()
        // A one-element JSONArray serialises as ["…"], so dropping the first and last character
        // leaves a quoted, escaped string literal. For example, a"b becomes ["a\"b"] and then
        // "a\"b", which is ready to paste into JavaScript.
        return json.substring(1, json.length - 1)
    }

    private fun criarWeb(aba: String): WebView {
        val web = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Only the tab being switched to starts out visible.
            visibility = if (aba == abaAtual) View.VISIBLE else View.GONE
        }
        configurar(web, aba)
        if (aba == "vitrine") aplicarSessaoNaVitrine(web)
        // Entra por baixo da tela de Conta, se ela já existir.
        conteudo.addView(web, conteudo.indexOfChild(telaDeConta).coerceAtLeast(0))
        webs[aba] = web
        return web
    }

    // Registra o script de sessão da conta para rodar no começo de cada documento da vitrine.
    private fun aplicarSessaoNaVitrine(web: WebView) {
        val script = conta.injecaoParaAVitrine()
        if (script.isEmpty()) return
        // Where document-start scripts are unsupported, only the injection in onPageStarted
        // applies.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Troca o script anterior pelo novo.
            try { scriptDaVitrine?.remove() } catch (_: Exception) {}
            scriptDaVitrine = try {
                WebViewCompat.addDocumentStartJavaScript(
                    web, script, setOf(Abas.ORIGEM_DA_VITRINE)
                )
            } catch (_: Exception) { null }
        }
    }

    private fun configurar(web: WebView, aba: String) {
        val a = web.settings
        a.javaScriptEnabled = true
        a.domStorageEnabled = true
        a.databaseEnabled = true
        a.setMediaPlaybackRequiresUserGesture(false)
        // Multiple windows must be enabled for onCreateWindow to be called at all.
        a.setSupportMultipleWindows(true)
        a.javaScriptCanOpenWindowsAutomatically = true
        a.allowFileAccess = true
        a.allowContentAccess = true
        a.useWideViewPort = true
        a.loadWithOverviewMode = false
        a.builtInZoomControls = true
        a.displayZoomControls = false
        a.cacheMode = WebSettings.LOAD_DEFAULT
        a.setGeolocationEnabled(true)

        if (precisaDaPonte(aba)) web.addJavascriptInterface(PonteDoPainel(this, conta, aba), "pontePainel")

        if (aba == "vitrine") web.addJavascriptInterface(SaidaDoPainel(this, conta, web), SaidaDoPainel.NOME)

        if (aba == "vitrine") web.addJavascriptInterface(ArquivoDoPainel(this, web), "ArquivoDoPainel")

        web.webViewClient = object : WebViewClient() {
            // Order matters. The vitrine shortcut is honoured from any tab. Cardápio and sentinel
            // links only act inside pdv, and Conta only reacts to "fechar-conta". Returning false
            // keeps the navigation in this WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false

                if (Abas.eOAtalhoDaVitrine(url)) { trocarDeAbaDeFora("vitrine"); return true }

                val destinoDoCardapio = Abas.destinoDoCardapio(url)
                if (aba == "pdv" && destinoDoCardapio.isNotEmpty()) { cuidarDoCardapio(destinoDoCardapio); return true }

                val sentinela = Abas.acaoDaSentinela(url)
                if (aba == "pdv" && sentinela.isNotEmpty()) { cuidarDaSentinelaDoCaixa(sentinela); return true }
                if (aba == "conta" && sentinela == "fechar-conta") { fecharTelaDeConta(); return true }

                if (Abas.eDeCasa(url)) return false // endereço nosso: fica no WebView.
                abrirLaFora(url)                    // o resto abre noutro aplicativo.
                return true
            }

            // Injeta a sessão da conta logo no começo de cada página da vitrine.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Besides the registered script, the session is also injected here for pages of
                // the vitrine origin.
                if (aba != "vitrine" || !Abas.eAOrigemDaVitrine(url)) return
                val script = conta.injecaoParaAVitrine()
                if (script.isNotEmpty()) view?.evaluateJavascript(script, null)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // A tela de Conta pedida antes da página terminar é reenviada agora.
                if (aba == "conta" && telaPedida.isNotEmpty())
                    view?.evaluateJavascript("window.__telaDaConta && window.__telaDaConta(${paraJs(telaPedida)})", null)
                vigiarAPintura(aba)
            }

            // O PDV e a Conta tratam os próprios erros; nas outras abas, um erro da página principal vira recado.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only failures of the main document count. Errors on images, scripts and other
                // subresources are ignored.
                if (request == null || !request.isForMainFrame) return
                if (aba != "pdv" && aba != "conta")
                    mostrarRecado(aba, "Não consegui abrir esta aba.\n\nConfira a internet e toque aqui para tentar de novo.")
            }
        }

        web.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                val nome = URLUtil.guessFileName(url, contentDisposition, mimetype)
                puxarOArquivoDaPagina(web, url, nome, mimetype)
            } else abrirLaFora(url)
        }

        web.webChromeClient = object : WebChromeClient() {
            // Página pede câmera: concede só se o aparelho já deu a permissão; senão nega e pede a permissão.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                runOnUiThread {
                    // Only video capture is ever granted. A request without it is denied outright,
                    // and one that also asks for audio gets video alone.
                    val pedeCamera = request.resources.any { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
                    if (!pedeCamera) { request.deny(); return@runOnUiThread }
                    if (ContextCompat.checkSelfPermission(this@TelaWeb, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                    ) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    else {
                        // The page is refused this time. After the user allows the camera, the
                        // page has to ask again.
                        request.deny()
                        pedirCamera.launch(Manifest.permission.CAMERA)
                    }
                }
            }

            // Sem permissão de localização, nega a esta página e pede a permissão para a próxima vez.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?, callback: GeolocationPermissions.Callback?
            ) {
                callback ?: return
                val preciso = ContextCompat.checkSelfPermission(
                    this@TelaWeb, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val aproximado = ContextCompat.checkSelfPermission(
                    this@TelaWeb, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (!preciso && !aproximado) {
                    // Passing retain = false means the answer is not remembered, so every prompt
                    // is checked again.
                    callback.invoke(origin, false, false)
                    pedirLocalizacao.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                    return
                }
                callback.invoke(origin, true, false)
            }

            // Janelas novas nascem numa WebView descartável que só passa o endereço para fora.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, userGesture: Boolean, resultMsg: Message?): Boolean {
                // The temporary view is never added to the layout. Its first navigation is sent
                // out to another app. The destroy is posted so the view is not destroyed inside
                // its own callback.
                val temporaria = WebView(this@TelaWeb).apply { settings.javaScriptEnabled = true }
                temporaria.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(w: WebView?, request: WebResourceRequest?): Boolean {
                        request?.url?.let { abrirLaFora(it.toString()) }
                        Handler(Looper.getMainLooper()).post { temporaria.destroy() }
                        return true
                    }
                }
                // Without a transport there is nowhere to attach the view. Returning false tells
                // the page that no window opened.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                transport.webView = temporaria
                resultMsg.sendToTarget()
                return true
            }

            // Entrega a escolha de arquivo do site pelo seletor do Android, com a câmera quando o site aceita imagem.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Only one chooser callback can be pending. The old one is answered with null
                // before it is replaced.
                escolherArquivo?.onReceiveValue(null)   // responde o pedido anterior que ficou aberto.
                escolherArquivo = filePathCallback
                fotoDaCamera = null
                seletorEsperandoPermissao = null
                val seletorBase = fileChooserParams?.createIntent()
                if (fileChooserParams == null || seletorBase == null) {   // sem intenção base, nem o seletor nem a câmera.
                    escolherArquivo = null
                    filePathCallback?.onReceiveValue(null)
                    return false
                }
                // Só pedidos de imagem ganham a câmera.
                if (!EscolhaDeFoto.aceitaImagem(fileChooserParams.acceptTypes))
                    return abrirSeletorDeArquivo(seletorBase, jaPerguntouACamera = false)
                if (ContextCompat.checkSelfPermission(this@TelaWeb, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    // Com `capture`, vai direto à câmera.
                    val camera = if (fileChooserParams.isCaptureEnabled) prepararACamera() else null
                    // If launching the camera fails, the callback is answered with null and
                    // cleared, so the page is not left waiting.
                    if (camera != null) return try {
                        pedirArquivo.launch(camera)
                        true
                    } catch (_: Exception) {
                        escolherArquivo = null
                        fotoDaCamera = null
                        filePathCallback?.onReceiveValue(null)
                        false
                    }
                    return abrirSeletorDeArquivo(seletorBase, jaPerguntouACamera = true)
                }
                // Sem permissão de câmera: pede e abre o seletor quando a resposta chegar.
                seletorEsperandoPermissao = seletorBase
                pedirCameraParaFoto.launch(Manifest.permission.CAMERA)
                return true
            }

            // Diálogos de alert/confirm/prompt da página viram caixas nativas; cancelar sempre responde à página.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Returning true means the app answers the dialog. Every path calls confirm or
                // cancel, so the page does not hang.
                AlertDialog.Builder(this@TelaWeb).setMessage(message ?: "")
                    .setPositiveButton("OK") { _, _ -> result?.confirm() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@TelaWeb).setMessage(message ?: "")
                    .setPositiveButton("Sim") { _, _ -> result?.confirm() }
                    .setNegativeButton("Não") { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            override fun onJsPrompt(
                view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?
            ): Boolean {
                val entrada = EditText(this@TelaWeb).apply { setText(defaultValue ?: "") }
                AlertDialog.Builder(this@TelaWeb).setMessage(message ?: "")
                    .setView(entrada)
                    .setPositiveButton("OK") { _, _ -> result?.confirm(entrada.text.toString()) }
                    .setNegativeButton("Cancelar") { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }
        }
    }

    fun abrirLaFora(url: String) {
        // Without an app that can view the URL, startActivity throws and a message is shown
        // instead.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) { mostrarRecado(abaAtual, "Não achei um aplicativo pra abrir isso.") }
    }

    // Downloads blob:/data: só existem dentro da página: ela mesma lê o arquivo e o passa em pedaços
    // de base64 à ponte ArquivoDoPainel.
    private fun puxarOArquivoDaPagina(web: WebView, url: String, nomeFallback: String, mimeFallback: String) {
        web.evaluateJavascript(
            """
            (function () {
              var ponte = window.ArquivoDoPainel;
              if (!ponte) return;
              fetch(${paraJs(url)}).then(function (r) { return r.blob(); }).then(function (b) {
                var id = ponte.comecar(${paraJs(nomeFallback)}, b.type || ${paraJs(mimeFallback)});
                if (!id) return;
                var tamanhoDoPedaco = 512 * 1024, em = 0;
                (function proximo() {
                  if (em >= b.size) { ponte.terminar(id); return; }
                  var leitor = new FileReader();
                  leitor.onloadend = function () {
                    var texto = String(leitor.result), virgula = texto.indexOf(',');
                    if (virgula < 0 || !ponte.pedaco(id, texto.slice(virgula + 1))) { ponte.desistir(id); return; }
                    em += tamanhoDoPedaco; proximo();
                  };
                  leitor.onerror = function () { ponte.desistir(id); };
                  leitor.readAsDataURL(b.slice(em, Math.min(em + tamanhoDoPedaco, b.size)));
                })();
              }).catch(function () {});
            })();
            """.trimIndent(), null
        )
    }

    // Chamado pela ponte de arquivos quando um download terminou; oferece compartilhar o arquivo.
    fun arquivoGuardado(nome: String, arquivo: File, mime: String, emDownloads: Boolean) = runOnUiThread {
        val aviso = if (emDownloads) "Salvei em Downloads: $nome" else "$nome está pronto."
        AlertDialog.Builder(this)
            .setMessage(aviso)
            .setPositiveButton("Compartilhar") { _, _ -> compartilhar(arquivo, mime) }
            .setNegativeButton("Fechar", null)
            .show()
    }

    private fun compartilhar(arquivo: File, mime: String) {
        try {
            // getUriForFile throws when the file is outside the paths the provider exposes. The
            // catch turns that into a message.
            val uri = FileProvider.getUriForFile(this, "$packageName.fotos", arquivo)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Enviar para"
            ))
        } catch (_: Exception) {
            mostrarRecado(abaAtual, "Não consegui compartilhar este arquivo.")
        }
    }

    override fun onResume() {
        super.onResume()
        // The visible page is told it appeared and is measured again on every return.
        avisarQueApareceu(abaAtual)
        remedirATela()
    }

    // Força um novo layout da moldura e da aba da frente ao voltar ao aplicativo.
    private fun remedirATela() {
        conteudo.requestLayout()
        val web = webs[abaAtual] ?: return
        web.requestLayout()
        web.invalidate()
    }

    override fun onDestroy() {
        // Responde a escolha de arquivo ainda aberta antes de a tela sumir.
        escolherArquivo?.onReceiveValue(null)
        escolherArquivo = null
        super.onDestroy()
    }
}
