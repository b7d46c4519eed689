package com.torrilor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * A conta do Painel — os tokens da vitrine + o backend.
 *
 * Tokens, dados do usuário e da loja ficam gravados em SharedPreferences
 * ("conta") e são injetados no localStorage da vitrine quando a tela carrega.
 */
class ContaDoPainel(contexto: Context) {

    /**
     * Private mode: only this app can read the stored tokens.
     */
    private val disco: SharedPreferences = contexto.getSharedPreferences("conta", Context.MODE_PRIVATE)

    var accessToken: String = disco.getString("access_token", "") ?: ""; private set
    var refreshToken: String = disco.getString("refresh_token", "") ?: ""; private set
    var email: String = disco.getString("email", "") ?: ""; private set
    var userId: String = disco.getString("user_id", "") ?: ""; private set
    var userType: String = disco.getString("user_type", "") ?: ""; private set
    var pdvDbId: String = disco.getString("pdv_db_id", "") ?: ""; private set
    var storeId: String = disco.getString("store_id", "") ?: ""; private set

    /**
     * A chave do ?chave= do link privado da loja. Vem do mesmo
     * GET /api/stores/mine que traz o nome e o CNPJ da loja.
     */
    var lojaChave: String = disco.getString("loja_chave", "") ?: ""; private set

    /** Nome e CNPJ da loja. Vêm da resposta de /api/stores/mine ou do cadastro. */
    var nomeLoja: String = disco.getString("nome_loja", "") ?: ""; private set
    var cnpj: String = disco.getString("cnpj", "") ?: ""; private set

    private var accessEm: Long = disco.getLong("access_em", 0L)

    /**
     * Being logged in depends only on having an access token, not on its age.
     */
    val logado: Boolean get() = accessToken.isNotEmpty()

    /** Guarda tokens + loja de uma vez, no mesmo `apply`. */
    private fun gravar() {
        // One apply writes every field together, asynchronously; all fields must be set before
        // this runs.
        disco.edit()
            .putString("access_token", accessToken).putString("refresh_token", refreshToken)
            .putString("email", email).putString("user_id", userId).putString("user_type", userType)
            .putString("pdv_db_id", pdvDbId).putString("store_id", storeId)
            .putString("loja_chave", lojaChave).putString("nome_loja", nomeLoja)
            .putString("cnpj", cnpj).putString("ultimo_email", ultimoEmail)
            .putLong("access_em", accessEm).apply()
    }

    /** O estado inteiro para a tela renderizar. */
    fun estado(): JSONObject =
        JSONObject().put("logado", logado).put("email", email).put("ultimo_email", ultimoEmail)
            .put("pdv_vinculado", pdvDbId.isNotEmpty())
            .put("store_id", storeId).put("nome_loja", nomeLoja).put("cnpj", cnpj)

    /** E-mail do último login que deu certo — para a tela, sem token. */
    var ultimoEmail: String = disco.getString("ultimo_email", "") ?: ""; private set

    // ─── Login / cadastro ────────────────────────────────────────────────────

    /** POST /api/auth/login. */
    fun entrar(email: String, senha: String): JSONObject {
        val resp = Rede.chamar(
            "$BACKEND/api/auth/login",
            JSONObject().put("email", email).put("password", senha).toString(),
        )
        val j = resp.json()
        if (resp.codigo == 200 && j.optString("access_token").isNotEmpty()) {
            return absorver(j, email)
        }
        val motivo = j.optString("error")
        val payloadErro = motivo.ifEmpty { j.optString("msg") }
            .ifEmpty {
                // Code 0 is treated as no answer from the server.
                if (resp.codigo == 0) "sem conexão com o servidor" else "e-mail ou senha errados"
            }
        // Só tenta a conta do PDV quando o erro é de credencial.
        if (resp.codigo in CREDENCIAL_RECUSADA) {
            val viaPdv = entrarComPdv(email, senha)
            if (viaPdv.optBoolean("ok")) return viaPdv
        }
        // If the PDV attempt also fails, its message is dropped and the login error is shown.
        return naoDeu(payloadErro)
    }

    /**
     * POST /api/auth/sincronizar-pdv — entra pela conta do aparelho, com o e-mail
     * e a senha do cadastro local.
     */
    fun entrarComPdv(email: String, senha: String): JSONObject {
        val resp = Rede.chamar(
            "$BACKEND/api/auth/sincronizar-pdv",
            JSONObject().put("email", email).put("senha", senha).toString(),
        )
        val j = resp.json()
        if (resp.codigo == 200 && j.optString("access_token").isNotEmpty()) {
            return absorver(j, email)
        }
        val motivo = j.optString("error")
        return naoDeu(motivo.ifEmpty { "não consegui conferir a conta do PDV" })
    }

    /**
     * POST /api/auth/pergunta-da-chave — a pergunta que o dono escolheu no cadastro.
     *
     * A resposta não passa por aqui: quem a valida é o servidor, no mesmo POST que
     * troca a senha.
     */
    fun perguntaDaChave(email: String): JSONObject {
        val resp = Rede.chamar(
            "$BACKEND/api/auth/pergunta-da-chave",
            JSONObject().put("email", email.trim()).toString(),
        )
        val j = resp.json()
        val pergunta = j.optString("pergunta")
        // Both a 200 and a non-empty question are required.
        return if (resp.codigo == 200 && pergunta.isNotEmpty()) {
            JSONObject().put("ok", true).put("pergunta", pergunta)
        } else {
            naoDeu(j.optString("error").ifEmpty { "não achei uma chave mestre para este e-mail" })
        }
    }

    /** POST /api/auth/recuperar-senha — resposta da pergunta + senha nova. A
     *  resposta é conferida pelo servidor, junto com a troca. */
    fun recuperarSenha(email: String, chave: String, nova: String): JSONObject {
        val resp = Rede.chamar(
            "$BACKEND/api/auth/recuperar-senha",
            JSONObject().put("email", email.trim())
                .put("chave_mestre", chave)
                .put("nova_senha", nova).toString(),
        )
        val j = resp.json()
        // Only 200 counts as success here; the body is ignored.
        return if (resp.codigo == 200) JSONObject().put("ok", true)
               else naoDeu(j.optString("error").ifEmpty { "não deu certo — confira a resposta" })
    }

    /** POST /api/auth/register — cria a conta do lojista. */
    fun registrar(dados: JSONObject): JSONObject {
        val email = dados.optString("email")
        val cnpj = dados.optString("cnpj")

        // A tela fala camelCase; o backend recebe os nomes abaixo.
        val corpo = JSONObject()
            .put("name", dados.optString("nome"))
            .put("email", email)
            .put("password", dados.optString("senha"))
            .put("user_type", "store_owner")
            .put("chave_mestre", dados.optString("chaveMestre"))
            .put("chave_mestre_pergunta", dados.optString("pergunta"))
        // An empty CNPJ is left out of the request instead of being sent as "".
        if (cnpj.isNotEmpty()) corpo.put("cnpj", cnpj)

        val resp = Rede.chamar("$BACKEND/api/auth/register", corpo.toString())
        val j = resp.json()
        // Both 200 and 201 are accepted, but only with an access token in the body.
        if (resp.codigo in listOf(200, 201) && j.optString("access_token").isNotEmpty()) {
            // Set before absorver so buscarLoja, which only fills an empty name or CNPJ, keeps
            // what the owner typed at sign-up.
            nomeLoja = dados.optString("nomeLoja")
            this.cnpj = cnpj
            return absorver(j, email)
        }
        return naoDeu(j.optString("error").ifEmpty { "não consegui criar a conta" })
    }

    /** Apaga tokens, usuário e loja; mantém o último e-mail. */
    fun sair() {
        // ultimoEmail is left untouched, so the screen can still show it after logout. nomeLoja
        // and cnpj go, since buscarLoja only fills them when empty and the next account may be another.
        accessToken = ""; refreshToken = ""; email = ""; userId = ""; userType = ""
        pdvDbId = ""; storeId = ""; lojaChave = ""; nomeLoja = ""; cnpj = ""; accessEm = 0L
        gravar()
    }

    /**
     * Desfaz o vínculo com o PDV, sem trocar de loja.
     *
     * O servidor zera o pdv_db_id; aqui só o pdv_db_id local é apagado, e os
     * tokens continuam valendo.
     */
    fun desvincularPdv(): JSONObject {
        // May renew the token first; with no account this returns "".
        val token = tokenValido()
        if (token.isEmpty()) {
            return JSONObject().put("ok", false).put("erro", "entre na sua conta primeiro")
        }
        val resp = Rede.chamar("$BACKEND/api/auth/desvincular-pdv", "{}", token)
        if (!resp.ok) {
            val msg = resp.json().optString("error")
                .ifEmpty { "o servidor não respondeu (HTTP ${resp.codigo})" }
            return JSONObject().put("ok", false).put("erro", msg)
        }
        // Cleared only after the server confirmed; on failure the local link stays as it was.
        pdvDbId = ""
        gravar()
        return JSONObject().put("ok", true)
    }

    private fun absorver(j: JSONObject, email: String): JSONObject {
        accessToken = j.optString("access_token")
        refreshToken = j.optString("refresh_token")
        userId = j.opt("user_id")?.toString().orEmpty()
            .let { if (it == "null") "" else it }
        userType = j.optString("user_type")
        this.email = email
        accessEm = System.currentTimeMillis()
        // /eu confirma o e-mail, o pdv_db_id e o user_id da conta.
        val eu = Rede.chamar("$BACKEND/api/auth/eu", null, accessToken)
        // If /eu fails, the email and user_id from the login response stay, and pdvDbId keeps its
        // earlier value.
        if (eu.ok) {
            val confirmado = eu.json()
            if (confirmado.optString("email").isNotEmpty()) {
                this.email = confirmado.optString("email")
            }
            this.pdvDbId = confirmado.opt("pdv_db_id")?.toString().orEmpty()
                .let { if (it == "null") "" else it }
            if (confirmado.opt("user_id") != null) this.userId = confirmado.opt("user_id").toString()
        }
        storeId = buscarLoja()
        if (this.email.isNotEmpty()) ultimoEmail = this.email
        gravar()
        return JSONObject().put("ok", true).put("email", this.email)
    }

    // ─── Token ───────────────────────────────────────────────────────────────

    /**
     * O access_token vale 1h. Renova com folga, para não bater num 401 na
     * hora do uso; o token novo é gravado assim que chega.
     */
    fun tokenValido(): String {
        // An empty token means no account, so there is nothing to renew.
        if (accessToken.isEmpty()) return accessToken
        // Age in whole seconds since the token was stored. With 3600 and 300 the token is reused
        // while under 3300s (55 min) old, and renewed from then on.
        val vivoHa = (System.currentTimeMillis() - accessEm) / 1000
        if (vivoHa < SEGUNDOS_DE_VIDA_DO_ACCESS - FOLGA_DA_RENOVACAO) return accessToken
        // Without a refresh token, or when the refresh below fails, the old access token is
        // returned even if it has expired.
        if (refreshToken.isEmpty()) return accessToken

        // The refresh token goes where the access token normally goes, as the call's token.
        val resp = Rede.chamar("$BACKEND/api/auth/refresh", "{}", refreshToken)
        if (resp.ok) {
            val novo = resp.json().optString("access_token")
            if (novo.isNotEmpty()) {
                accessToken = novo
                accessEm = System.currentTimeMillis()
                gravar()
            }
        }
        return accessToken
    }

    // ─── Loja ────────────────────────────────────────────────────────────────

    /** A loja do lojista logado. */
    fun lojaDoLojista(): String {
        // A store id once found is reused without asking the server again.
        if (storeId.isNotEmpty()) return storeId
        storeId = buscarLoja()
        // Nothing is written when no store was found.
        if (storeId.isNotEmpty()) gravar()
        return storeId
    }

    /** A chave do `?chave=` dentro de um link privado, ou "" se não houver. */
    fun chaveDoLink(linkPrivado: String?): String =
        Regex("""[?&]chave=([^&]+)""").find(linkPrivado.orEmpty())?.groupValues?.get(1).orEmpty()

    /**
     * Os dados da loja que não voltam no login, lidos de /api/stores/mine.
     * Também relê o id da loja e a chave do link privado.
     */
    fun dadosDaLoja(): JSONObject {
        if (!logado) return JSONObject().put("nome_loja", "").put("cnpj", "")
        val resp = Rede.chamar("$BACKEND/api/stores/mine", null, tokenValido())
        if (resp.ok) {
            // Tries a bare array first, then an object with a "stores" array, then treats the body
            // as having no stores.
            val lojas = try {
                // /mine responde um array cru
                JSONArray(resp.corpo)
            } catch (e: Exception) {
                resp.json().optJSONArray("stores") ?: JSONArray()
            }
            lojas.optJSONObject(0)?.let { o ->
                storeId = o.opt("id")?.toString() ?: storeId
                // Always overwritten: a store with no link_privado, or one without ?chave=, leaves
                // lojaChave as "".
                lojaChave = chaveDoLink(o.optString("link_privado", ""))
                // An empty name or CNPJ from the server keeps the current value instead of erasing
                // it.
                nomeLoja = o.optString("name", "").ifEmpty { nomeLoja }
                cnpj = o.optString("cnpj", "").ifEmpty { cnpj }
                gravar()
            }
        }
        return JSONObject().put("nome_loja", nomeLoja).put("cnpj", cnpj)
    }

    /** Relê a chave para um aparelho que já tem loja. Vazio quando não há
     *  conta ou loja; se o servidor não responde, fica a chave que já havia. */
    fun relerAChaveDaLoja(): String {
        if (!logado || storeId.isEmpty()) return ""
        val anterior = lojaChave
        val resp = Rede.chamar("$BACKEND/api/stores/mine", null, tokenValido())
        // A network or HTTP failure keeps the key already held.
        if (!resp.ok) return lojaChave
        val lojas = try {
            JSONArray(resp.corpo)
        } catch (e: Exception) {
            resp.json().optJSONArray("stores") ?: return lojaChave
        }
        // Looks for this device's store by id, not the first entry; if no id matches, the previous
        // key stays.
        for (i in 0 until lojas.length()) {
            val o = lojas.optJSONObject(i) ?: continue
            if (o.opt("id")?.toString() == storeId) {
                lojaChave = chaveDoLink(o.optString("link_privado"))
                break
            }
        }
        // Grava só quando mudou.
        if (lojaChave != anterior) gravar()
        return lojaChave
    }

    private fun buscarLoja(): String {
        // Uses accessToken as it is, with no renewal; absorver calls this right after storing a
        // fresh token.
        val resp = Rede.chamar("$BACKEND/api/stores/mine", null, accessToken)
        if (!resp.ok) return ""
        // /mine responde um array cru, não {stores:[...]}
        val lojas = try {
            JSONArray(resp.corpo)
        } catch (e: Exception) {
            resp.json().optJSONArray("stores") ?: return ""
        }
        if (lojas.length() == 0) return ""
        // Only the first store in the list is used.
        val loja = lojas.optJSONObject(0) ?: return ""
        // Fills name and CNPJ only when empty, so values already held win.
        if (nomeLoja.isEmpty()) nomeLoja = loja.optString("name")
        if (cnpj.isEmpty()) cnpj = loja.optString("cnpj")
        // A chave do ?chave= do link privado.
        lojaChave = chaveDoLink(loja.optString("link_privado"))
        // A missing id gives "", which callers treat as no store.
        return loja.opt("id")?.toString().orEmpty()
    }

    fun pdvDbIdAtual(): String {
        // Served from cache once known. While the server has no pdv_db_id, every call asks /eu
        // again.
        if (pdvDbId.isNotEmpty()) return pdvDbId
        val resp = Rede.chamar("$BACKEND/api/auth/eu", null, tokenValido())
        if (resp.ok) {
            pdvDbId = resp.json().opt("pdv_db_id")?.toString()
                ?.let { if (it == "null") "" else it }.orEmpty()
            // Persisted only when a value came back, so an empty answer is never stored.
            if (pdvDbId.isNotEmpty()) gravar()
        }
        return pdvDbId
    }

    // ─── Ponte ───────────────────────────────────────────────────────────────

    private fun naoDeu(msg: String): JSONObject =
        JSONObject().put("ok", false).put("erro", msg)

    /**
     * quote adds the surrounding double quotes and escapes the content, so a token cannot break
     * out of the JS string literal it is placed in.
     */
    private fun citar(s: String): String = JSONObject.quote(s)

    /**
     * O JS que coloca a conta dentro do localStorage da vitrine — a vitrine lê
     * esses tokens para falar com o backend.
     *
     * Quando não há conta, esvazia o localStorage em vez de deixar o que
     * estiver lá.
     */
    fun injecaoParaAVitrine(): String {
        // With no account, the same keys the logged-in branch sets are removed, so an earlier
        // session cannot linger in the web view.
        if (!logado) {
            return """
            (function () {
              try {
                localStorage.removeItem("lembrar_login");
                localStorage.removeItem("access_token");
                localStorage.removeItem("refresh_token");
                localStorage.removeItem("user_type");
                localStorage.removeItem("user_id");
              } catch (e) { /* sem localStorage: não havia o que apagar */ }
            })();
            """.trimIndent()
        }

        val accessJs = citar(accessToken)
        val refreshJs = citar(refreshToken)
        // An empty user type is sent as "store_owner", the type every sign-up here uses.
        val tipoJs = citar(userType.ifEmpty { "store_owner" })
        val userJs = citar(userId)
        return """
            (function () {
              try {
                localStorage.setItem("lembrar_login", "sim");
                localStorage.setItem("access_token", $accessJs);
                localStorage.setItem("refresh_token", $refreshJs);
                localStorage.setItem("user_type", $tipoJs);
                localStorage.setItem("user_id", $userJs);
              } catch (e) { /* sem localStorage: a Vitrine pede login, como sempre */ }
            })();
        """.trimIndent()
    }

    companion object {
        const val BACKEND = "https://painel-api.example"

        // Vida do access_token, em segundos.
        const val SEGUNDOS_DE_VIDA_DO_ACCESS = 3600

        // Renova o access_token 300s antes de vencer.
        const val FOLGA_DA_RENOVACAO = 300

        // Códigos de login recusado por credencial: nesses, tenta a conta do PDV.
        val CREDENCIAL_RECUSADA = listOf(400, 401, 403, 404, 422)
    }
}
