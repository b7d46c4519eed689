// STAND-IN do Chaquopy (o Python que roda o caixa dentro do app, no celular). O chaquopy_java
// publicado não sobe o Python numa JVM; este arquivo tem só os membros que o TelaWeb chama.
// Os "módulos" são código Kotlin: pdv_launcher_android.iniciar sobe o stand-in do caixa.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform

class Python private constructor(private val plataforma: AndroidPlatform) {

    /** O módulo pelo nome; um nome desconhecido falha como o `import` do Python. */
    fun getModule(nome: String): PyObject = when (nome) {
        "pdv_launcher_android" -> PyObject(nome, mapOf("iniciar" to { _: Array<out Any?> ->
            caixa.CaixaDoAparelho.iniciar(plataforma.contexto.filesDir)
        }))
        else -> throw RuntimeException("ModuleNotFoundError: No module named '$nome'")
    }

    companion object {
        @Volatile private var instancia: Python? = null

        @JvmStatic fun isStarted(): Boolean = instancia != null

        @JvmStatic @Synchronized fun start(plataforma: AndroidPlatform) {
            check(instancia == null) { "Python already started" }
            instancia = Python(plataforma)
        }

        @JvmStatic fun getInstance(): Python =
            instancia ?: throw IllegalStateException("Python is not started")

        /** O fim do processo: desliga o caixa e esquece o Python (um teste novo é um processo novo). */
        @Synchronized fun encerrar() {
            caixa.CaixaDoAparelho.parar()
            instancia = null
        }
    }
}
