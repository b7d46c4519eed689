package com.torrilor.app

import android.webkit.JavascriptInterface
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Aviso para a conta que ainda não tem loja na Vitrine. */
private const val SEM_LOJA = "a sua conta ainda n\u00e3o tem uma loja na Vitrine \u2014 abra a aba Vitrine e crie a sua loja primeiro"

/**
 * A ponte do painel (a conta, os planos, as configurações e o +PDV).
 *
 * A página chama `pontePainel.pedir(id, metodo, args)`; o pedido é
 * atendido fora da thread da interface e a resposta volta por
 * [TelaWeb.responderAPonte]. O [ATALHO] é o JavaScript que monta, na
 * página, os mesmos objetos (`planosDesktop`, `contaDesktop`,
 * `configDesktop`, `pdvContaDesktop`) que ela usa no computador.
 */
class PonteDoPainel(
    private val tela: TelaWeb,
    private val conta: ContaDoPainel,
    private val origem: String
) {
    /** Atende um pedido da página numa thread própria e devolve a resposta pelo `id`. */
    @JavascriptInterface
    fun pedir(id: String, metodo: String, argsJson: String) {
        // Every handler does blocking HTTP through `Rede.chamar`, which can wait up to its
        // 40-second timeouts, so the work moves off the thread that called the interface. Daemon
        // threads do not keep the process alive.
        thread(isDaemon = true, name = "ponte-painel") {
            // Parse failures are absorbed by `Args`, which becomes an empty list, so a malformed
            // `argsJson` still reaches the handler and yields default arguments.
            val resposta = try {
                atender(metodo, Args(argsJson))
            } catch (e: Throwable) {
                // `Throwable` is caught so that every request sends exactly one reply. On the
                // page, the promise for `id` only settles when this reply arrives, so an uncaught
                // error would leave it pending forever.
                JSONObject().put("erro", e.message ?: "deu erro aqui dentro")
            }
            // The reply carries the id back unchanged. The page's `__respostaDaPonte` looks it up
            // in `pendentes`, and an unknown or already answered id is ignored there.
            tela.responderAPonte(origem, id, resposta.toString())
        }
    }

    /** Leva o usuário para a aba do TorriLor. */
    @JavascriptInterface
    fun abrirAbaPdv() {
        tela.trocarDeAbaDeFora("pdv")
    }

    /** Abre a tela de conta pedida pela página. */
    @JavascriptInterface
    fun abrirLogin(qual: String) {
        // The page passes whatever it received, and `contaDesktop.abrirLogin` turns undefined into
        // "" before calling. So `qual` is never null from the injected script.
        tela.abrirTelaDeConta(qual)
    }

    /** Fecha a tela de conta. */
    @JavascriptInterface
    fun fecharLogin() {
        tela.fecharTelaDeConta()
    }

    /**
     * Routes by the exact method string that `ATALHO` sends. Any other name returns an `erro`
     * object instead of throwing. Missing positional arguments become "", false or an empty object
     * through `Args`. `config.salvar` is the one route that checks `veio`, so an absent argument
     * arrives as null and means "leave unchanged", while an explicit "" still counts as a value.
     */
    private fun atender(metodo: String, a: Args): JSONObject = when (metodo) {
        // A CONTA.
        "conta.estado" -> conta.estado()
        "conta.entrar" -> entrarNaConta(a.texto(0), a.texto(1))
        "conta.entrarComPdv" -> conta.entrarComPdv(a.texto(0), a.texto(1))
        "conta.registrar" -> registrarConta(a.objeto(0))
        "conta.sair" -> {
            // The logout is reported as ok unconditionally. `tela.aoMudarAConta` runs after
            // `conta.sair` so that it sees the logged-out account.
            conta.sair()
            tela.aoMudarAConta()
            JSONObject().put("ok", true)
        }
        // ESQUECI MINHA SENHA — pela chave mestre.
        "conta.perguntaDaChave" -> conta.perguntaDaChave(a.texto(0))
        "conta.recuperarSenha" ->
            conta.recuperarSenha(a.texto(0), a.texto(1), a.texto(2))

        // OS DADOS DA LOJA.
        "conta.dadosDaLoja" -> conta.dadosDaLoja()

        // OS PLANOS.
        "planos.estado" -> estadoDosPlanos()
        "planos.assinar" -> assinar(a.texto(0), a.booleano(1))
        "planos.verificar" -> verificar(a.texto(0))
        "planos.taxaPropria" -> taxaPropria(a.booleano(0))
        "planos.assinarPdv" -> assinarPdv(a.texto(0), a.booleano(1))
        "planos.verificarPdv" -> verificarPdv(a.texto(0))

        // A RENOVAÇÃO AUTOMÁTICA.
        "planos.renovacaoVitrine" -> renovacaoVitrine(a.texto(0), a.texto(1))
        "planos.renovacaoPdv" -> renovacaoPdv(a.texto(0), a.texto(1))

        // O PLANO DO CAIXA, perguntado ao próprio caixa.
        "planos.planoDoPdv" -> planoDoPdv()

        // O CAIXA: cadastrar, vincular, desvincular e ligar a um que já existe.
        "pdv.registrar" -> registrarOCaixa(a.objeto(0))
        "pdv.vincular" -> chamarOCaixa("/api/painel/vincular", JSONObject())
        "pdv.desvincular" -> {
            // The screen is told about the change only when the unlink reports ok. The response
            // object goes back to the page untouched in both cases.
            val resposta = conta.desvincularPdv()
            if (resposta.optBoolean("ok")) tela.aoMudarAConta()
            resposta
        }
        "pdv.ligar" -> ligarUmCaixaQueJaExiste(a.texto(0), a.texto(1))

        "planos.desconto" -> descontoDoPlano()
        "planos.divulgacao" -> divulgacao()
        "planos.salvarPixDaDivulgacao" -> salvarPixDaDivulgacao(a.texto(0))

        // AS CONFIGURAÇÕES — o Mercado Pago, os dois lugares de uma vez.
        "config.estado" -> estadoDasConfiguracoes()
        "config.salvar" -> salvarORecebimento(
            if (a.veio(0)) a.texto(0) else null,
            if (a.veio(1)) a.booleano(1) else null
        )
        "config.tokenDoCaixa" -> mandarOTokenAoCaixa(a.texto(0))
        "config.conectar" -> conectarOMercadoPago()
        // São DOIS verbos: o primeiro tira o token COLADO (Vitrine +
        // caixa); o segundo desfaz a AUTORIZAÇÃO do split.
        "config.desconectarToken" -> desconectarOToken()
        "config.desconectarMp" -> desconectarOMercadoPago()
        "config.notaFiscal" -> estadoDaNotaNoCaixa()

        else -> JSONObject().put("erro", "não sei fazer \"$metodo\"")
    }

    // ── A CONTA ───────────────────────────────────────────────────────

    private fun entrarNaConta(email: String, senha: String): JSONObject {
        // Same pattern as the unlink: `aoMudarAConta` runs only on `ok` true, and the page gets
        // `conta.entrar`'s own object.
        val estado = conta.entrar(email, senha)
        if (estado.optBoolean("ok")) tela.aoMudarAConta()
        return estado
    }

    /**
     * O CADASTRO DE CONTA NOVA: a CONTA primeiro (sem ela não há
     * token); o CAIXA depois. O resultado do caixa volta em `caixa`.
     */
    private fun registrarConta(dados: JSONObject): JSONObject {
        // The account must exist first, because the register call below needs
        // `conta.tokenValido()` as its proof. A failed account signup returns before the register
        // is touched.
        val resposta = conta.registrar(dados)
        if (!resposta.optBoolean("ok")) return resposta
        tela.aoMudarAConta()

        // Only these four fields are forwarded. `chamarOCaixa` adds `chave` and `prova`, and it
        // may block while the register starts.
        val resp = chamarOCaixa(
            "/api/painel/registrar",
            JSONObject()
                .put("nome_loja", dados.optString("nomeLoja"))
                .put("cnpj", dados.optString("cnpj"))
                .put("chave_mestre", dados.optString("chaveMestre"))
                .put("chave_mestre_pergunta", dados.optString("pergunta"))
        )
        // The account result is returned even when the register step failed. Its outcome sits
        // under `caixa`, where `vinculado` counts as true when the register omits it.
        return resposta.put(
            "caixa",
            JSONObject()
                .put("ok", resp.optBoolean("ok"))
                .put("vinculado", resp.optBoolean("vinculado", true))
        )
    }

    /** Liga à conta um caixa que já existe, pelo e-mail e a senha dele. */
    private fun ligarUmCaixaQueJaExiste(email: String, senha: String): JSONObject {
        // Without a login token the store server is never contacted.
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("ok", false).put("erro", "entre na sua conta primeiro")

        // The register's own email and password go in the body. The account token goes as a Bearer
        // header, so the server links that register to the logged-in account.
        val r = Rede.chamar(
            "https://servidor-da-vitrine.example/api/auth/vincular-pdv",
            JSONObject().put("email", email).put("senha", senha).toString(),
            token
        )
        // Any non-2xx, and also code 0 from a network failure, lands here. The message is taken
        // from `error`, then `erro`, then a fixed text. For a network failure it is the exception
        // text that `Rede` put in `error`.
        if (!r.ok) {
            val erro = r.json().optString("error").ifEmpty {
                r.json().optString("erro").ifEmpty { "não deu certo" }
            }
            return JSONObject().put("ok", false).put("erro", erro)
        }

        // The register session is refreshed only after the server accepted the link.
        tela.renovarSessaoDoCaixa()
        return JSONObject().put("ok", true)
    }

    /** O CADASTRO DO CAIXA. */
    private fun registrarOCaixa(dados: JSONObject): JSONObject {
        // `chamarOCaixa` checks the token, waits for the register to start, and adds `chave` and
        // `prova` to this body.
        val resp = chamarOCaixa(
            "/api/painel/registrar",
            JSONObject()
                .put("nome_loja", dados.optString("nomeLoja"))
                .put("cnpj", dados.optString("cnpj"))
        )
        // Failures pass through with their `erro` and `motivo`.
        if (!resp.optBoolean("ok")) return resp
        // A register that answered without linking still counts as `ok`, but the session is not
        // refreshed. `vinculado` is assumed true only when the field is absent.
        if (!resp.optBoolean("vinculado", true)) {
            return JSONObject().put("ok", true).put("vinculado", false)
        }
        // Refreshing happens only in the linked case, so the page sees the new register session
        // afterwards.
        tela.renovarSessaoDoCaixa()
        return JSONObject().put("ok", true).put("vinculado", true)
    }

    /** O plano do caixa, como o próprio caixa o conhece. */
    private fun planoDoPdv(): JSONObject {
        // No readable connection file means the register cannot be addressed. The page gets
        // `sem_resposta` rather than an error text.
        val (chave, porta) = LigacaoComOPdv.ligacao(tela.filesDir)
            ?: return JSONObject().put("sem_resposta", true)

        // The current register db id is sent alongside the key. If there is none, that is "" and
        // goes as-is.
        val r = Rede.chamar(
            "http://127.0.0.1:$porta/api/atendimento/plano",
            JSONObject().put("chave", chave).put("db_id", conta.pdvDbIdAtual()).toString()
        ).json()
        // The register's object is returned as-is only when it says `success`. A network failure,
        // which gives code 0 and an `error` body, or a refusal both collapse to `sem_resposta`.
        return if (r.optBoolean("success", false)) r else JSONObject().put("sem_resposta", true)
    }

    /**
     * Abre o caixa, espera ele subir e manda a [rota] com a chave do
     * caixa e o token da conta como prova.
     */
    private fun chamarOCaixa(rota: String, corpo: JSONObject): JSONObject {
        // The token check comes first, so nothing is started for a logged-out user.
        val token = conta.tokenValido()
        if (token.isEmpty()) {
            return JSONObject().put("ok", false).put("erro", "entre na sua conta primeiro")
        }
        // The progress notes are sent in this fixed order: before the wait, after the register is
        // up, and after a successful call.
        tela.avisarOAndamento("ligando-o-caixa")
        // Blocks until `tela.subirECaixaNoAr` reports the register running, with 25 as its
        // argument. If it does not come up, nothing is sent.
        if (!tela.subirECaixaNoAr(25)) {
            return JSONObject().put("ok", false)
                .put("erro", "o caixa ainda está iniciando — abra a aba TorriLor e tente de novo por lá")
        }
        tela.avisarOAndamento("criando-a-loja")

        // Read only after the register is up. A missing or half-written connection file at this
        // point gets its own message.
        val (chave, porta) = LigacaoComOPdv.ligacao(tela.filesDir)
            ?: return JSONObject().put("ok", false).put("erro", "o caixa ainda não terminou de iniciar")

        // `corpo.put` changes the caller's object in place, adding `chave` and the account token
        // as `prova` before it is serialized.
        val r = Rede.chamar(
            "http://127.0.0.1:$porta$rota",
            corpo.put("chave", chave).put("prova", token).toString()
        ).json()
        // The register's `error` becomes `erro`, and its `motivo` is passed through, empty when
        // absent, so the page can pick a specific message.
        if (!r.optBoolean("success", false)) {
            val erro = r.optString("error").ifEmpty { "não deu certo — tente de novo" }
            return JSONObject().put("ok", false).put("erro", erro).put("motivo", r.optString("motivo"))
        }
        tela.avisarOAndamento("ligando-as-contas")
        // `vinculado` defaults to true. Example: a register reply of `{"success":true}` gives
        // `{"ok":true,"vinculado":true}`.
        return JSONObject().put("ok", true).put("vinculado", r.optBoolean("vinculado", true))
    }

    /**
     * Publica na Vitrine o cardápio do caixa; com [esconder], publica
     * a lista vazia.
     */
    fun publicarDaqui(esconder: Boolean = false): JSONObject = publicarOCardapio(esconder)

    /**
     * With `esconder` the register is never read, and an empty `pratos` list is published in place
     * of the menu.
     */
    private fun publicarOCardapio(esconder: Boolean = false): JSONObject {
        val cardapio = if (esconder) {
            JSONObject().put("ok", true).put("pratos", JSONArray())
        } else {
            // 1 LÊ o cardápio do caixa.
            cardapioDeHoje()
        }
        // A read failure goes back with its own `erro` and stops the publish.
        if (!cardapio.optBoolean("ok")) return cardapio

        // 2 PUBLICA na loja da CONTA, com o token.
        val loja = conta.lojaDoLojista()
        // Publishing needs the account's store id for the path.
        if (loja.isEmpty()) {
            return JSONObject().put("ok", false).put("erro", SEM_LOJA)
        }
        // A register reply without `pratos` publishes an empty list.
        val pratos = cardapio.optJSONArray("pratos") ?: JSONArray()
        val alvo = "https://servidor-da-vitrine.example/api/stores/$loja/cardapio"
        // `metodo = "PUT"` overrides `Rede`'s POST default for a body.
        val r = Rede.chamar(alvo, JSONObject().put("pratos", pratos).toString(), conta.tokenValido(), metodo = "PUT")
        // The message uses the server's `error`, or the HTTP code. That code is 0 when the network
        // failed.
        if (!r.ok) return JSONObject().put("ok", false).put(
            "erro", r.json().optString("error").ifEmpty { "a Vitrine recusou (${r.codigo})" }
        )
        // Missing counts read as 0 through `optInt`.
        val d = r.json()
        return JSONObject().put("ok", true)
            .put("publicados", d.optInt("publicados"))
            .put("escondidos", d.optInt("escondidos"))
    }

    /** O cardápio que o caixa já tem. */
    private fun cardapioDeHoje(): JSONObject {
        // Unlike `falarComOCaixa`, this path waits for the register to start, using the same 25 as
        // `chamarOCaixa`.
        if (!tela.subirECaixaNoAr(25)) {
            return JSONObject().put("ok", false).put(
                "erro", "o caixa ainda está iniciando — abra a aba TorriLor e volte aqui"
            )
        }

        // No connection file, or no valid key in it, stops here before any request.
        val (chave, porta) = LigacaoComOPdv.ligacao(tela.filesDir)
            ?: return JSONObject().put("ok", false).put("erro", "não achei o TorriLor neste aparelho")

        // Only the key is sent here, with no account token or db id.
        val r = Rede.chamar(
            "http://127.0.0.1:$porta/api/atendimento/cardapio",
            JSONObject().put("chave", chave).toString()
        ).json()
        // A network failure also lands here, because `Rede` bodies for code 0 carry `error` but
        // not `success`.
        if (!r.optBoolean("success", false)) {
            return JSONObject().put("ok", false).put("erro", "não consegui ler o cardápio do caixa")
        }
        // Re-packed with `ok` so that `publicarOCardapio` can test one flag. `pratos` defaults to
        // an empty array.
        return JSONObject().put("ok", true)
            .put("loja", r.optString("loja"))
            .put("pratos", r.optJSONArray("pratos") ?: JSONArray())
            .put("texto", r.optString("texto"))
    }

    // ── OS PLANOS ─────────────────────────────────────────────────────

    /** O ESTADO: sem conta, só "não logado". */
    private fun estadoDosPlanos(): JSONObject {
        // The replies form a ladder: no token gives `logado` false; a token with no store gives
        // `sem_loja`; code 0 gives `erro`; otherwise the server's object comes back.
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("logado", false)

        val loja = conta.lojaDoLojista()
        // Counts as linked when a register db id is stored, with no network check.
        val vinculado = conta.pdvDbIdAtual().isNotEmpty()
        if (loja.isEmpty()) {
            return JSONObject().put("logado", true).put("sem_loja", true).put("pdv_vinculado", vinculado)
        }
        // No body, so `Rede` sends a GET.
        val r = Rede.chamar("https://servidor-da-vitrine.example/api/mensalidade/$loja/estado", token = token)
        // Only code 0 is treated as offline. Any HTTP answer, including errors, passes its body
        // through with `logado` and `pdv_vinculado` added.
        if (r.codigo == 0) return JSONObject().put("logado", true).put("erro", "sem conexão")
        return r.json().put("logado", true).put("pdv_vinculado", vinculado)
    }

    /** O PIX DA MENSALIDADE DA Vitrine: a conta manda, o servidor cobra. */
    private fun assinar(produto: String, promo: Boolean = false): JSONObject {
        // Both the token and the store id are needed, and each gets its own message.
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("erro", "entre na sua conta primeiro")
        val loja = conta.lojaDoLojista()
        if (loja.isEmpty()) {
            return JSONObject().put("erro", SEM_LOJA)
        }
        val d = JSONObject().put("produto", produto)
        // `desconto` is added only when asked. Otherwise the field is absent, not false.
        if (promo) d.put("desconto", true)
        val r = Rede.chamar(
            "https://servidor-da-vitrine.example/api/mensalidade/$loja/assinar",
            d.toString(), token
        )
        // Non-2xx and code 0 both become an `erro`, preferring the server's `error` text.
        if (!r.ok) return JSONObject().put("erro",
            r.json().optString("error").ifEmpty { "o cobrador não respondeu (HTTP ${r.codigo})" }
        )
        return r.json()
    }

    /** O PIX da mensalidade foi pago? */
    private fun verificar(pixId: String): JSONObject {
        // An empty token skips `lojaDoLojista`. Both "not logged in" and "no store" read as not
        // paid.
        val token = conta.tokenValido()
        val loja = if (token.isEmpty()) "" else conta.lojaDoLojista()
        if (loja.isEmpty()) return JSONObject().put("pago", false)
        // The pix id is URL-encoded into the path. The `"{}"` body makes this a POST.
        val r = Rede.chamar(
            "https://servidor-da-vitrine.example/api/mensalidade/$loja/confirmar/${escapar(pixId)}",
            "{}", token
        )
        // Any failure, network or HTTP, reads as `pago` false.
        return if (r.ok) r.json() else JSONObject().put("pago", false)
    }

    /** Liga ou desliga a taxa própria da loja. */
    private fun taxaPropria(ligada: Boolean): JSONObject {
        // Unlike the other plan calls, the server's object comes back whatever the status. A
        // network failure gives `{"error": ...}`.
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("erro", "entre na sua conta primeiro")
        val loja = conta.lojaDoLojista()
        if (loja.isEmpty()) {
            return JSONObject().put("erro", SEM_LOJA)
        }
        return Rede.chamar(
            "https://servidor-da-vitrine.example/api/mensalidade/$loja/taxa-propria",
            JSONObject().put("ligada", ligada).toString(), token
        ).json()
    }

    // ── O PLANO DO +PDV ───────────────────────────────────────────────

    /** O Pix do plano do caixa, pedido ao cobrador. */
    private fun assinarPdv(planoId: String, promo: Boolean = false): JSONObject {
        // Needs both a token and a linked register db id, because the bill is tied to that db id.
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("erro", "entre na sua conta primeiro")

        val dbId = conta.pdvDbIdAtual()
        if (dbId.isEmpty()) {
            return JSONObject().put("erro", "vincule sua conta do TorriLor primeiro")
        }

        // A `planoId` that is not an integer falls back to 3. Example: "2" sends 2, and "" or "x"
        // sends 3. `meses` is always 1.
        val corpo = JSONObject().put("db_id", dbId)
            .put("plano_id", planoId.toIntOrNull() ?: 3).put("meses", 1)
        // O desconto vai com o token da conta como prova.
        if (promo) corpo.put("desconto", true).put("prova", token)

        // `chamarCobrador` tries each billing server in turn.
        val r = chamarCobrador("/criar", corpo.toString())
        // Non-success objects are replaced by a single `erro`, taken from `error` or a fixed text.
        return if (r.optBoolean("success", false)) r
        else JSONObject().put("erro", r.optString("error").ifEmpty { "o cobrador não respondeu" })
    }

    /** O Pix do plano do caixa foi pago? Se sim, pede a emissão do token. */
    private fun verificarPdv(pixId: String): JSONObject {
        // GET with the URL-encoded id. The issue call below is made only when the server reports
        // both `success` and `pago`.
        val r = chamarCobrador("/verificar?id=${escapar(pixId)}")
        if (r.optBoolean("success", false) && r.optBoolean("pago", false)) {
            // The issue call's reply is not read. `pago` true is returned whatever it answers.
            chamarCobrador("/emitir_token", JSONObject().put("pix_id", pixId).toString())
            return JSONObject().put("pago", true)
        }
        return JSONObject().put("pago", false)
    }

    /** O desconto da conta, se houver. */
    private fun descontoDoPlano(): JSONObject {
        // Without a login, or on any failure, the page just sees no discount.
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("tem", false)
        val r = Rede.chamar("https://servidor-da-vitrine.example/api/descontos/meu", token = token)
        return if (r.ok) r.json() else JSONObject().put("tem", false)
    }

    // A DIVULGACAO: os números vêm do servidor pelo token.

    private fun divulgacao(): JSONObject {
        // GET with the Bearer token. The server works out the figures from the token alone.
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("erro", "entre na sua conta primeiro")
        val r = Rede.chamar("https://servidor-da-vitrine.example/api/descontos/divulgacao", token = token)
        if (!r.ok) return JSONObject().put("erro",
            r.json().optString("error").ifEmpty { "o servidor não respondeu (HTTP ${r.codigo})" }
        )
        return r.json()
    }

    /**
     * Saves the payout key for the referral program.
     */
    private fun salvarPixDaDivulgacao(chave: String): JSONObject {
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("erro", "entre na sua conta primeiro")
        val r = Rede.chamar(
            "https://servidor-da-vitrine.example/api/descontos/divulgacao/pix",
            JSONObject().put("chave", chave).toString(), token
        )
        // Parsed once and used for both the error and the success paths.
        val j = r.json()
        // This endpoint's message is checked as `erro` first, then `error`, then the HTTP code.
        if (!r.ok) return JSONObject().put("erro",
            j.optString("erro").ifEmpty { j.optString("error") }
                .ifEmpty { "o servidor não respondeu (HTTP ${r.codigo})" }
        )
        return j
    }

    // ── A RENOVAÇÃO AUTOMÁTICA ────────────────────────────────────────

    /** Liga ou cancela a renovação da mensalidade da Vitrine; o link de autorização abre fora do app. */
    private fun renovacaoVitrine(acao: String, produto: String): JSONObject {
        // Needs a token and a store, like `assinar`.
        val token = conta.tokenValido()
        if (token.isEmpty()) return JSONObject().put("erro", "entre na sua conta primeiro")
        val loja = conta.lojaDoLojista()
        if (loja.isEmpty()) {
            return JSONObject().put("erro", SEM_LOJA)
        }
        val alvo = "https://servidor-da-vitrine.example/api/mensalidade/$loja/assinatura"
        // Only the exact string "cancelar" sends DELETE. Any other `acao`, including "", POSTs a
        // subscription for `produto`.
        val r = if (acao == "cancelar") {
            Rede.chamar(alvo, token = token, metodo = "DELETE")
        } else {
            Rede.chamar(alvo, JSONObject().put("produto", produto).toString(), token)
        }
        // On failure no link is opened.
        if (!r.ok) return JSONObject().put("erro",
            r.json().optString("error").ifEmpty { "o cobrador não respondeu (HTTP ${r.codigo})" }
        )
        val d = r.json()
        // An `init_point` in the reply is an authorization link opened outside the app. It is
        // posted through `tela.runOnUiThread` because this code runs on the bridge's worker
        // thread.
        val link = d.optString("init_point")
        if (link.isNotEmpty()) {
            tela.runOnUiThread { tela.abrirLaFora(link) }
        }
        return d
    }

    /** A renovação do plano do caixa, pedida ao próprio caixa. */
    private fun renovacaoPdv(acao: String, planoId: String): JSONObject {
        // An empty `acao` becomes "estado". Other values go to the register unchanged.
        val corpo = JSONObject().put("acao", acao.ifEmpty { "estado" })
        // Only "criar" carries the plan and the account email. The plan falls back to 3 exactly as
        // in `assinarPdv`.
        if (acao == "criar") {
            corpo.put("plano_id", planoId.toIntOrNull() ?: 3).put("email", conta.email)
        }
        // Does not wait for the register to start. Null means no connection file or no network
        // answer.
        val r = falarComOCaixa("/api/atendimento/assinatura", corpo)
            ?: return JSONObject().put("ok", false)
                .put("erro", "o caixa não está aberto agora — abra a aba TorriLor e tente de novo")
        // The register's refusal text becomes `erro`.
        if (!r.optBoolean("success", false)) {
            return JSONObject().put("ok", false)
                .put("erro", r.optString("error").ifEmpty { "o caixa recusou o pedido" })
        }
        // Even if a link comes back for another action, it is opened only for "criar".
        val link = r.optString("init_point")
        if (acao == "criar" && link.isNotEmpty()) {
            tela.runOnUiThread { tela.abrirLaFora(link) }
        }
        // The register's own object is returned with `ok` added, so every field it sent reaches
        // the page.
        return r.put("ok", true)
    }

    /**
     * Tenta cada cobrador na ordem; o primeiro que responder com um
     * corpo não vazio ganha.
     */
    private fun chamarCobrador(caminho: String, corpo: String? = null): JSONObject {
        // Holds the error reported if no server answers usefully.
        var ultimoErro = "sem resposta do cobrador"
        // The order of `COBRADORES` is the order tried.
        for (base in COBRADORES) {
            // A null `corpo` makes a GET, otherwise a POST.
            val resp = Rede.chamar("$base$caminho", corpo)
            // Code 0 means no answer. The exception text from `Rede`'s body becomes the last error
            // and the next server is tried.
            if (resp.codigo == 0) { ultimoErro = resp.json().optString("error", ultimoErro); continue }
            val r = resp.json()
            // Any non-empty JSON object wins, even from an HTTP error. Example: the first server
            // is unreachable and the second answers 500 with `{"error":"x"}`; the caller gets
            // `{"error":"x"}`.
            if (r.length() > 0) return r
            // An empty or unparseable body is recorded by status code, and the loop moves on.
            ultimoErro = "HTTP ${resp.codigo}"
        }
        // Same shape as a refusal, so callers only test `success` and read `error`.
        return JSONObject().put("success", false).put("error", ultimoErro)
    }

    /**
     * Fala com o caixa deste aparelho, sem esperar ele subir. Devolve
     * null se o caixa não está ao alcance.
     */
    private fun falarComOCaixa(rota: String, corpo: JSONObject): JSONObject? {
        // No connection file returns null at once, so callers can say the register is not open.
        val (chave, porta) = LigacaoComOPdv.ligacao(tela.filesDir) ?: return null

        // Mutates the caller's `corpo`, adding the key, the current db id and the account token as
        // `prova`. The db id and the token may be "".
        val resp = Rede.chamar(
            "http://127.0.0.1:$porta$rota",
            corpo.put("chave", chave)
                .put("db_id", conta.pdvDbIdAtual())
                .put("prova", conta.tokenValido())
                .toString()
        )
        // Only a network failure is null. HTTP error bodies come back parsed, or as an empty
        // object.
        if (resp.codigo == 0) return null
        return resp.json()
    }

    // ── AS CONFIGURAÇÕES — o Mercado Pago, os dois lugares de uma vez ─
    //
    // O token só viaja da página para cá: nenhuma resposta o devolve,
    // só se está configurado e os últimos caracteres.

    /** O estado do recebimento na Vitrine e no caixa. */
    private fun estadoDasConfiguracoes(): JSONObject {
        // Not logged in short-circuits before any register or store call.
        val estado = conta.estado()
        if (!estado.optBoolean("logado", false)) return JSONObject().put("logado", false)

        // O caixa responde o estado quando o `token` vem vazio.
        val caixa = falarComOCaixa("/api/atendimento/mercadopago", JSONObject().put("token", ""))
        // Only a null from `falarComOCaixa` sets `sem_pdv`. A reply missing fields reads as `sabe`
        // and `configurado` false.
        val configuracaoDoCaixa = if (caixa == null) {
            JSONObject().put("sem_pdv", true)
        } else {
            JSONObject()
                .put("sem_pdv", false)
                .put("sabe", caixa.optBoolean("sabe", false))
                .put("configurado", caixa.optBoolean("configurado", false))
                .put("motivo", caixa.optString("motivo", ""))
        }

        // `recebimentoDaLoja` makes its own store-server call while this object is built. Its
        // failure shows up inside `vitrine` rather than failing the whole state.
        return JSONObject()
            .put("logado", true)
            .put("email", estado.optString("email", ""))
            .put("vitrine", recebimentoDaLoja())
            .put("caixa", configuracaoDoCaixa)
    }

    /**
     * O `PUT /api/stores/<id>` da Vitrine: grava o token da loja e/ou
     * se ela recebe separado.
     */
    private fun salvarORecebimento(token: String?, separado: Boolean?): JSONObject {
        // Every save goes to the account's store, so no store means nothing is sent.
        val loja = conta.lojaDoLojista()
        if (loja.isEmpty()) return JSONObject().put("ok", false).put("erro", SEM_LOJA)

        // Only the fields given are sent. Null means leave as is, and "" clears the token, which
        // is how `desconectarOToken` calls it.
        val corpo = JSONObject()
        if (token != null) corpo.put("mercadopago_token", token.trim())
        if (separado != null) corpo.put("mercadopago_token_separado", separado)
        // Example: `config.salvar` with no arguments gives two nulls, so the body stays empty and
        // nothing is sent.
        if (corpo.length() == 0) return JSONObject().put("ok", false).put("erro", "nada para salvar")

        // The PUT carries the account token from `conta.tokenValido()`.
        val resp = Rede.chamar(
            "https://servidor-da-vitrine.example/api/stores/$loja",
            corpo.toString(), conta.tokenValido(), metodo = "PUT"
        )
        // A failed save stops before the register is touched.
        if (!resp.ok) return JSONObject().put("ok", false)
            .put("erro", resp.json().optString("error").ifEmpty { "erro ${resp.codigo}" })

        // The reply is reduced to status flags and the last characters, so the saved token never
        // goes back to the page.
        val dados = comOEstadoDaLoja(resp.json())
        // Só manda para o caixa quando há token e a loja NÃO recebe separado.
        val tokenLimpo = (token ?: "").trim()
        // `separado` comes from the server's reply, not from the argument. A token that was
        // cleared or is blank is never forwarded.
        if (tokenLimpo.isNotEmpty() && !dados.optBoolean("separado", false)) {
            // Only the register's `recado` is kept. If the register failed, `recado` is "".
            dados.put("recado", mandarOTokenAoCaixa(tokenLimpo).optString("recado", ""))
        }
        return dados
    }

    /** Entrega o token ao caixa deste aparelho. */
    private fun mandarOTokenAoCaixa(token: String): JSONObject {
        // Trimmed here as well, because `config.tokenDoCaixa` calls this directly with the page's
        // raw text.
        val tokenLimpo = token.trim()
        // Blank input is refused before any call.
        if (tokenLimpo.isEmpty()) return JSONObject().put("ok", false).put("erro", "cole o token do caixa")

        // Sends only to the register on this device, not to the store.
        val caixa = falarComOCaixa("/api/atendimento/mercadopago", JSONObject().put("token", tokenLimpo))
            ?: return JSONObject().put("ok", false).put("sem_pdv", true)
                .put("erro", "o caixa ainda não foi aberto neste aparelho — toque na aba TorriLor uma vez")
        // The register has to answer with `success`. Any other answer becomes an `erro`.
        if (caixa.optBoolean("success", false)) {
            return JSONObject().put("ok", true)
                .put("recado", "O seu TorriLor também passou a usar este token.")
        }
        // A non-success reply has its `error` passed on, with a fixed text when absent.
        return JSONObject().put("ok", false)
            .put("erro", caixa.optString("error").ifEmpty { "o caixa não respondeu" })
    }

    /** Tira o token colado da Vitrine e depois do caixa. */
    private fun desconectarOToken(): JSONObject {
        // Sends `mercadopago_token` as "" with `separado` untouched. Because the token is blank,
        // `salvarORecebimento` does not forward anything to the register.
        val dados = salvarORecebimento("", null)
        // If the store-side clear fails, the register is not touched.
        if (!dados.optBoolean("ok", false)) return dados

        // The register is cleared only after the store has been cleared.
        val caixa = removerOTokenDoCaixa()
        // Three outcomes: both cleared gives a `recado`; a register that is reachable but failed
        // gives an `aviso`; no register on the device adds nothing.
        if (caixa.optBoolean("ok", false)) {
            dados.put("recado", "O seu TorriLor também parou de usar este token.")
        } else if (!caixa.optBoolean("sem_pdv", false)) {
            dados.put(
                "aviso",
                "Desconectado na Vitrine, mas o CAIXA não recebeu: " +
                    caixa.optString("erro").ifEmpty { "não sei dizer por quê" }
            )
        }
        return dados
    }

    /**
     * Clears the token on this device's register, with the same key, db id and proof as the other
     * register calls.
     */
    private fun removerOTokenDoCaixa(): JSONObject {
        // An unreachable register is reported with `sem_pdv` so the caller can stay silent about
        // it.
        val caixa = falarComOCaixa("/api/atendimento/mercadopago", JSONObject().put("remover", true))
            ?: return JSONObject().put("ok", false).put("sem_pdv", true)
                .put("erro", "o caixa ainda não foi aberto neste aparelho — toque na aba TorriLor uma vez")
        // `removido` is the only success signal.
        if (caixa.optBoolean("removido", false)) return JSONObject().put("ok", true)
        // Um caixa antigo só entende a consulta, não a remoção.
        if (caixa.optBoolean("consulta", false)) {
            return JSONObject().put("ok", false).put(
                "erro",
                "este TorriLor ainda é de uma versão antiga — abra a aba TorriLor uma vez para ele se atualizar, e desconecte de novo"
            )
        }
        // Any other answer passes on the register's `error`, or a fixed text.
        return JSONObject().put("ok", false)
            .put("erro", caixa.optString("error").ifEmpty { "o caixa não respondeu" })
    }

    /** Desfaz a autorização do split no Mercado Pago. */
    private fun desconectarOMercadoPago(): JSONObject {
        // Removes the payment authorization for the store. This is separate from the pasted token
        // cleared by `desconectarOToken`.
        val loja = conta.lojaDoLojista()
        if (loja.isEmpty()) return JSONObject().put("ok", false).put("erro", SEM_LOJA)

        // POST is named explicitly, with `store_id` in the body.
        val r = Rede.chamar(
            "https://servidor-da-vitrine.example/api/pagamentos/mercadopago/desconectar",
            JSONObject().put("store_id", loja).toString(), conta.tokenValido(), metodo = "POST"
        )
        if (!r.ok) return JSONObject().put("ok", false)
            .put("erro", r.json().optString("error").ifEmpty { "erro ${r.codigo}" })
        // `ainda_recebe` is passed on from the server, defaulting to false.
        return JSONObject().put("ok", true)
            .put("ainda_recebe", r.json().optBoolean("ainda_recebe", false))
    }

    /** O recebimento da loja como a Vitrine o conhece. */
    private fun recebimentoDaLoja(): JSONObject {
        // Reads the store record with the account token.
        val loja = conta.lojaDoLojista()
        if (loja.isEmpty()) return JSONObject().put("ok", false).put("erro", SEM_LOJA)
        // No body, so a GET.
        val resp = Rede.chamar("https://servidor-da-vitrine.example/api/stores/$loja", token = conta.tokenValido())
        // Only the status code is reported on failure. The server's text is not passed on.
        if (!resp.ok) return JSONObject().put("ok", false).put("erro", "erro ${resp.codigo}")
        // Filtered through `comOEstadoDaLoja`, so no token field leaves this method.
        return comOEstadoDaLoja(resp.json())
    }

    /** Só o estado do recebimento da ficha da loja: o token nunca. */
    private fun comOEstadoDaLoja(d: JSONObject): JSONObject = JSONObject()
        .put("ok", true)
        .put("configurado", d.optBoolean("mercadopago_configurado", false))
        .put("final", d.optString("mercadopago_final", ""))
        .put("separado", d.optBoolean("mercadopago_token_separado", false))
        .put("conectado", d.optBoolean("mercadopago_conectado", false))

    /** O estado da nota fiscal, perguntado ao caixa. */
    private fun estadoDaNotaNoCaixa(): JSONObject {
        // An empty body still gets the key, db id and proof added by `falarComOCaixa`.
        val caixa = falarComOCaixa("/api/atendimento/nfce/estado", JSONObject())
            ?: return JSONObject().put("ok", false).put("sem_pdv", true)
        // The register's `error` is passed on, or "" when absent.
        if (!caixa.optBoolean("success", false)) {
            return JSONObject().put("ok", false).put("erro", caixa.optString("error", ""))
        }
        // Copies only the listed fields. Missing ones become false or "".
        return JSONObject()
            .put("ok", true)
            .put("configurado", caixa.optBoolean("configurado", false))
            .put("motivo", caixa.optString("motivo", ""))
            .put("ambiente", caixa.optString("ambiente", ""))
            .put("uf", caixa.optString("uf", ""))
            .put("validade", caixa.optString("validade", ""))
    }

    /** Pede o link de autorização do Mercado Pago e o abre fora do app. */
    private fun conectarOMercadoPago(): JSONObject {
        // Asks the store server for a payment authorization link for the account's store.
        val loja = conta.lojaDoLojista()
        if (loja.isEmpty()) return JSONObject().put("ok", false).put("erro", SEM_LOJA)

        // GET with the store id URL-encoded in the query.
        val r = Rede.chamar(
            "https://servidor-da-vitrine.example/api/pagamentos/mercadopago/conectar?store_id=${escapar(loja)}",
            token = conta.tokenValido()
        )
        // A 2xx reply without `url` counts as failure too.
        val url = r.json().optString("url", "")
        if (!r.ok || url.isEmpty()) return JSONObject().put("ok", false)
            .put("erro", r.json().optString("error").ifEmpty { "erro ${r.codigo}" })

        // The link opens outside the app, and the page only learns that it was opened.
        tela.abrirLaFora(url)
        return JSONObject().put("ok", true)
    }

    /**
     * Form encoding from `URLEncoder`: spaces become "+", and reserved characters become percent
     * escapes.
     */
    private fun escapar(valor: String): String = URLEncoder.encode(valor, "UTF-8")

    /** Os argumentos que a página mandou, como uma lista JSON. */
    class Args(json: String) {
        // Text that is not a JSON array becomes an empty array, so every accessor falls back to
        // its default instead of throwing.
        private val lista: JSONArray = try {
            JSONArray(json)
        } catch (e: Exception) {
            JSONArray()
        }

        // Index past the end and explicit JSON null both read as "". Numbers and booleans come
        // back as their string form.
        fun texto(i: Int): String = if (lista.isNull(i)) "" else lista.optString(i, "")

        // Anything that is not a JSON object, including a missing index, reads as an empty object.
        fun objeto(i: Int): JSONObject = lista.optJSONObject(i) ?: JSONObject()

        // A missing or non-boolean value reads as false.
        fun booleano(i: Int): Boolean = lista.optBoolean(i, false)

        /** O argumento veio e não é null. */
        fun veio(i: Int): Boolean = i < lista.length() && !lista.isNull(i)
    }

    /**
     * `ATALHO` returns early when both `planosDesktop` and `contaDesktop` already exist, so
     * running it twice keeps a single `pendentes` table. Each call gets an id "p0", "p1" and so
     * on, and stores its resolver there. `__respostaDaPonte` resolves the matching entry and
     * deletes it. An unparseable reply resolves with an `erro`, and a throw from
     * `pontePainel.pedir` resolves at once with the exception text. `aoVoltar`, `aoMostrar` and
     * `aoAndar` only store the page's callback in a window global for native code to call.
     */
    companion object {
        /**
         * `chamarCobrador` tries these first to last and stops at the first non-empty reply.
         */
        val COBRADORES = listOf(
            "https://cobrador-um.example",
            "https://cobrador-dois.example"
        )

        /** O JavaScript que monta na página os objetos da ponte. */
        val ATALHO =
            "(function () {\n" +
            "  if (window.planosDesktop && window.contaDesktop) return;\n" +
            "  var pendentes = {}, proximo = 0;\n" +
            "  window.__respostaDaPonte = function (id, texto) {\n" +
            "    var f = pendentes[id];\n" +
            "    delete pendentes[id];\n" +
            "    if (!f) return;\n" +
            "    try { f(JSON.parse(texto)); } catch (e) { f({ erro: \"resposta ileg\u00edvel\" }); }\n" +
            "  };\n" +
            "  function pedir(metodo) {\n" +
            "    var args = Array.prototype.slice.call(arguments, 1);\n" +
            "    return new Promise(function (resolva) {\n" +
            "      var id = \"p\" + (proximo++);\n" +
            "      pendentes[id] = resolva;\n" +
            "      try {\n" +
            "        pontePainel.pedir(id, metodo, JSON.stringify(args));\n" +
            "      } catch (e) {\n" +
            "        delete pendentes[id];\n" +
            "        resolva({ erro: String(e) });\n" +
            "      }\n" +
            "    });\n" +
            "  }\n" +
            "  window.planosDesktop = {\n" +
            "    estado: function () { return pedir(\"planos.estado\"); },\n" +
            "    assinar: function (p, d) { return pedir(\"planos.assinar\", p, !!d); },\n" +
            "    verificar: function (id) { return pedir(\"planos.verificar\", id); },\n" +
            "    taxaPropria: function (l) { return pedir(\"planos.taxaPropria\", l); },\n" +
            "    assinarPdv: function (p, d) { return pedir(\"planos.assinarPdv\", p, !!d); },\n" +
            "    verificarPdv: function (id) { return pedir(\"planos.verificarPdv\", id); },\n" +
            "    planoDoPdv: function () { return pedir(\"planos.planoDoPdv\"); },\n" +
            "    // A RENOVA\u00c7\u00c3O AUTOM\u00c1TICA (28/08/2026) \u2014 os MESMOS nomes do\n" +
            "    // preload-conta.js do Windows, porque a p\u00e1gina \u00e9 a mesma.\n" +
            "    renovacaoVitrine: function (a, p) { return pedir(\"planos.renovacaoVitrine\", a, p); },\n" +
            "    renovacaoPdv: function (a, p) { return pedir(\"planos.renovacaoPdv\", a, p); },\n" +
            "    desconto: function () { return pedir(\"planos.desconto\"); },\n" +
            "    divulgacao: function () { return pedir(\"planos.divulgacao\"); },\n" +
            "    salvarPixDaDivulgacao: function (c) { return pedir(\"planos.salvarPixDaDivulgacao\", c); },\n" +
            "    abrirAbaPdv: function () { pontePainel.abrirAbaPdv(); }\n" +
            "  };\n" +
            "  window.contaDesktop = {\n" +
            "    estado: function () { return pedir(\"conta.estado\"); },\n" +
            "    dadosDaLoja: function () { return pedir(\"conta.dadosDaLoja\"); },\n" +
            "    entrar: function (e, s) { return pedir(\"conta.entrar\", e, s); },\n" +
            "    entrarComPdv: function (e, s) { return pedir(\"conta.entrarComPdv\", e, s); },\n" +
            "    registrar: function (d) { return pedir(\"conta.registrar\", d); },\n" +
            "    sair: function () { return pedir(\"conta.sair\"); },\n" +
            "    // ESQUECI MINHA SENHA, pela chave mestre (24/08/2026). A mesma\n" +
            "    // `entrar.html` do Windows abre aqui \u2014 sem estes dois, o bot\u00e3o\n" +
            "    // novo n\u00e3o faria NADA no celular, sem erro \u00e0 vista.\n" +
            "    perguntaDaChave: function (e) { return pedir(\"conta.perguntaDaChave\", e); },\n" +
            "    recuperarSenha: function (e, c, n) { return pedir(\"conta.recuperarSenha\", e, c, n); },\n" +
            "    abrirLogin: function (t) { pontePainel.abrirLogin(String(t || \"\")); },\n" +
            "    fecharLogin: function () { pontePainel.fecharLogin(); }\n" +
            "  };\n" +
            "  /*\n" +
            "    AS CONFIGURA\u00c7\u00d5ES DO PROGRAMA (24/08/2026) \u2014 os MESMOS nomes\n" +
            "    que `preload-config.js` exp\u00f5e no Windows, porque a p\u00e1gina \u00e9 a\n" +
            "    mesma: `configuracoes.html` \u00e9 copiada de l\u00e1 no build.\n" +
            "\n" +
            "    E O TOKEN VIAJA NUMA DIRE\u00c7\u00c3O S\u00d3, como no desktop: a p\u00e1gina\n" +
            "    MANDA, o Kotlin grava no cofre certo, e nada aqui devolve\n" +
            "    token nenhum. O que volta \u00e9 \"est\u00e1 configurado\" e os quatro\n" +
            "    \u00faltimos caracteres.\n" +
            "  */\n" +
            "  window.configDesktop = {\n" +
            "    estado: function () { return pedir(\"config.estado\"); },\n" +
            "    salvar: function (t, s) { return pedir(\"config.salvar\", t, s); },\n" +
            "    tokenDoCaixa: function (t) { return pedir(\"config.tokenDoCaixa\", t); },\n" +
            "    conectarMercadoPago: function () { return pedir(\"config.conectar\"); },\n" +
            "    // DESLIGAR O RECEBIMENTO (26/08/2026). Pergunta do dono: *\"como\n" +
            "    // fa\u00e7o se eu quiser desconectar o token e o mercado pago?\"*. S\u00e3o\n" +
            "    // dois verbos diferentes de prop\u00f3sito: o primeiro tira o token\n" +
            "    // COLADO (Vitrine + caixa); o segundo desfaz a AUTORIZA\u00c7\u00c3O do\n" +
            "    // split, e quem tem token colado continua recebendo.\n" +
            "    desconectarToken: function () { return pedir(\"config.desconectarToken\"); },\n" +
            "    desconectarMercadoPago: function () { return pedir(\"config.desconectarMp\"); },\n" +
            "    notaFiscal: function () { return pedir(\"config.notaFiscal\"); },\n" +
            "    irParaOCaixa: function () { pontePainel.abrirAbaPdv(); },\n" +
            "    // A TELA VOLTOU A APARECER. No computador quem avisa \u00e9 o\n" +
            "    // preload (um `ipcRenderer.on`); aqui a p\u00e1gina guarda a\n" +
            "    // fun\u00e7\u00e3o e quem chama \u00e9 o Kotlin \u2014 `trocarDeAba` e\n" +
            "    // `onResume`, em `TelaWeb.kt`. Mesmo desenho do `aoMostrar`\n" +
            "    // logo abaixo. Sem isto a aba de Configura\u00e7\u00f5es mostraria para\n" +
            "    // sempre o que soube no carregamento: o Conectar do Mercado\n" +
            "    // Pago termina no NAVEGADOR, fora daqui.\n" +
            "    aoVoltar: function (aviso) { window.__abaFicouVisivel = aviso; },\n" +
            "    abrirLogin: function () { pontePainel.abrirLogin(\"\"); }\n" +
            "  };\n" +
            "  window.pdvContaDesktop = {\n" +
            "    registrar: function (d) { return pedir(\"pdv.registrar\", d); },\n" +
            "    vincular: function () { return pedir(\"pdv.vincular\"); },\n" +
            "    // DESVINCULAR (28/08/2026) \u2014 o mesmo nome do preload do\n" +
            "    // Windows, porque a p\u00e1gina \u00e9 a mesma.\n" +
            "    desvincular: function () { return pedir(\"pdv.desvincular\"); },\n" +
            "    ligar: function (e, s) { return pedir(\"pdv.ligar\", e, s); },\n" +
            "    aoMostrar: function (aviso) { window.__telaDaConta = aviso; },\n" +
            "    // A BARRA DE PROGRESSO DE CRIAR O CAIXA. No desktop isto \u00e9 um\n" +
            "    // `ipcRenderer.on`; aqui o Kotlin chama o aviso direto. Sem\n" +
            "    // ele a p\u00e1gina estouraria em `aoAndar is not a function` e a\n" +
            "    // tela de criar o caixa nem apareceria \u2014 o modo de falha\n" +
            "    // favorito deste projeto, o bot\u00e3o que n\u00e3o faz nada.\n" +
            "    aoAndar: function (aviso) { window.__andamentoDoCaixa = aviso; }\n" +
            "  };\n" +
            "})();"
    }
}
