/*
 * Tests the pure decisions of Abas on the plain JVM, with no activity or WebView. The cases cover
 * the address behind each tab id and how the store address is built from an id and a key. They
 * also check which URLs count as the app's own hosts or as the storefront origin, the query and
 * message for the handoff, and how the start tab, the boot-time register warm-up and the action
 * links are chosen. Each assertion pins an exact string or boolean for a literal input.
 */
package com.torrilor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** As decisões de Abas, sem Android. */
class AbasRegrasTest {

    @Test
    fun enderecosDasAbasEDaLoja() {
        // Any id other than ID_PDV, here the unknown "qualquer", falls back to the VITRINE
        // address.
        assertEquals(Abas.VITRINE, Abas.endereco("qualquer"))
        assertEquals(Abas.PDV, Abas.endereco(Abas.ID_PDV))
        // A null id and the short id "curto" both give the bare store root with its trailing
        // slash. "loja-123" is trimmed, and a key holding spaces is left out of the address.
        assertEquals("${Abas.LOJA}/", Abas.enderecoDaLoja(null))
        assertEquals("${Abas.LOJA}/", Abas.enderecoDaLoja("curto"))
        assertEquals("${Abas.LOJA}/stores/loja-123", Abas.enderecoDaLoja(" loja-123 ", "chave com espaço"))
        assertEquals("${Abas.LOJA}/stores/loja-123?chave=abcdefgh", Abas.enderecoDaLoja("loja-123", "abcdefgh"))
        // An address outside LOJA may leave. Going from a store to the same store with a query is
        // allowed, but leaving a store subpage for another store is not.
        assertTrue(Abas.podeSairDoLugar("https://pedir.painelvendas.example/", "x"))
        assertTrue(Abas.podeSairDoLugar("${Abas.LOJA}/stores/a", "${Abas.LOJA}/stores/a?chave=b"))
        assertFalse(Abas.podeSairDoLugar("${Abas.LOJA}/stores/a/produto", "${Abas.LOJA}/stores/b"))
    }

    @Test
    fun hostsDeCasaEDaVitrine() {
        assertTrue(Abas.eDeCasa("file:///android_asset/planos.html"))
        assertTrue(Abas.eDeCasa("http://127.0.0.1:5001/x"))
        assertTrue(Abas.eDeCasa("https://pedir.painelvendas.example/a"))
        // Host matching reads only the host and stops at a label boundary. So a look-alike prefix,
        // or the domain inside a query string, does not count.
        assertFalse(Abas.eDeCasa("https://xpainelvendas.example/"))
        assertFalse(Abas.eDeCasa("https://mal.example/?painelvendas.example"))
        assertFalse(Abas.eDeCasa("sem esquema"))
        // The storefront origin needs https and the exact host, but user info and an explicit 443
        // are tolerated.
        assertTrue(Abas.eAOrigemDaVitrine("https://usuario@app.painelvendas.example:443/x"))
        assertFalse(Abas.eAOrigemDaVitrine("http://app.painelvendas.example/"))
        assertFalse(Abas.eAOrigemDaVitrine("https://app.painelvendas.example.mal.example/"))
        // The host ends at '?', so an '@' in the query is not taken as user info.
        assertEquals("h.example", Abas.hospedeiro("https://h.example?x=@outro"))
    }

    @Test
    fun consultaERecadoDoHandoff() {
        // The reason picks the estado. dois-caixas adds aqui and an empty conta, and vinculo
        // ignores its extra argument. recusado adds erro, percent-encoded as UTF-8 with the slash
        // escaped.
        assertEquals("estado=dois-caixas&motivo=dois-caixas&aqui=A&conta=&aparelho=celular", Abas.consultaDoHandoff("dois-caixas", "A"))
        assertEquals("estado=sem-vinculo&motivo=vinculo&aparelho=celular", Abas.consultaDoHandoff("vinculo", "ignorado"))
        assertEquals("estado=sem-conta&motivo=primeiro-login&aparelho=celular", Abas.consultaDoHandoff("primeiro-login"))
        assertEquals("estado=sem-entrada&motivo=recusado&erro=n%C3%A3o%20deu%2Fx&aparelho=celular",
            Abas.consultaDoHandoff("recusado", "não deu/x"))
        assertEquals("estado=sem-entrada&motivo=x&aparelho=celular", Abas.consultaDoHandoff("x"))
        assertTrue(Abas.recadoDoHandoff("desconhecido").startsWith("Não consegui entrar no caixa"))
    }

    @Test
    fun abaInicialArranqueSentinelaECardapio() {
        // A changed stored version sends the start to Início. An equal or missing version keeps
        // the saved tab, and an unknown saved tab falls back to Vitrine.
        assertEquals(Abas.ID_INICIO, Abas.abaInicial("loja", "1.0", "2.0"))
        assertEquals("loja", Abas.abaInicial("loja", "2.0", "2.0"))
        assertEquals("loja", Abas.abaInicial("loja", null, ""))
        assertEquals(Abas.ID_VITRINE, Abas.abaInicial("sumiu", "2.0", "2.0"))
        assertFalse(Abas.subirOCaixaNoArranque(true, Abas.ID_PDV))
        assertTrue(Abas.subirOCaixaNoArranque(true, Abas.ID_LOJA))
        // Sentinel URLs are matched case-insensitively by their last segment. acao-instalar-pdv
        // maps to "tentar", and null gives an empty string.
        assertEquals("tentar", Abas.acaoDaSentinela("file:///android_asset/ACAO-INSTALAR-PDV"))
        assertEquals("fechar-conta", Abas.acaoDaSentinela("x/acao-fechar-conta"))
        assertEquals("", Abas.acaoDaSentinela(null))
        assertEquals("whatsapp", Abas.destinoDoCardapio(" http://127.0.0.1:5001/Acao-Cardapio-Whatsapp "))
        assertEquals("", Abas.destinoDoCardapio("acao-publicar-cardapio"))
        assertTrue(Abas.eOAtalhoDaVitrine("https://x/acao-abrir-aba-vitrine"))
    }
}
