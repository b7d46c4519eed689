package com.torrilor.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import com.chaquo.python.Python
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import painel.PainelDeMentira

/** O que os testes fazem como o app e as páginas fazem: abrir a tela, tocar, chamar a ponte. */
object Ajudantes {

    fun abrir(): TelaWeb {
        PainelDeMentira.subir()
        PainelDeMentira.esvaziar()
        Python.encerrar()
        // O FileProvider guarda as pastas do primeiro teste; cada teste tem as suas.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        return Robolectric.buildActivity(TelaWeb::class.java).setup().get()
    }

    fun webs(tela: TelaWeb): List<WebView> {
        val conteudo = tela.findViewById<FrameLayout>(R.id.conteudo)
        return (0 until conteudo.childCount).map { conteudo.getChildAt(it) }.filterIsInstance<WebView>()
    }

    fun vitrine(tela: TelaWeb): WebView = webs(tela).first { shadowOf(it).lastLoadedUrl == Abas.VITRINE }

    @Suppress("UNCHECKED_CAST")
    fun webDaAba(tela: TelaWeb, aba: String): WebView? =
        (TelaWeb::class.java.getDeclaredField("webs").apply { isAccessible = true }.get(tela) as Map<String, WebView>)[aba]

    /** Toca num link da página: o que o WebView pergunta ao app antes de navegar. */
    fun tocarNoLink(web: WebView, url: String): Boolean = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, pedidoDe(url))

    /** O pedido da página principal para [url]. */
    fun pedidoDe(url: String): WebResourceRequest = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }

    /** A WebView da Conta: a que entra por último, por cima das abas. */
    fun telaDeConta(tela: TelaWeb): WebView = webs(tela).last()

    /** Roda a fila da thread principal até [condicao], com as threads do app andando ao lado. */
    fun esperar(segundos: Int = 10, condicao: () -> Boolean) {
        val ate = System.currentTimeMillis() + segundos * 1000L
        while (System.currentTimeMillis() < ate) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicao()) return
            Thread.sleep(20)
        }
        throw AssertionError("a condição não chegou em $segundos s")
    }

    private var proximo = 0

    /** Chama `pontePainel.pedir` como o ATALHO da página e lê a resposta que o TelaWeb devolve à página. */
    fun pedir(web: WebView, metodo: String, vararg args: Any?, segundos: Int = 10): JSONObject {
        val ponte = shadowOf(web).getJavascriptInterface("pontePainel") as PonteDoPainel
        val id = "t" + proximo++
        ponte.pedir(id, metodo, JSONArray(args.toList()).toString())
        val prefixo = "window.__respostaDaPonte(\"$id\", "
        esperar(segundos) { shadowOf(web).lastEvaluatedJavascript?.startsWith(prefixo) == true }
        val literal = shadowOf(web).lastEvaluatedJavascript.removePrefix(prefixo).removeSuffix(")")
        return JSONObject(JSONArray("[$literal]").getString(0))
    }

    /** Uma conta criada e entrada pela tela de Conta. */
    fun entrar(tela: TelaWeb, email: String = "ana@loja.example", senha: String = "certa") {
        criarConta(email, senha)
        check(pedir(telaDeConta(tela), "conta.entrar", email, senha).optBoolean("ok"))
    }

    /** Cria a conta como o cadastro da tela faria, direto no backend. */
    fun criarConta(email: String, senha: String, pergunta: String = "", chave: String = "") {
        val r = Rede.chamar("${ContaDoPainel.BACKEND}/api/auth/register", JSONObject().put("name", "Ana")
            .put("email", email).put("password", senha).put("chave_mestre_pergunta", pergunta).put("chave_mestre", chave).toString())
        check(r.codigo == 201) { r.corpo }
    }
}
