package com.torrilor.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Chamadas HTTP simples. Uma falha de rede nunca lança: vira uma
 * [Resposta] com código 0 e um `error` no corpo.
 */
object Rede {

    /** Tempo de conexão e de leitura, em milissegundos. */
    private const val ESPERA_MS = 40_000

    /**
     * Only 2xx counts as ok. A 3xx body is still read, but ok is false.
     */
    data class Resposta(val codigo: Int, val corpo: String) {
        val ok: Boolean get() = codigo in 200..299
        /**
         * An empty or non-JSON body gives an empty object, so callers get their opt* defaults.
         */
        fun json(): JSONObject = try {
            JSONObject(corpo)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /**
     * Sem [metodo], a chamada vai como POST quando há [corpo] e como
     * GET quando não há.
     */
    fun chamar(
        url: String,
        corpo: String? = null,
        token: String? = null,
        metodo: String? = null,
    ): Resposta {
        var con: HttpURLConnection? = null
        return try {
            val conexao = URL(url).openConnection() as HttpURLConnection
            conexao.connectTimeout = ESPERA_MS
            conexao.readTimeout = ESPERA_MS
            // An explicit method wins, even with a body present.
            conexao.requestMethod = metodo ?: if (corpo == null) "GET" else "POST"
            conexao.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrEmpty()) {
                conexao.setRequestProperty("Authorization", "Bearer $token")
            }
            if (corpo != null) {
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json")
                conexao.outputStream.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
            }
            con = conexao
            val codigo = conexao.responseCode
            // 4xx and 5xx bodies come from errorStream, which may be null; the body is then "".
            val stream = if (codigo in 200..399) conexao.inputStream else conexao.errorStream
            val lido = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            Resposta(codigo, lido)
        } catch (e: Exception) {
            // 0 = a ponte não respondeu.
            Resposta(0, "{\"error\":" + JSONObject.quote(e.message ?: "sem resposta") + "}")
        } finally {
            // Disconnect runs on success and on failure once the connection has been stored.
            con?.disconnect()
        }
    }
}
