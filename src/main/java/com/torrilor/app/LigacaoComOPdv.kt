package com.torrilor.app

import java.io.File
import java.net.URLEncoder
import org.json.JSONObject

/**
 * A conexão com o Smart PDV local (a ponte `/api/painel`).
 *
 * A chave e a porta são lidas do `atendimento.json`, procurado em três
 * caminhos; faltando os três, não há o que assumir.
 */
object LigacaoComOPdv {

    /**
     * Order matters: the first valid file wins, so "smart_pdv/.pdv" takes precedence over the
     * other two.
     */
    fun candidatos(filesDir: File): List<File> = listOf(
        File(filesDir, "smart_pdv/.pdv/atendimento.json"),
        File(filesDir, ".pdv/atendimento.json"),
        File(filesDir, "smart_pdv/atendimento.json"),
    )

    /** (chave, porta) do primeiro candidato válido, ou null. */
    fun ligacao(filesDir: File): Pair<String, Int>? =
        candidatos(filesDir).firstNotNullOfOrNull { arquivo ->
            try {
                // A missing path or a directory is skipped without reading.
                if (!arquivo.isFile) return@firstNotNullOfOrNull null
                val json = JSONObject(arquivo.readText())
                val chave = json.optString("chave", "")
                // Sem porta no arquivo, vale a 5001.
                val porta = json.optInt("porta", 5001)
                // Arquivo pela metade: segue para o próximo da lista.
                if (chave.isNotEmpty() && porta > 0) chave to porta else null
            } catch (e: Exception) {
                // Unreadable text or malformed JSON is treated like a missing file, and the next
                // candidate is tried.
                null
            }
        }

    /**
     * Resultado da tentativa de criar a sessão; cada [Nao.motivo] é
     * tratado de um jeito pela tela.
     */
    sealed class Resultado {
        /** Sessão criada — abre-se o painel por esta URL. */
        data class Va(val url: String) : Resultado()

        /** Não foi. [detalhe] traz o necessário para montar a informação. */
        data class Nao(val motivo: String, val detalhe: String = "") : Resultado()
    }

    /**
     * Cria a sessão com a [prova] recebida.
     *
     * Se a ponte disser que pode, tenta vincular uma única vez e repete.
     */
    fun entrar(filesDir: File, prova: String, jaTentouVincular: Boolean = false): Resultado {
        // An empty proof stops here, before the config is read or the bridge is called.
        if (prova.isEmpty()) {
            return Resultado.Nao("sem-sessao")
        }
        val (chave, porta) = ligacao(filesDir) ?: return Resultado.Nao("sem-ligacao")
        // The bridge is always reached on loopback; only the port comes from the file.
        val base = "http://127.0.0.1:$porta"
        val corpo = JSONObject()
            .put("chave", chave)
            .put("prova", prova)
            .toString()
        // A network failure comes back as code 0 with an `error` body, so it ends as "recusado"
        // carrying that message.
        val r = Rede.chamar("$base/api/painel/entrar", corpo)
        val j = r.json()
        val codigo = j.optString("codigo", "")
        // A code in the reply wins over every flag in the same reply.
        if (codigo.isNotEmpty()) {
            return Resultado.Va(
                "$base/api/painel/sessao?codigo=" + URLEncoder.encode(codigo, "UTF-8"),
            )
        }

        // Uma tentativa de vínculo, não um laço.
        if (j.optBoolean("pode_retentar_vinculo", false) && !jaTentouVincular) {
            val v = Rede.chamar("$base/api/painel/vincular", corpo)
            // The recursion passes jaTentouVincular = true, so at most one link attempt is made.
            // If linking fails, the flags of the first reply decide.
            if (v.ok) return entrar(filesDir, prova, jaTentouVincular = true)
        }

        // The order of these checks decides which reason wins when several flags are true.
        if (j.optBoolean("caixa_sumiu", false)) {
            return Resultado.Nao("caixa-sumiu", j.optString("error", ""))
        }
        if (j.optBoolean("precisa_retentar", false)) {
            return Resultado.Nao("retentar", j.optString("error", ""))
        }
        if (j.optBoolean("dois_caixas", false)) {
            // Both ids are joined by one space; either may be empty.
            val detalhe = j.optString("db_id_local", "") + " " + j.optString("db_id_da_conta", "")
            return Resultado.Nao("dois-caixas", detalhe)
        }
        if (j.optBoolean("precisa_vinculo", false)) {
            return Resultado.Nao("vinculo")
        }
        if (j.optBoolean("precisa_primeiro_login", false)) {
            return Resultado.Nao("primeiro-login")
        }
        // Recusa sem caso conhecido: a ponte diz o porquê em `error`.
        return Resultado.Nao("recusado", j.optString("error", ""))
    }

    /**
     * A URL que encerra a sessão neste terminal, ou "" se não houver
     * ligação ou a ponte não devolver código. Best-effort.
     */
    fun urlParaSair(filesDir: File): String {
        val (chave, porta) = ligacao(filesDir) ?: return ""
        val base = "http://127.0.0.1:$porta"
        return try {
            val r = Rede.chamar(
                "$base/api/painel/sair",
                JSONObject().put("chave", chave).toString(),
            )
            val codigo = r.json().optString("codigo", "")
            if (codigo.isEmpty()) {
                ""
            } else {
                "$base/api/painel/saida?codigo=" + URLEncoder.encode(codigo, "UTF-8")
            }
        } catch (e: Exception) {
            ""
        }
    }
}
