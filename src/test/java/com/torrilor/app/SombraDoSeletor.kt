package com.torrilor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * O parseResult do seletor de arquivos é do WebView do aparelho, que o Robolectric não tem:
 * esta sombra faz o que ele faz (o endereço escolhido, ou os do clipData; cancelado ou vazio, null).
 */
@Implements(WebChromeClient.FileChooserParams::class)
class SombraDoSeletor {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            data.data?.let { return arrayOf(it) }
            val clip = data.clipData ?: return null
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
