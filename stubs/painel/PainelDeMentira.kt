// STAND-IN do backend do painel (painel-api.example e servidor-da-vitrine.example: um backend com
// dois nomes) e dos dois cobradores (cobrador-um.example, cobrador-dois.example). Um servidor
// HTTPS na porta 443 deste aparelho; os nomes chegam aqui pelo arquivo stubs/hosts
// (-Djdk.net.hosts.file) e o certificado é o que o build faz com o keytool (-Dpainel.chaves).
// Guarda tudo em memória. O que o mundo de fora faz e o app nunca pede (a loja criada pela página
// da Vitrine, a conta do caixa criada no computador, um desconto, um Pix pago) são chamadas
// diretas deste objeto, feitas por quem roda o app ou por um teste; nenhum Pix é pago sozinho, e
// nenhuma licença do caixa é emitida.
package painel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.torrilor.app.ContaDoPainel
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object PainelDeMentira {

    class Conta(
        val id: Int, var nome: String, val email: String, var senha: String,
        val pergunta: String, val chaveMestre: String, val tipo: String,
    ) {
        var pdvDbId: String = ""
        var desconto: Int = 0
        var chavePixDaDivulgacao: String = ""
    }

    class Loja(val id: String, val dono: String, val nome: String, val cnpj: String) {
        val chave: String = novoSegredo().take(24)
        var token: String = ""
        var separado = false
        var conectado = false
        var pratos = JSONArray()
        var taxaPropria = false
        var renovacao = ""
        var pagoAte = ""
    }

    class Pix(val id: String, val dono: String, val valor: Int) { var pago = false }

    private class Token(val email: String, val em: Long)

    private val contas = ConcurrentHashMap<String, Conta>()
    private val lojas = ConcurrentHashMap<String, Loja>()
    private val pixes = ConcurrentHashMap<String, Pix>()
    private val acessos = ConcurrentHashMap<String, Token>()
    private val renovacoes = ConcurrentHashMap<String, String>()
    /** As contas do caixa criadas no computador: e-mail → (senha, db id). */
    private val caixas = ConcurrentHashMap<String, Pair<String, String>>()
    /** Os cobradores que estão fora do ar. */
    val cobradoresFora: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var servidor: HttpsServer? = null

    private fun novoSegredo() = UUID.randomUUID().toString().replace("-", "")

    // ─── O mundo de fora ─────────────────────────────────────────────────────

    /** Sobe o servidor uma vez; as chamadas seguintes não fazem nada. */
    @Synchronized
    fun subir() {
        if (servidor != null) return
        val senha = "painel-de-mentira".toCharArray()
        val chaves = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("painel.chaves") ?: error("falta -Dpainel.chaves")).inputStream().use { load(it, senha) }
        }
        val gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(chaves, senha) }
        val tls = SSLContext.getInstance("TLS").apply { init(gerente.keyManagers, null, null) }
        servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { troca -> responder(troca) }
            start()
        }
    }

    /** Volta ao estado vazio (entre um teste e outro). */
    fun esvaziar() {
        contas.clear(); lojas.clear(); pixes.clear(); acessos.clear(); renovacoes.clear(); caixas.clear()
        cobradoresFora.clear()
    }

    /** A loja que o dono cria pela página da Vitrine. */
    fun criarLojaDaVitrine(email: String, nome: String, cnpj: String): Loja {
        val loja = Loja("loja-" + novoSegredo().take(10), email, nome, cnpj)
        lojas[loja.id] = loja
        return loja
    }

    /** A conta do caixa cadastrada no programa do computador. */
    fun criarContaDoCaixa(email: String, senha: String, dbId: String) { caixas[email] = senha to dbId }

    fun darDesconto(email: String, percentual: Int) { contas.getValue(email).desconto = percentual }

    /** O Pix pago pelo cliente, fora do app. */
    fun pagarPix(id: String) { pixes.getValue(id).pago = true }

    fun conta(email: String): Conta? = contas[email]

    /** O e-mail dono de um access token ainda vivo, ou null (o caixa confere a prova por aqui). */
    fun donoDoToken(token: String): String? {
        val t = acessos[token] ?: return null
        val vida = ContaDoPainel.SEGUNDOS_DE_VIDA_DO_ACCESS * 1000L
        return if (System.currentTimeMillis() - t.em < vida) t.email else null
    }

    // ─── HTTP ────────────────────────────────────────────────────────────────

    private class Pedido(val metodo: String, val caminho: String, val consulta: Map<String, String>,
                         val corpo: JSONObject, val token: String)

    private class Resposta(val codigo: Int, val corpo: Any)

    private fun ok(corpo: Any = JSONObject().put("ok", true)) = Resposta(200, corpo)
    private fun erro(codigo: Int, texto: String) = Resposta(codigo, JSONObject().put("error", texto))

    private fun responder(troca: HttpExchange) {
        val resposta = try {
            val uri = troca.requestURI
            val consulta = (uri.rawQuery ?: "").split("&").filter { "=" in it }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val texto = troca.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val pedido = Pedido(troca.requestMethod, uri.path, consulta,
                if (texto.isBlank()) JSONObject() else JSONObject(texto),
                (troca.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ").trim())
            val host = (troca.requestHeaders.getFirst("Host") ?: "").substringBefore(":")
            when (host) {
                "painel-api.example", "servidor-da-vitrine.example" -> painel(pedido)
                "cobrador-um.example", "cobrador-dois.example" ->
                    if (host in cobradoresFora) null else cobrador(pedido)
                else -> erro(404, "host desconhecido")
            }
        } catch (e: Exception) {
            erro(400, e.message ?: "pedido ruim")
        }
        if (resposta == null) { troca.close(); return }
        val bytes = resposta.corpo.toString().toByteArray(Charsets.UTF_8)
        troca.responseHeaders.add("Content-Type", "application/json")
        troca.sendResponseHeaders(resposta.codigo, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }

    private fun tokens(conta: Conta): JSONObject {
        val acesso = novoSegredo()
        val renovacao = novoSegredo()
        acessos[acesso] = Token(conta.email, System.currentTimeMillis())
        renovacoes[renovacao] = conta.email
        return JSONObject().put("access_token", acesso).put("refresh_token", renovacao)
            .put("user_id", conta.id).put("user_type", conta.tipo)
    }

    private fun painel(p: Pedido): Resposta {
        val c = p.corpo
        when (p.caminho) {
            "/api/auth/login" -> {
                val conta = contas[c.optString("email")]
                return if (conta == null || conta.senha != c.optString("password")) erro(401, "e-mail ou senha errados")
                       else ok(tokens(conta))
            }
            "/api/auth/register" -> {
                val email = c.optString("email")
                if (email.isEmpty() || c.optString("password").isEmpty()) return erro(422, "e-mail e senha são obrigatórios")
                if (contas.containsKey(email)) return erro(409, "este e-mail já tem conta")
                val conta = Conta(contas.size + 1, c.optString("name"), email, c.optString("password"),
                    c.optString("chave_mestre_pergunta"), c.optString("chave_mestre"), c.optString("user_type", "store_owner"))
                contas[email] = conta
                return Resposta(201, tokens(conta))
            }
            "/api/auth/sincronizar-pdv" -> {
                val email = c.optString("email")
                val caixa = caixas[email]
                if (caixa == null || caixa.first != c.optString("senha")) return erro(401, "a conta do caixa não confere")
                val conta = contas.getOrPut(email) {
                    Conta(contas.size + 1, email.substringBefore("@"), email, c.optString("senha"), "", "", "store_owner")
                }
                conta.pdvDbId = caixa.second
                return ok(tokens(conta))
            }
            "/api/auth/pergunta-da-chave" -> {
                val conta = contas[c.optString("email")]
                return if (conta == null || conta.pergunta.isEmpty()) erro(404, "não achei uma chave mestre para este e-mail")
                       else ok(JSONObject().put("pergunta", conta.pergunta))
            }
            "/api/auth/recuperar-senha" -> {
                val conta = contas[c.optString("email")]
                if (conta == null || conta.chaveMestre.isEmpty() || conta.chaveMestre != c.optString("chave_mestre"))
                    return erro(403, "a resposta não confere")
                if (c.optString("nova_senha").isEmpty()) return erro(422, "a senha nova está vazia")
                conta.senha = c.optString("nova_senha")
                return ok()
            }
            "/api/auth/refresh" -> {
                val email = renovacoes[p.token] ?: return erro(401, "refresh token inválido")
                val acesso = novoSegredo()
                acessos[acesso] = Token(email, System.currentTimeMillis())
                return ok(JSONObject().put("access_token", acesso))
            }
        }
        val conta = donoDoToken(p.token)?.let { contas[it] } ?: return erro(401, "token inválido ou vencido")
        val partes = p.caminho.trim('/').split("/")
        return when {
            p.caminho == "/api/auth/eu" -> ok(JSONObject().put("email", conta.email).put("user_id", conta.id)
                .put("pdv_db_id", conta.pdvDbId.ifEmpty { JSONObject.NULL }))
            p.caminho == "/api/auth/desvincular-pdv" -> { conta.pdvDbId = ""; ok() }
            p.caminho == "/api/auth/vincular-pdv" -> {
                val caixa = caixas[c.optString("email")]
                if (caixa == null || caixa.first != c.optString("senha")) erro(403, "e-mail ou senha do caixa não conferem")
                else { conta.pdvDbId = caixa.second; ok() }
            }
            p.caminho == "/api/stores/mine" -> ok(JSONArray(lojas.values.filter { it.dono == conta.email }.map { fichaDaLoja(it, false) }))
            partes.size >= 3 && partes[1] == "stores" -> loja(p, conta, partes)
            partes.size >= 4 && partes[1] == "mensalidade" -> mensalidade(p, conta, partes)
            p.caminho == "/api/descontos/meu" -> ok(JSONObject().put("tem", conta.desconto > 0).put("percentual", conta.desconto))
            p.caminho == "/api/descontos/divulgacao" -> ok(JSONObject().put("codigo", "DIV${conta.id}")
                .put("indicados", contas.values.count { it.desconto > 0 && it !== conta }).put("chave_pix", conta.chavePixDaDivulgacao))
            p.caminho == "/api/descontos/divulgacao/pix" -> {
                if (c.optString("chave").isBlank()) erro(422, "a chave Pix está vazia")
                else { conta.chavePixDaDivulgacao = c.optString("chave").trim(); ok(JSONObject().put("ok", true).put("chave_pix", conta.chavePixDaDivulgacao)) }
            }
            p.caminho == "/api/pagamentos/mercadopago/conectar" -> {
                val loja = lojaDoDono(p.consulta["store_id"], conta) ?: return erro(404, "loja não encontrada")
                ok(JSONObject().put("url", "https://auth.mercadopago.example/authorization?state=${loja.id}"))
            }
            p.caminho == "/api/pagamentos/mercadopago/desconectar" -> {
                val loja = lojaDoDono(c.optString("store_id"), conta) ?: return erro(404, "loja não encontrada")
                loja.conectado = false
                ok(JSONObject().put("ok", true).put("ainda_recebe", loja.token.isNotEmpty()))
            }
            else -> erro(404, "rota desconhecida")
        }
    }

    private fun lojaDoDono(id: String?, conta: Conta): Loja? = lojas[id ?: ""]?.takeIf { it.dono == conta.email }

    private fun fichaDaLoja(l: Loja, comRecebimento: Boolean): JSONObject {
        val ficha = JSONObject().put("id", l.id).put("name", l.nome).put("cnpj", l.cnpj)
            .put("link_privado", "https://pedir.painelvendas.example/stores/${l.id}?chave=${l.chave}")
        if (comRecebimento) ficha.put("mercadopago_configurado", l.token.isNotEmpty()).put("mercadopago_final", l.token.takeLast(4))
            .put("mercadopago_token_separado", l.separado).put("mercadopago_conectado", l.conectado)
        return ficha
    }

    private fun loja(p: Pedido, conta: Conta, partes: List<String>): Resposta {
        val loja = lojaDoDono(partes[2], conta) ?: return erro(404, "loja não encontrada")
        if (partes.size == 4 && partes[3] == "cardapio" && p.metodo == "PUT") {
            val novos = p.corpo.optJSONArray("pratos") ?: JSONArray()
            val nomesNovos = (0 until novos.length()).map { novos.optJSONObject(it)?.optString("nome") ?: novos.optString(it) }.toSet()
            val saem = (0 until loja.pratos.length()).count {
                (loja.pratos.optJSONObject(it)?.optString("nome") ?: loja.pratos.optString(it)) !in nomesNovos
            }
            loja.pratos = novos
            return ok(JSONObject().put("publicados", novos.length()).put("escondidos", saem))
        }
        if (partes.size != 3) return erro(404, "rota desconhecida")
        if (p.metodo == "PUT") {
            if (p.corpo.has("mercadopago_token")) loja.token = p.corpo.optString("mercadopago_token")
            if (p.corpo.has("mercadopago_token_separado")) loja.separado = p.corpo.optBoolean("mercadopago_token_separado")
        }
        return ok(fichaDaLoja(loja, true))
    }

    private fun mensalidade(p: Pedido, conta: Conta, partes: List<String>): Resposta {
        val loja = lojaDoDono(partes[2], conta) ?: return erro(404, "loja não encontrada")
        return when (partes[3]) {
            "estado" -> ok(JSONObject().put("loja", loja.nome).put("ativo", loja.pagoAte.isNotEmpty())
                .put("pago_ate", loja.pagoAte).put("taxa_propria", loja.taxaPropria).put("renovacao", loja.renovacao))
            "assinar" -> {
                val produto = p.corpo.optString("produto").ifEmpty { return erro(422, "escolha um plano") }
                val valor = if (p.corpo.optBoolean("desconto") && conta.desconto > 0) 4990 * (100 - conta.desconto) / 100 else 4990
                val pix = Pix("pix-" + novoSegredo().take(12), loja.id, valor)
                pixes[pix.id] = pix
                ok(JSONObject().put("pix_id", pix.id).put("produto", produto).put("valor", valor)
                    .put("copia_e_cola", "00020126PIX${pix.id}5204000053039865802BR"))
            }
            "confirmar" -> {
                val pix = pixes[partes.getOrNull(4) ?: ""]?.takeIf { it.dono == loja.id } ?: return erro(404, "Pix não encontrado")
                if (pix.pago) loja.pagoAte = "30 dias"
                ok(JSONObject().put("pago", pix.pago))
            }
            "taxa-propria" -> { loja.taxaPropria = p.corpo.optBoolean("ligada"); ok(JSONObject().put("ok", true).put("taxa_propria", loja.taxaPropria)) }
            "assinatura" -> if (p.metodo == "DELETE") { loja.renovacao = ""; ok(JSONObject().put("ok", true).put("cancelada", true)) }
                else {
                    loja.renovacao = p.corpo.optString("produto").ifEmpty { return erro(422, "escolha um plano") }
                    ok(JSONObject().put("ok", true).put("init_point", "https://www.mercadopago.example/subscriptions/checkout?loja=${loja.id}"))
                }
            else -> erro(404, "rota desconhecida")
        }
    }

    // ─── Os cobradores do plano do caixa ─────────────────────────────────────

    private fun cobrador(p: Pedido): Resposta {
        val c = p.corpo
        return when (p.caminho) {
            "/criar" -> {
                val dbId = c.optString("db_id").ifEmpty { return erro(422, "falta o db_id") }
                val prova = donoDoToken(c.optString("prova"))
                val desconto = if (c.optBoolean("desconto") && prova != null) contas[prova]?.desconto ?: 0 else 0
                val valor = 2990 * c.optInt("meses", 1) * (100 - desconto) / 100
                val pix = Pix("pdv-" + novoSegredo().take(12), dbId, valor)
                pixes[pix.id] = pix
                ok(JSONObject().put("success", true).put("pix_id", pix.id).put("valor", valor)
                    .put("plano_id", c.optInt("plano_id")).put("copia_e_cola", "00020126PIX${pix.id}5204000053039865802BR"))
            }
            "/verificar" -> {
                val pix = pixes[p.consulta["id"] ?: ""] ?: return erro(404, "Pix não encontrado")
                ok(JSONObject().put("success", true).put("pago", pix.pago))
            }
            // A emissão do token de licença do caixa: este stand-in nunca emite uma.
            "/emitir_token" -> erro(403, "este cobrador não emite licenças")
            else -> erro(404, "rota desconhecida")
        }
    }
}
