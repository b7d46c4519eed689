package com.torrilor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences

/**
 * O aviso de "o aplicativo foi atualizado", dado uma vez por versão.
 *
 * Guarda a última versão que este aviso viu numa chave só dele, em [ajustes]:
 * `versaoVista` é da escolha da aba inicial e muda a cada troca de aba.
 */
object AvisoDeVersao {

    private const val CHAVE = "versaoDoAviso"

    fun conferir(activity: Activity, ajustes: SharedPreferences) {
        val atual = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
        if (atual.isEmpty()) return
        val vista = ajustes.getString(CHAVE, null)
        if (vista == atual) return
        ajustes.edit().putString(CHAVE, atual).apply()
        // Na primeira abertura não há o que avisar: só guarda a versão.
        if (vista == null) return
        AlertDialog.Builder(activity)
            .setTitle("Aplicativo atualizado")
            .setMessage("O TorriLor foi atualizado para a versão $atual.")
            .setPositiveButton("OK", null)
            .show()
    }
}
