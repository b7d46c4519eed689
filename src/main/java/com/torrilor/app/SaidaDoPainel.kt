package com.torrilor.app

import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A ponte que a página da vitrine chama quando precisa de algo do aparelho:
 * escolher a loja e sair da conta.
 *
 * Um JavascriptInterface responde a qualquer página em que a ponte ficar
 * injetada. Por isso cada chamada confere DE QUE PÁGINA veio, antes de tocar
 * em alguma coisa.
 */
class SaidaDoPainel(
    private val tela: TelaWeb,
    private val conta: ContaDoPainel,
    private val web: WebView,
) {

    companion object {
        /** O nome com que a ponte aparece na página. */
        const val NOME = "SaidaDoPainel"
    }

    /** A vitrine escolheu a loja na qual vender. */
    @JavascriptInterface
    fun lojaEscolhida(id: String?, chave: String?): Boolean {
        if (!Abas.eAOrigemDaVitrine(urlDaAbaAgora())) return false
        val lojaId = (id ?: "").trim()
        // An id is accepted only if, after trimming, it is 6 to 64 letters, digits, underscores or
        // hyphens; a null id becomes empty and is rejected.
        if (!lojaId.matches(Regex("^[A-Za-z0-9_-]{6,64}$"))) return false
        // The store change runs later on the UI thread, so true means accepted, not yet applied.
        tela.runOnUiThread {
            tela.aLojaEscolhida(lojaId, (chave ?: "").trim())
        }
        return true
    }

    /**
     * A página em que a aba está agora. Lê na thread da interface, que é a
     * única que pode ler o WebView.
     */
    private fun urlDaAbaAgora(): String? {
        var endereco: String? = null
        val lido = CountDownLatch(1)
        tela.runOnUiThread {
            endereco = web.url
            lido.countDown()
        }
        // Espera no máximo meio segundo pela resposta da thread da interface.
        lido.await(500, TimeUnit.MILLISECONDS)
        // After a half-second timeout this returns null, as no URL was read.
        return endereco
    }

    /** A vitrine mandou sair da conta. */
    @JavascriptInterface
    fun sair(): Boolean {
        if (!Abas.eAOrigemDaVitrine(urlDaAbaAgora())) return false
        conta.sair()
        tela.aoMudarAConta()
        return true
    }
}
