package com.torrilor.app

/**
 * Decisões das abas, sem Android. Não depende de ``Context``, ``WebView``,
 * preferências nem Fragment: é a parte que precisa DECIDIR.
 */
object Abas {

    const val VITRINE = "https://app.painelvendas.example/dashboard"
    const val CONFIG = "file:///android_asset/configuracoes.html"
    const val LOJA = "https://pedir.painelvendas.example"
    const val INICIO = "https://painelvendas.example/telainicio?dentro=painel"
    const val WHATSAPP = "file:///android_asset/whatsapp.html"
    const val JA_USOU_O_CAIXA = "jaUsouOCaixa"
    const val PLANOS = "file:///android_asset/planos.html"

    const val ID_LOJA = "loja"
    const val ID_VITRINE = "vitrine"
    const val ID_CONFIG = "config"
    const val ID_PDV = "pdv"
    const val ID_INICIO = "inicio"
    const val ID_ENCARTE = "encarte"
    const val ID_PLANOS = "planos"
    const val ID_WHATSAPP = "whatsapp"
    /** O PDV fica NUMA PORTA do próprio aparelho — não é um site para abrir. */
    const val PDV = "http://127.0.0.1:5001"

    const val ORIGEM_DA_VITRINE = "https://app.painelvendas.example"

    const val ATALHO_AJUDA = "ajuda"
    const val ANCORA_DA_AJUDA = "#ajuda"
    const val AJUDA = "https://app.painelvendas.example/ajuda"

    const val ENCARTE = "https://app.painelvendas.example/encarte"

    /** A ordem das abas, da esquerda para a direita. */
    val ORDEM = listOf(ID_INICIO, ID_PDV, ID_VITRINE, ID_WHATSAPP, ID_ENCARTE, ID_LOJA, ID_CONFIG, ID_PLANOS)

    /** Endereço das abas que não são remotas. */
    val LOCAIS = mapOf(
        ID_CONFIG to "configuracoes.html",
        ID_PLANOS to "planos.html",
        ID_WHATSAPP to "whatsapp.html",
    )

    /**
     * O endereço de uma aba. Um id desconhecido cai na Vitrine.
     */
    fun endereco(id: String): String = when (id) {
        ID_INICIO -> INICIO
        ID_PDV -> PDV
        ID_VITRINE -> VITRINE
        ID_LOJA -> LOJA
        ID_CONFIG -> CONFIG
        ID_ENCARTE -> ENCARTE
        ID_PLANOS -> PLANOS
        ID_WHATSAPP -> WHATSAPP
        else -> VITRINE
    }

    /**
     * Para ONDE a Loja de um lojista específico vai. Um id fora do formato
     * cai na raiz da Loja; uma chave fora do formato fica de fora do endereço.
     */
    fun enderecoDaLoja(storeId: String?, chave: String? = null): String {
        val id = (storeId ?: "").trim()
        // Any id outside 6 to 64 letters, digits, "_" or "-", including null or blank, goes to the
        // Loja root.
        if (!Regex("^[A-Za-z0-9_-]{6,64}\$").matches(id)) {
            return "$LOJA/"
        }
        val chaveLimpa = (chave ?: "").trim()
        // The key pattern only admits characters that need no escaping, which is why it is
        // appended raw.
        if (!Regex("^[A-Za-z0-9_-]{8,80}\$").matches(chaveLimpa)) {
            return "$LOJA/stores/$id"
        }
        return "$LOJA/stores/$id?chave=$chaveLimpa"
    }

    /**
     * Se o endereço ATUAL pode ser deixado: a raiz de um site sempre pode;
     * fora isso, só quando o atual é o endereço certo sem a consulta
     * (a parte depois do "?") que o certo levava.
     */
    fun podeSairDoLugar(agora: String?, certo: String?): Boolean {
        val atual = agora ?: ""
        if (Regex("^https?://[^/]+/?\$").matches(atual)) return true
        val certoSemConsulta = (certo ?: "").substringBefore("?")
        return atual == certoSemConsulta && certo != certoSemConsulta
    }

    /** ``true`` para os arquivos do app, o caixa local e os domínios da casa. */
    fun eDeCasa(url: String): Boolean {
        val u = url.trim().lowercase()
        if (u.startsWith("file:///android_asset/")) return true
        if (u.startsWith("http://127.0.0.1:") || u.startsWith("http://localhost:")) return true
        val host = hospedeiro(u) ?: return false
        // The leading dot in the suffix keeps a host like "xpainelvendas.example" out; only the
        // exact domain or its subdomains pass.
        return host == "painelvendas.example" || host.endsWith(".painelvendas.example")
    }

    /** O atalho que abre a aba Vitrine. */
    fun eOAtalhoDaVitrine(url: String): Boolean {
        val u = url.trim().lowercase()
        return u.endsWith("/acao-abrir-aba-vitrine")
    }

    /** Para onde vai uma ação do cardápio; vazio quando não é uma delas. */
    fun destinoDoCardapio(url: String?): String {
        val u = (url ?: "").trim().lowercase()
        return when {
            u.endsWith("/acao-publicar-cardapio") -> "vitrine"
            u.endsWith("/acao-esconder-cardapio") -> "esconder"
            u.endsWith("/acao-cardapio-whatsapp") -> "whatsapp"
            else -> ""
        }
    }

    /** ``true`` quando o endereço é o do painel NA NUVEM. */
    fun eAOrigemDaVitrine(url: String?): Boolean {
        val u = (url ?: "").trim().lowercase()
        // Plain http is never taken as the cloud panel, even on the same host.
        if (!u.startsWith("https://")) return false
        // Compara o host de verdade, e não ``u.contains(...)``: um host
        // alheio que só contenha o nome do painel entraria como sendo ele.
        return hospedeiro(u) == "app.painelvendas.example"
    }

    /** Regra de host é PARSE, nunca busca dentro da URL inteira: o que
        importa é o host de verdade, antes da primeira barra, sem a parte do
        usuário nem a porta. */
    fun hospedeiro(url: String): String? {
        val semEsquema = url.substringAfter("://", "")
        // Text without "://" has no host, so eDeCasa answers false for it.
        if (semEsquema.isEmpty()) return null
        // The authority ends at the first "/", "?" or "#", whichever comes first; a "@" inside the
        // path or query never reaches the host.
        val autoridade = semEsquema.substringBefore('/').substringBefore('?').substringBefore('#')
        val antesDaPorta = autoridade.substringAfterLast('@').substringBefore(':')
        return antesDaPorta.ifEmpty { null }
    }

    /** Recado do handoff para cada motivo, em pt-BR. */
    fun recadoDoHandoff(motivo: String): String = when (motivo) {
        "vinculo" ->
            "A sua conta do painel ainda não está ligada à conta do caixa.\n\n" +
                "Abra o SmartPainel no computador uma vez: ele grava a ligação e o celular passa a entrar sozinho."
        "sem-ligacao" ->
            "O caixa ainda não foi aberto neste aparelho.\n\n" +
                "Toque de novo na aba TorriLor: ele sobe sozinho e entra com a sua conta do painel."
        "sem-sessao" ->
            "Entre na sua conta pela aba Vitrine.\n\n" +
                "É o mesmo e-mail e a mesma senha dos dois programas — o caixa entra sozinho depois disso."
        "sessao-vencida" ->
            "A sua sessão venceu.\n\nAbra a aba Vitrine e entre de novo; o caixa volta a entrar sozinho."
        "primeiro-login" ->
            "Ainda não existe uma loja do caixa nesta conta.\n\n" +
                "Abra o SmartPainel no computador para cadastrar a loja (nome, CNPJ) — depois disso o celular entra sozinho."
        else ->
            "Não consegui entrar no caixa com a sua conta do painel.\n\n" +
                "Toque na aba TorriLor de novo. Se continuar, confira a internet."
    }

    /** A consulta que leva o estado do handoff. `motivo` é o código do
        motivo; `detalhe` entra escapado no parâmetro `erro`, ou, para
        "dois-caixas", traz os dois valores separados por espaço. */
    fun consultaDoHandoff(motivo: String, detalhe: String = ""): String {
        if (motivo == "dois-caixas") {
            // Splits on single spaces: "A B" gives aqui=A and conta=B; a missing part becomes
            // empty and anything past the second is dropped.
            val partes = detalhe.trim().split(" ")
            val aqui = partes.getOrElse(0) { "" }
            val voce = partes.getOrElse(1) { "" }
            return "estado=dois-caixas&motivo=$motivo&aqui=${escapar(aqui)}&conta=${escapar(voce)}&aparelho=celular"
        }
        if (motivo == "vinculo") {
            return "estado=sem-vinculo&motivo=$motivo&aparelho=celular"
        }
        if (motivo == "primeiro-login") {
            return "estado=sem-conta&motivo=$motivo&aparelho=celular"
        }
        // An empty detalhe leaves the erro parameter out of the query entirely.
        val erro = if (detalhe.isEmpty()) "" else "&erro=${escapar(detalhe)}"
        return "estado=sem-entrada&motivo=$motivo$erro&aparelho=celular"
    }

    /** Percent-encode de componente de URL (RFC 3986): só letras, dígitos
        e ``-_.~`` passam; o resto vira ``%XX`` byte a byte, em UTF-8. */
    private fun escapar(texto: String): String {
        val sb = StringBuilder()
        for (byte in texto.toByteArray(Charsets.UTF_8)) {
            // Byte is signed in Kotlin; masking gives 0..255, so the UTF-8 bytes of "é" come out
            // as "%C3%A9" and not as negative values.
            val b = byte.toInt() and 0xFF
            // Bytes from 0x80 up fall outside every ASCII range below, so they are always
            // percent-encoded.
            val c = b.toChar()
            val naturalDaURL = (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') ||
                c == '-' || c == '_' || c == '.' || c == '~'
            if (naturalDaURL) sb.append(c) else sb.append('%').append("%02X".format(b))
        }
        return sb.toString()
    }

    /** A aba em que o app abre: a Inicio quando a versão mudou, senão a
        última aba válida, senão a Vitrine. */
    fun abaInicial(ultimaAba: String?, versaoVista: String?, versaoAtual: String?): String {
        // A null or empty current version skips the version check, so the last tab is reused.
        if (!versaoAtual.isNullOrEmpty() && versaoVista != versaoAtual) {
            return ID_INICIO
        }
        // A stored id not in ORDEM falls through to the Vitrine.
        if (ultimaAba != null && ultimaAba in ORDEM) {
            return ultimaAba
        }
        return ID_VITRINE
    }

    /**
     * Se o caixa sobe no arranque: só para quem já usou o caixa, e não
     * quando a aba inicial já é a do PDV.
     */
    fun subirOCaixaNoArranque(jaUsouOCaixa: Boolean, abaInicial: String): Boolean =
        if (abaInicial == ID_PDV) false else jaUsouOCaixa

    /** A ação pedida pelo endereço da sentinela; vazio quando não é uma delas. */
    fun acaoDaSentinela(url: String?): String {
        val u = (url ?: "").trim().lowercase()
        return when {
            // Matching is by suffix with no leading "/", and after lowercasing, so letter case in
            // the URL does not matter.
            u.endsWith("acao-criar-conta-pdv") -> "criar-conta"
            u.endsWith("acao-ligar-conta-pdv") -> "ligar-conta"
            u.endsWith("acao-abrir-conta") -> "abrir-conta"
            u.endsWith("acao-desvincular-caixa") -> "desvincular"
            u.endsWith("acao-fechar-conta") -> "fechar-conta"
            u.endsWith("acao-tentar-de-novo") -> "tentar"
            // Installing the PDV leads to the same action as trying again.
            u.endsWith("acao-instalar-pdv") -> "tentar"
            else -> ""
        }
    }
}
