package com.torrilor.app

import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore

/**
 * Decisões do "escolha: galeria ou câmera" ao abrir um `<input>` de
 * arquivo no WebView.
 */
object EscolhaDeFoto {

    /** Extensões que contam como imagem no `accept` da tela. */
    private val EXTENSOES_DE_IMAGEM = setOf(
        ".jpg", ".jpeg", ".png", ".gif", ".webp", ".heic", ".heif", ".bmp",
    )

    /**
     * Esta escolha serve pra FOTO?
     *
     * Lista vazia (ou só com tipos em branco) conta como foto.
     */
    fun aceitaImagem(tipos: Array<String>?): Boolean {
        // Null counts as an empty list. Entries are trimmed and lowercased, so " Image/PNG "
        // matches, and blank entries are dropped.
        val aceitos = (tipos ?: emptyArray())
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        // For example, accept="" yields [""], which is empty after filtering, so the file is
        // treated as a photo.
        if (aceitos.isEmpty()) return true
        return aceitos.any { tipo ->
            tipo == "*/*" ||
                tipo.startsWith("image/") ||
                tipo in EXTENSOES_DE_IMAGEM
        }
    }

    /**
     * A câmera que grava a foto em [destino], com permissão de ler e
     * escrever nele.
     */
    fun intencaoDaCamera(destino: Uri): Intent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, destino)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * Junta a galeria e a câmera no mesmo seletor.
     *
     * A galeria fica como seletor principal e a câmera entra como
     * opção extra. Sem [camera], devolve o seletor de arquivos como está.
     */
    fun comACamera(
        seletorDeArquivos: Intent,
        camera: Intent?,
        titulo: String,
    ): Intent {
        // Without a camera, the caller gets the file picker itself, not a chooser wrapping it.
        if (camera == null) return seletorDeArquivos
        return Intent.createChooser(seletorDeArquivos, titulo).putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf<Parcelable>(camera),
        )
    }

    /**
     * A foto veio da câmera?
     *
     * Sem dados de volta, ou sem endereço e sem `clipData`, conta como
     * câmera: a foto está no destino que foi passado a ela.
     */
    fun veioDaCamera(dados: Intent?): Boolean = dados == null ||
        (dados.data == null && dados.clipData == null)
}
