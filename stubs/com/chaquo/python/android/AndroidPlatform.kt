// STAND-IN do AndroidPlatform do Chaquopy: guarda o Context do app (ver ../Python.kt).
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(val contexto: Context)
