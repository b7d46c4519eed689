package com.torrilor.app

import android.content.ContentValues
import android.os.Build
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A ponte dos downloads blob:/data: da vitrine: a página manda o arquivo em
 * pedaços de base64 (o script de [TelaWeb.puxarOArquivoDaPagina]), e o
 * arquivo pronto fica na pasta "arquivos" do cache, que o FileProvider
 * compartilha, com uma cópia em Downloads quando dá.
 */
class ArquivoDoPainel(
    private val tela: TelaWeb,
    @Suppress("unused") private val web: WebView,
) {

    private class Parcial(val nome: String, val mime: String, val arquivo: File)

    private val parciais = ConcurrentHashMap<String, Parcial>()

    private val pasta: File get() = File(tela.cacheDir, "arquivos")

    /** Abre um arquivo novo; devolve o id dele, ou "" se recusar. */
    @JavascriptInterface
    fun comecar(nome: String?, mime: String?): String {
        // Só o nome, nunca um caminho.
        val limpo = (nome ?: "").substringAfterLast('/').substringAfterLast('\\').trim()
            .ifEmpty { "arquivo" }
        val id = UUID.randomUUID().toString()
        return try {
            val partes = File(pasta, "partes").apply { mkdirs() }
            val arquivo = File(partes, id).apply { writeBytes(ByteArray(0)) }
            parciais[id] = Parcial(limpo, (mime ?: "").ifEmpty { "application/octet-stream" }, arquivo)
            id
        } catch (_: Exception) { "" }
    }

    /** Junta mais um pedaço; `false` para um id desconhecido ou um base64 ruim. */
    @JavascriptInterface
    fun pedaco(id: String?, base64: String?): Boolean {
        val parcial = parciais[id ?: ""] ?: return false
        return try {
            parcial.arquivo.appendBytes(Base64.getDecoder().decode(base64 ?: ""))
            true
        } catch (_: Exception) { false }
    }

    /** Fecha o arquivo e oferece compartilhar. */
    @JavascriptInterface
    fun terminar(id: String?): Boolean {
        val parcial = parciais.remove(id ?: "") ?: return false
        return try {
            val pronto = parcial.arquivo.copyTo(File(pasta, parcial.nome), overwrite = true)
            parcial.arquivo.delete()
            val emDownloads = copiarParaDownloads(pronto, parcial.mime)
            tela.arquivoGuardado(parcial.nome, pronto, parcial.mime, emDownloads)
            true
        } catch (_: Exception) {
            parcial.arquivo.delete()
            false
        }
    }

    /** Larga o arquivo pela metade. */
    @JavascriptInterface
    fun desistir(id: String?) {
        parciais.remove(id ?: "")?.arquivo?.delete()
    }

    // Downloads pelo MediaStore existe a partir do Android 10; antes, fica só a cópia do app.
    private fun copiarParaDownloads(arquivo: File, mime: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            val valores = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, arquivo.name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
            }
            val resolver = tela.contentResolver
            val destino = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores) ?: return false
            val saida = resolver.openOutputStream(destino) ?: return false
            saida.use { s -> arquivo.inputStream().use { it.copyTo(s) } }
            true
        } catch (_: Exception) { false }
    }
}
