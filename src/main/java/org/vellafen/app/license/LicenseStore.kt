/*
 * Keeps one encoded record in three places: a shared-preferences entry and two files in the app's
 * files directory. readSlots decodes each copy on its own, so each copy yields Ok, Missing or
 * Corrupt without stopping the others. write encodes once and sends the same text to all three
 * places.
 */
package org.vellafen.app.license

import android.content.Context
import java.io.File

class LicenseStore(private val context: Context) {

    /**
     * Slots come in a fixed order: preferences first, then the files in list order. If building
     * the list fails, three Missing slots are returned.
     */
    fun readSlots(): List<Slot> = runCatching {
        listOf(
            runCatching {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                if (prefs.contains(KEY_VALUE)) decodeSlot(prefs.getString(KEY_VALUE, null).orEmpty()) else Slot.Missing
            }.getOrElse { Slot.Missing }
        ) + FILES.map { file ->
            runCatching {
                val f = File(context.filesDir, file)
                if (f.exists()) decodeSlot(f.readText()) else Slot.Missing
            }.getOrElse { Slot.Missing }
        }
    }.getOrDefault(List(3) { Slot.Missing })

    fun write(record: LicenseRecord) {
        // If encoding fails, nothing is written and the existing copies stay as they were.
        val content = runCatching { encodeSlot(record) }.getOrElse { return }
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_VALUE, content).commit()
        }
        for (name in FILES) {
            runCatching {
                val target = File(context.filesDir, name)
                val tmp = File(context.filesDir, "$name.tmp")
                // Writing to a temp file and renaming it replaces the target in one step; if the
                // rename fails, the target is written directly and the temp file is deleted.
                tmp.writeText(content)
                if (!tmp.renameTo(target)) {
                    target.writeText(content)
                    tmp.delete()
                }
            }
        }
    }

    private companion object {
        const val PREFS_NAME = "vellafen_state"
        const val KEY_VALUE = "state"
        val FILES = listOf(".licstate", ".syscache")
    }
}
