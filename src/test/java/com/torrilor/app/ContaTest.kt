/*
 * Tests the account tasks of the Conta screen under Robolectric. Most tests open the main screen
 * with abrir and seed accounts or shops in PainelDeMentira. They then send named requests over the
 * Conta bridge with pedir and check the JSON replies, the account button's text and the "conta"
 * SharedPreferences. The later tests call ContaDoPainel and Rede directly to check token renewal,
 * what logging out leaves behind and the reply when the network gives no answer.
 */
package com.torrilor.app

import android.content.Context
import android.widget.TextView
import com.torrilor.app.Ajudantes.abrir
import com.torrilor.app.Ajudantes.criarConta
import com.torrilor.app.Ajudantes.pedir
import com.torrilor.app.Ajudantes.telaDeConta
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import painel.PainelDeMentira

/** As tarefas da Conta (entrar, criar, esqueci a senha, dados da loja, sair), pela ponte da tela de Conta. */
@RunWith(RobolectricTestRunner::class)
class ContaTest {

    /**
     * A getter, so each use calls getApplication again instead of keeping an application from when
     * the test object was built.
     */
    private val contexto: Context get() = RuntimeEnvironment.getApplication()

    private fun botao(tela: TelaWeb) = tela.findViewById<TextView>(R.id.botaoDaConta).text.toString()

    @Test
    fun entraComASenhaCertaRecusaAErradaESai() {
        val tela = abrir()
        criarConta("ana@loja.example", "certa")
        val conta = telaDeConta(tela)

        // The wrong password is tried first and must fail with this exact error text. The
        // successful login that follows also shows that one failed attempt does not stop a later
        // login.
        val recusa = pedir(conta, "conta.entrar", "ana@loja.example", "errada")
        assertFalse(recusa.optBoolean("ok"))
        assertEquals("e-mail ou senha errados", recusa.optString("erro"))

        assertTrue(pedir(conta, "conta.entrar", "ana@loja.example", "certa").optBoolean("ok"))
        assertEquals("👤\nana", botao(tela))
        // conta.estado takes no arguments and reports whether a session is open (logado) and its
        // e-mail.
        val estado = pedir(conta, "conta.estado")
        assertTrue(estado.optBoolean("logado"))
        assertEquals("ana@loja.example", estado.optString("email"))

        // Logging out must both put the button label back and clear logado in the state.
        assertTrue(pedir(conta, "conta.sair").optBoolean("ok"))
        assertEquals("Conta", botao(tela))
        assertFalse(pedir(conta, "conta.estado").optBoolean("logado"))
    }

    @Test
    fun aContaDoCaixaEntraPeloCaminhoDoPdv() {
        val tela = abrir()
        // The third argument to criarContaDoCaixa is passed as given. After the plain
        // conta.entrar, the state must report pdv_vinculado.
        PainelDeMentira.criarContaDoCaixa("caixa@loja.example", "do-caixa", "db-7")
        val conta = telaDeConta(tela)
        assertTrue(pedir(conta, "conta.entrar", "caixa@loja.example", "do-caixa").optBoolean("ok"))
        assertTrue(pedir(conta, "conta.estado").optBoolean("pdv_vinculado"))
        // Uma senha errada também para a conta do caixa.
        assertFalse(pedir(conta, "conta.entrarComPdv", "caixa@loja.example", "outra").optBoolean("ok"))
    }

    @Test
    fun criarAContaEntraNelaETrazOCaixa() {
        val tela = abrir()
        // Every field the registration sends. The same object is reused below, so the second call
        // repeats the e-mail exactly.
        val dados = JSONObject().put("nome", "Bia").put("email", "bia@loja.example").put("senha", "s3nha")
            .put("nomeLoja", "Padaria da Bia").put("cnpj", "12345678000199").put("pergunta", "Cor?").put("chaveMestre", "azul")
        val resposta = pedir(telaDeConta(tela), "conta.registrar", dados, segundos = 60)
        // The whole reply is the assertion message, so a failure prints the server's error text.
        assertTrue(resposta.toString(), resposta.optBoolean("ok"))
        assertTrue(resposta.has("caixa"))
        assertEquals("👤\nbia", botao(tela))
        // The state after registering carries nomeLoja back as nome_loja.
        val estado = pedir(telaDeConta(tela), "conta.estado")
        assertEquals("Padaria da Bia", estado.optString("nome_loja"))

        // O mesmo e-mail não cria outra conta.
        val repetida = pedir(telaDeConta(tela), "conta.registrar", dados)
        assertFalse(repetida.optBoolean("ok"))
        assertEquals("este e-mail já tem conta", repetida.optString("erro"))
    }

    @Test
    fun esqueciASenhaPelaChaveMestre() {
        val tela = abrir()
        // pergunta and chave set this account's recovery question and master key.
        criarConta("ana@loja.example", "velha", pergunta = "Nome do primeiro cão?", chave = "rex")
        val conta = telaDeConta(tela)

        // The e-mail is sent with spaces around it, and the question must still come back. An
        // unknown e-mail gives ok false.
        assertEquals("Nome do primeiro cão?", pedir(conta, "conta.perguntaDaChave", " ana@loja.example ").optString("pergunta"))
        assertFalse(pedir(conta, "conta.perguntaDaChave", "ninguem@loja.example").optBoolean("ok"))
        // A wrong master key must leave the password alone. The right one sets "nova", after which
        // only "nova" logs in.
        assertFalse(pedir(conta, "conta.recuperarSenha", "ana@loja.example", "bob", "nova").optBoolean("ok"))
        assertTrue(pedir(conta, "conta.recuperarSenha", "ana@loja.example", "rex", "nova").optBoolean("ok"))
        assertFalse(pedir(conta, "conta.entrar", "ana@loja.example", "velha").optBoolean("ok"))
        assertTrue(pedir(conta, "conta.entrar", "ana@loja.example", "nova").optBoolean("ok"))
    }

    @Test
    fun osDadosDaLojaGuardamOIdEAChave() {
        val tela = abrir()
        criarConta("ana@loja.example", "certa")
        // criarLojaDaVitrine returns the shop whose id and chave are compared below with what the
        // app stored.
        val loja = PainelDeMentira.criarLojaDaVitrine("ana@loja.example", "Mercearia da Ana", "11222333000144")
        val conta = telaDeConta(tela)
        assertTrue(pedir(conta, "conta.entrar", "ana@loja.example", "certa").optBoolean("ok"))

        val dados = pedir(conta, "conta.dadosDaLoja")
        assertEquals("Mercearia da Ana", dados.optString("nome_loja"))
        assertEquals("11222333000144", dados.optString("cnpj"))
        // After conta.dadosDaLoja, the shop's id and key must be in the "conta" preferences under
        // store_id and loja_chave.
        val guardado = contexto.getSharedPreferences("conta", Context.MODE_PRIVATE)
        assertEquals(loja.id, guardado.getString("store_id", ""))
        assertEquals(loja.chave, guardado.getString("loja_chave", ""))
    }

    @Test
    fun oTokenVelhoERenovadoEOServidorAceitaONovo() {
        val tela = abrir()
        criarConta("ana@loja.example", "certa")
        PainelDeMentira.criarLojaDaVitrine("ana@loja.example", "Mercearia da Ana", "11222333000144")
        assertTrue(pedir(telaDeConta(tela), "conta.entrar", "ana@loja.example", "certa").optBoolean("ok"))
        val disco = contexto.getSharedPreferences("conta", Context.MODE_PRIVATE)
        // The access_token saved by the login above, kept to prove that renewal replaces it.
        val antigo = disco.getString("access_token", "")!!
        // Uma hora depois: o token passou do prazo de renovação.
        disco.edit().putLong("access_em", System.currentTimeMillis() - ContaDoPainel.SEGUNDOS_DE_VIDA_DO_ACCESS * 1000L).commit()

        // A new ContaDoPainel reads the same preferences and sees the backdated access_em.
        // tokenValido must then return a different token and write it back as access_token.
        // dadosDaLoja succeeding with it shows the server accepts the new token.
        val conta = ContaDoPainel(contexto)
        val novo = conta.tokenValido()
        assertNotEquals(antigo, novo)
        assertEquals(novo, disco.getString("access_token", ""))
        assertEquals("Mercearia da Ana", conta.dadosDaLoja().optString("nome_loja"))
        // Com folga ainda, o mesmo token volta.
        assertEquals(novo, conta.tokenValido())
    }

    @Test
    fun sairApagaOsTokensEALojaEGuardaOUltimoEmail() {
        abrir()
        criarConta("ana@loja.example", "certa")
        PainelDeMentira.criarLojaDaVitrine("ana@loja.example", "Mercearia da Ana", "11222333000144")
        // This test drives ContaDoPainel directly instead of going through the bridge.
        val conta = ContaDoPainel(contexto)
        assertTrue(conta.entrar("ana@loja.example", "certa").optBoolean("ok"))
        assertTrue(conta.storeId.isNotEmpty())

        conta.sair()
        // A second instance reads back what sair left in storage, so the checks cover the saved
        // state and not only the fields of the first object.
        val relida = ContaDoPainel(contexto)
        assertFalse(relida.logado)
        assertEquals("", relida.storeId)
        assertEquals("", relida.lojaChave)
        assertEquals("", relida.nomeLoja)
        // Logging out keeps the last e-mail, reported as ultimo_email.
        assertEquals("ana@loja.example", relida.estado().optString("ultimo_email"))
        // Sem conta, a vitrine recebe a limpeza e não os tokens.
        assertTrue(relida.injecaoParaAVitrine().contains("removeItem(\"access_token\")"))
    }

    @Test
    fun semRespostaDaRedeOCodigoEZero() {
        // An address where no server is expected to answer. Rede.chamar must return a result with
        // code 0, ok false and a JSON body with a non-empty error, instead of throwing.
        val r = Rede.chamar("http://127.0.0.1:9/nada")
        assertEquals(0, r.codigo)
        assertFalse(r.ok)
        assertTrue(r.json().optString("error").isNotEmpty())
    }
}
