// STAND-IN do caixa (o servidor de ponto de venda que o Chaquopy roda no celular, em Python).
// Sobe em 127.0.0.1:5001, grava a chave e a porta em filesDir/smart_pdv/.pdv/atendimento.json (que o
// LigacaoComOPdv lê) e atende as rotas que o app chama, com o estado em memória. A prova (o access
// token da conta) é conferida no stand-in do backend (painel.PainelDeMentira). O cardápio é o
// arquivo cardapio.json ao lado do atendimento.json, escrito por quem roda o app. Nada é pago aqui.
package caixa

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import painel.PainelDeMentira

object CaixaDoAparelho {

    const val PORTA = 5001

    private var servidor: HttpServer? = null
    private var chave = ""
    private var pasta: File? = null

    /** O id deste caixa no banco. */
    var dbId = ""; private set
    /** A loja do caixa (nome, CNPJ) e a conta dona dela; sem loja, o caixa pede o primeiro login. */
    var loja: Pair<String, String>? = null
    var dono = ""
    /** A conta com a sessão aberta neste caixa, ou "". */
    var sessao = ""; private set
    private var tokenDoMercadoPago = ""
    private var renovacao = ""
    private val codigos = ConcurrentHashMap<String, String>()
    private val saidas = ConcurrentHashMap<String, String>()

    private fun novoSegredo() = UUID.randomUUID().toString().replace("-", "")

    /** Sobe o caixa, se ainda não está no ar; um caixa que sobe de novo começa do zero. */
    @Synchronized
    fun iniciar(filesDir: File) {
        if (servidor != null) return
        chave = novoSegredo()
        dbId = "db-" + novoSegredo().take(8)
        loja = null; dono = ""; sessao = ""; tokenDoMercadoPago = ""; renovacao = ""
        codigos.clear(); saidas.clear()
        val dir = File(filesDir, "smart_pdv/.pdv").apply { mkdirs() }
        pasta = dir
        File(dir, "atendimento.json").writeText(JSONObject().put("chave", chave).put("porta", PORTA).toString())
        servidor = HttpServer.create(InetSocketAddress("127.0.0.1", PORTA), 0).apply {
            createContext("/") { atender(it) }
            start()
        }
    }

    /** Desliga o caixa (o fim do processo que o rodava). */
    @Synchronized
    fun parar() {
        servidor?.stop(0)
        servidor = null
    }

    private fun atender(troca: HttpExchange) {
        val (codigo, corpo) = try {
            val texto = troca.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val consulta = (troca.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            rota(troca.requestURI.path, consulta, if (texto.isBlank()) JSONObject() else JSONObject(texto))
        } catch (e: Exception) {
            400 to falha(e.message ?: "pedido ruim")
        }
        val html = corpo !is JSONObject
        val bytes = corpo.toString().toByteArray(Charsets.UTF_8)
        troca.responseHeaders.add("Content-Type", if (html) "text/html; charset=utf-8" else "application/json")
        troca.sendResponseHeaders(codigo, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }

    private fun falha(texto: String) = JSONObject().put("success", false).put("error", texto)
    private fun feito() = JSONObject().put("success", true)

    /** Os links do cardápio na tela do caixa, e o que a tela faz com os avisos do app. */
    private const val CARDAPIO = "<p><a href=\"/acao-publicar-cardapio\">Publicar o cardápio na Vitrine</a> · " +
        "<a href=\"/acao-esconder-cardapio\">Tirar da Vitrine</a> · <a href=\"/acao-cardapio-whatsapp\">WhatsApp</a></p>" +
        "<p id=\"recado\"></p><script>window.showToast = function (t) { recado.textContent = t; };" +
        "window.marcarCardapioNaVitrine = function (n) { recado.textContent += n === null ? '' : (n ? ' (na Vitrine)' : ' (fora da Vitrine)'); };</script>"

    private fun pagina(texto: String, extra: String = "") = "<html><body><h1>TorriLor</h1><p>$texto</p>$extra</body></html>"

    private fun rota(caminho: String, consulta: Map<String, String>, c: JSONObject): Pair<Int, Any> {
        when (caminho) {
            "/" -> return 200 to pagina(if (sessao.isEmpty()) "Entre com a sua conta do painel." else "Caixa aberto para $sessao.")
            "/api/painel/sessao" -> {
                val email = codigos.remove(consulta["codigo"] ?: "") ?: return 403 to pagina("Código inválido ou já usado.")
                sessao = email
                return 200 to pagina("Caixa de ${loja?.first} aberto para $email.", CARDAPIO)
            }
            "/api/painel/saida" -> {
                saidas.remove(consulta["codigo"] ?: "") ?: return 403 to pagina("Código inválido ou já usado.")
                sessao = ""
                return 200 to pagina("Até logo.")
            }
        }
        if (c.optString("chave") != chave) return 403 to falha("chave errada")
        return when (caminho) {
            "/api/painel/entrar" -> {
                val email = PainelDeMentira.donoDoToken(c.optString("prova")) ?: return 401 to falha("prova inválida")
                val ligado = PainelDeMentira.conta(email)?.pdvDbId.orEmpty()
                when {
                    loja == null -> 200 to JSONObject().put("precisa_primeiro_login", true)
                    ligado == dbId -> 200 to JSONObject().put("codigo", novoSegredo().also { codigos[it] = email })
                    ligado.isEmpty() -> 200 to JSONObject().put("precisa_vinculo", true).put("pode_retentar_vinculo", dono == email)
                    else -> 200 to JSONObject().put("dois_caixas", true).put("db_id_local", dbId).put("db_id_da_conta", ligado)
                }
            }
            "/api/painel/vincular" -> {
                val email = PainelDeMentira.donoDoToken(c.optString("prova")) ?: return 401 to falha("prova inválida")
                val conta = PainelDeMentira.conta(email) ?: return 404 to falha("conta desconhecida")
                if (loja == null || dono != email) return 409 to falha("este caixa é de outra conta")
                if (conta.pdvDbId.isNotEmpty() && conta.pdvDbId != dbId) return 409 to falha("a conta já tem outro caixa")
                conta.pdvDbId = dbId
                200 to feito().put("vinculado", true)
            }
            "/api/painel/registrar" -> {
                val email = PainelDeMentira.donoDoToken(c.optString("prova")) ?: return 401 to falha("prova inválida")
                val conta = PainelDeMentira.conta(email) ?: return 404 to falha("conta desconhecida")
                if (loja != null && dono != email) return 409 to falha("este caixa já é de outra conta")
                if (c.optString("nome_loja").isBlank()) return 422 to falha("falta o nome da loja")
                loja = c.optString("nome_loja") to c.optString("cnpj")
                dono = email
                val vinculado = conta.pdvDbId.isEmpty() || conta.pdvDbId == dbId
                if (vinculado) conta.pdvDbId = dbId
                200 to feito().put("vinculado", vinculado)
            }
            "/api/painel/sair" ->
                200 to if (sessao.isEmpty()) feito() else feito().put("codigo", novoSegredo().also { saidas[it] = sessao })
            "/api/atendimento/cardapio" -> {
                val arquivo = File(pasta, "cardapio.json")
                val pratos = if (arquivo.isFile) JSONArray(arquivo.readText()) else JSONArray()
                val texto = (0 until pratos.length()).joinToString("\n") { "• " + pratos.getJSONObject(it).optString("nome") }
                200 to feito().put("loja", loja?.first.orEmpty()).put("pratos", pratos).put("texto", texto)
            }
            "/api/atendimento/plano" -> 200 to feito().put("db_id", dbId).put("plano", "sem plano").put("pago", false)
            "/api/atendimento/mercadopago" -> when {
                c.optBoolean("remover") -> { tokenDoMercadoPago = ""; 200 to feito().put("removido", true) }
                c.optString("token").isEmpty() -> 200 to feito().put("sabe", true).put("configurado", tokenDoMercadoPago.isNotEmpty())
                    .put("motivo", if (tokenDoMercadoPago.isEmpty()) "sem token" else "")
                else -> { tokenDoMercadoPago = c.optString("token"); 200 to feito().put("configurado", true) }
            }
            "/api/atendimento/assinatura" -> when (c.optString("acao")) {
                "criar" -> {
                    renovacao = "pendente"
                    200 to feito().put("estado", renovacao).put("init_point", "https://www.mercadopago.example/subscriptions/checkout?caixa=$dbId")
                }
                "cancelar" -> { renovacao = ""; 200 to feito().put("estado", "cancelada") }
                else -> 200 to feito().put("estado", renovacao.ifEmpty { "sem renovação" })
            }
            "/api/atendimento/nfce/estado" -> 200 to feito().put("configurado", false).put("motivo", "sem certificado digital")
                .put("ambiente", "homologacao").put("uf", "").put("validade", "")
            else -> 404 to falha("rota desconhecida")
        }
    }
}
