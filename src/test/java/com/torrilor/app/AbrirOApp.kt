package com.torrilor.app

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import painel.PainelDeMentira

/**
 * O comando que abre o app (README): o TelaWeb sob o Robolectric, com os stand-ins de stubs/,
 * e o que a tela mostra. Não é um teste: o Surefire só o roda quando pedido pelo nome.
 */
@RunWith(RobolectricTestRunner::class)
class AbrirOApp {

    @Test
    fun abrir() {
        PainelDeMentira.subir()
        val tela = Robolectric.buildActivity(TelaWeb::class.java).setup().get()
        // As telas locais são lidas numa thread e só depois entram no WebView.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        fun texto(id: Int) = tela.findViewById<TextView>(id).text.toString().replace("\n", " ")
        val abas = listOf(R.id.abaInicio, R.id.abaPdv, R.id.abaVitrine, R.id.abaWhatsapp, R.id.abaEncarte,
            R.id.abaLoja, R.id.abaConfig, R.id.abaPlanos, R.id.abaAjuda)
        val aviso = tela.findViewById<TextView>(R.id.aviso)
        println("== A tela do TorriLor ==")
        println("Abas: " + abas.joinToString(" | ") { texto(it) } +
            if (tela.findViewById<View>(R.id.barraDeAbas).visibility == View.VISIBLE) "" else "  (escondidas pela Conta)")
        println("Botão da conta: " + texto(R.id.botaoDaConta))
        println("Recado: " + if (aviso.visibility == View.VISIBLE) aviso.text else "(nenhum)")
        val conteudo = tela.findViewById<FrameLayout>(R.id.conteudo)
        for (i in 0 until conteudo.childCount) {
            val web = conteudo.getChildAt(i) as? WebView ?: continue
            val sombra = shadowOf(web)
            val local = sombra.lastLoadDataWithBaseURL
            val endereco = sombra.lastLoadedUrl ?: local?.let {
                it.baseUrl + " — " + Regex("<title>(.*?)</title>").find(it.data)?.groupValues?.get(1).orEmpty()
            }
            val visivel = if (web.visibility == View.VISIBLE) "visível" else "escondido"
            println("WebView ($visivel): $endereco")
        }
    }
}
