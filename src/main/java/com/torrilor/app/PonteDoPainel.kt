package com.torrilor.app

/** Aviso para a conta que ainda não tem loja na Vitrine. */
private const val SEM_LOJA = "a sua conta ainda n\u00e3o tem uma loja na Vitrine \u2014 abra a aba Vitrine e crie a sua loja primeiro"
