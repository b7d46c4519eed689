// STAND-IN do PyObject do Chaquopy: um módulo com as suas funções (ver Python.kt).
package com.chaquo.python

class PyObject internal constructor(
    private val nome: String,
    private val funcoes: Map<String, (Array<out Any?>) -> Any?>,
) {
    /** Chama a função [atributo]; um nome que o módulo não tem falha como no Python. */
    fun callAttr(atributo: String, vararg args: Any?): PyObject? {
        val funcao = funcoes[atributo]
            ?: throw RuntimeException("AttributeError: module '$nome' has no attribute '$atributo'")
        funcao(args)
        return null
    }
}
