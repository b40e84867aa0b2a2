package com.zalvetix.mobile.pref

import android.content.Context
import android.content.SharedPreferences

/**
 * The preferences where the Gravito consent TOKEN is stored once the user has consented.
 */
object SaveGravitoPref {
    private const val NAME = "gravito_consent"

    lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }
}
