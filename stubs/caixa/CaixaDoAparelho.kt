// STAND-IN do caixa (o servidor de ponto de venda que o Chaquopy roda no celular, em Python).
// Sobe em 127.0.0.1:5001 e grava a chave e a porta em filesDir/smart_pdv/.pdv/atendimento.json,
// que o LigacaoComOPdv lê.
package caixa

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

object CaixaDoAparelho {

    const val PORTA = 5001

    private var servidor: HttpServer? = null
    var chave: String = ""; private set
    var pasta: File? = null; private set

    /** Sobe o caixa uma vez só; chamar de novo só regrava o atendimento.json. */
    @Synchronized
    fun iniciar(filesDir: File) {
        if (servidor == null) {
            chave = UUID.randomUUID().toString().replace("-", "")
            servidor = HttpServer.create(InetSocketAddress("127.0.0.1", PORTA), 0).apply {
                createContext("/") { atender(it) }
                start()
            }
        }
        val dir = File(filesDir, "smart_pdv/.pdv").apply { mkdirs() }
        pasta = dir
        File(dir, "atendimento.json").writeText(JSONObject().put("chave", chave).put("porta", PORTA).toString())
    }

    private fun atender(troca: HttpExchange) {
        val (codigo, tipo, corpo) = when (troca.requestURI.path) {
            "/" -> Triple(200, "text/html; charset=utf-8", "<html><body><h1>TorriLor</h1><p>O caixa está aberto.</p></body></html>")
            else -> Triple(404, "application/json", JSONObject().put("success", false).put("error", "rota desconhecida").toString())
        }
        val bytes = corpo.toByteArray(Charsets.UTF_8)
        troca.responseHeaders.add("Content-Type", tipo)
        troca.sendResponseHeaders(codigo, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }
}
