package fi.selbenix.common.extensions

import android.content.SharedPreferences

/** Applies the edits and writes them synchronously; returns whether the write succeeded. */
fun SharedPreferences.editAndCommit(block: SharedPreferences.Editor.() -> Unit): Boolean {
    val editor = edit()
    editor.block()
    return editor.commit()
}
