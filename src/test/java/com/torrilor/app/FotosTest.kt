/*
 * Tests how the main screen answers a page's file input and its downloads under Robolectric. The
 * tests call onShowFileChooser on the vitrine WebView's WebChromeClient with a Campo describing
 * the input. They collect every answer given to the callback in recebidos, and they play the
 * camera permission request and activity results through Robolectric shadows. One test checks
 * EscolhaDeFoto's rules on their own, and the last one passes URLs to the WebView's
 * DownloadListener.
 */
package com.torrilor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.torrilor.app.Ajudantes.abrir
import com.torrilor.app.Ajudantes.vitrine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A escolha de foto (com a câmera) de um campo de arquivo da página, e os downloads blob:/data:. */
@RunWith(RobolectricTestRunner::class)
class FotosTest {

    /**
     * A minimal FileChooserParams for one file input: single-file open mode, the given accept
     * types and capture flag, and a createIntent that builds an ACTION_GET_CONTENT typed with the
     * first type.
     */
    private class Campo(val tipos: Array<String>, val captura: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = tipos
        override fun isCaptureEnabled() = captura
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(tipos.first())
    }

    /**
     * Each callback call adds one entry: null when nothing comes back, otherwise the URIs as a
     * list. This lets the tests check both the order and the number of answers.
     */
    private val recebidos = mutableListOf<List<Uri>?>()

    /**
     * Returns what onShowFileChooser returns. The tests expect true, the WebChromeClient signal
     * that the app will answer the callback itself.
     */
    private fun escolher(web: WebView, tipo: String, captura: Boolean = false) = shadowOf(web).webChromeClient
        .onShowFileChooser(web, ValueCallback { recebidos += it?.toList() }, Campo(arrayOf(tipo), captura))

    /**
     * Registers an activity for IMAGE_CAPTURE in the shadow package manager, so the app finds a
     * camera to offer.
     */
    private fun comCamera(tela: TelaWeb) = shadowOf(tela.packageManager).addResolveInfoForIntent(
        Intent("android.media.action.IMAGE_CAPTURE"),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.example"; name = "Camera" } })

    @Test
    fun semPermissaoPedeACameraEDepoisAbreOSeletorComEla() {
        val tela = abrir()
        comCamera(tela)
        assertTrue(escolher(vitrine(tela), "image/*"))
        // Without the permission, the first step is a CAMERA permission request. The grant and the
        // onRequestPermissionsResult call below play the user's answer.
        val pedido = shadowOf(tela).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions[0])
        shadowOf(tela.application).grantPermissions(Manifest.permission.CAMERA)
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val seletor = shadowOf(tela).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, seletor.action)
        @Suppress("DEPRECATION")
        val camera = seletor.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.action)
        val daGaleria = Uri.parse("content://galeria.example/1")
        // A result with a data URI counts as a gallery pick, so that single URI reaches the
        // callback.
        shadowOf(tela).receiveResult(seletor, Activity.RESULT_OK, Intent().setData(daGaleria))
        assertEquals(listOf(listOf(daGaleria)), recebidos)
    }

    @Test
    fun comPermissaoECapturaVaiDiretoACameraEEntregaAFoto() {
        val tela = abrir()
        comCamera(tela)
        shadowOf(tela.application).grantPermissions(Manifest.permission.CAMERA)
        val web = vitrine(tela)
        // Two rounds through the camera. The first writes an empty file and the second writes
        // "jpeg", at the name the EXTRA_OUTPUT URI gives, under cacheDir/fotos.
        for (conteudo in listOf("", "jpeg")) {
            assertTrue(escolher(web, "image/*", captura = true))
            val camera = shadowOf(tela).nextStartedActivityForResult.intent
            assertEquals("android.media.action.IMAGE_CAPTURE", camera.action)
            @Suppress("DEPRECATION")
            val destino = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(tela.cacheDir, "fotos/" + destino.lastPathSegment).writeText(conteudo)
            // The camera answers RESULT_OK with null data; the photo is only the file written
            // above.
            shadowOf(tela).receiveResult(camera, Activity.RESULT_OK, null)
        }
        // Foto vazia: nada volta; com conteúdo, o endereço do FileProvider.
        assertNull(recebidos[0])
        // The URI handed over uses the app's FileProvider authority and a file name starting with
        // foto_.
        assertTrue(recebidos[1]!!.single().toString().startsWith("content://com.torrilor.app.fotos/fotos/foto_"))
    }

    @Test
    fun outrosTiposAbremSoOSeletorECancelarOuTrocarRespondeNull() {
        val tela = abrir()
        val web = vitrine(tela)
        // Only one chooser opens. Asking again while one is pending gives one null answer at once,
        // and cancelling the open chooser gives a second null.
        assertTrue(escolher(web, "application/pdf"))
        assertTrue(escolher(web, ".pdf"))
        assertEquals(listOf<List<Uri>?>(null), recebidos)
        val seletor = shadowOf(tela).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, seletor.action)
        shadowOf(tela).receiveResult(seletor, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null, null), recebidos)
    }

    @Test
    fun asRegrasDaEscolhaDeFoto() {
        // aceitaImagem allows images for a null or blank accept list. It matches MIME types and
        // extensions case-insensitively after trimming, and rejects lists with no image type.
        assertTrue(EscolhaDeFoto.aceitaImagem(null))
        assertTrue(EscolhaDeFoto.aceitaImagem(arrayOf(" ")))
        assertTrue(EscolhaDeFoto.aceitaImagem(arrayOf(".pdf", " Image/PNG ")))
        assertTrue(EscolhaDeFoto.aceitaImagem(arrayOf(".HEIC")))
        assertFalse(EscolhaDeFoto.aceitaImagem(arrayOf("video/*", ".pdf")))
        // veioDaCamera is true when the result has no data URI, and also for a null intent.
        assertTrue(EscolhaDeFoto.veioDaCamera(null))
        assertTrue(EscolhaDeFoto.veioDaCamera(Intent()))
        assertFalse(EscolhaDeFoto.veioDaCamera(Intent().setData(Uri.parse("content://x/1"))))
        val seletor = Intent(Intent.ACTION_GET_CONTENT)
        // With no camera intent, comACamera returns the very same seletor object.
        assertTrue(EscolhaDeFoto.comACamera(seletor, null, "t") === seletor)
    }

    @Test
    fun downloadsBlobVaoPelaPaginaEOsDeFoRaAbremForaDoApp() {
        val tela = abrir()
        val web = vitrine(tela)
        val ouvinte = shadowOf(web).downloadListener
        // A blob: URL only exists inside the page. The listener therefore runs JavaScript that
        // fetches it there and hands it to the bridge, named from the Content-Disposition
        // filename.
        ouvinte.onDownloadStart("blob:${Abas.ORIGEM_DA_VITRINE}/1", "", "attachment; filename=\"nota.txt\"", "text/plain", 3)
        val script = shadowOf(web).lastEvaluatedJavascript
        // The URL appears in the script as a JSON-style string, with its slashes escaped.
        assertTrue(script.contains("fetch(\"blob:https:\\/\\/app.painelvendas.example\\/1\")"))
        assertTrue(script.contains("ponte.comecar(\"nota.txt\""))
        // Any other URL is opened by an outside activity, with the URL as its data.
        ouvinte.onDownloadStart("https://arquivos.example/a.pdf", "", "", "application/pdf", 3)
        assertEquals("https://arquivos.example/a.pdf", shadowOf(tela).nextStartedActivity.dataString)
    }
}
