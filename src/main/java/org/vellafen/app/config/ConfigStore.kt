package org.vellafen.app.config

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Loads/saves [AppConfig] as JSON in [file].
 *
 * Loading is forgiving: a missing file yields the demo config, and an unreadable or
 * malformed file yields a default config (the bad file is kept as a `.corrupt` copy)
 * rather than crashing the screen.
 */
class ConfigStore(private val file: File) {

    private val json = Json {
        ignoreUnknownKeys = true // tolerate unknown fields
        encodeDefaults = true
        prettyPrint = true
    }

    /** Whether a config file already exists on disk (false on a brand-new install). */
    fun exists(): Boolean = file.isFile

    fun load(): AppConfig {
        if (!file.isFile) {
            // Pre-fill a demo so a fresh install is usable; persist it so the list survives the
            // next launch. Guarded — a read-only/full files dir must not crash the app (the seed
            // is then served from this live load).
            return demoConfig().also { runCatching { save(it) } }
        }
        // Any decode or read failure, including one thrown as an Error, falls through to the
        // default config, not the demo.
        return try {
            json.decodeFromString(AppConfig.serializer(), file.readText(Charsets.UTF_8))
        } catch (e: Throwable) {
            // Each failure overwrites the single backup copy, so only the latest bad file is kept;
            // a failed copy is ignored.
            runCatching { file.copyTo(File(file.parentFile, "${file.name}.corrupt"), overwrite = true) }
            AppConfig()
        }
    }

    fun save(config: AppConfig) {
        // The parent may not exist on first save; mkdirs also covers the keys folder's parent.
        file.parentFile?.mkdirs()
        val text = json.encodeToString(AppConfig.serializer(), config)
        // Write to a sibling temp file then swap it in, so an interrupted write can't leave
        // a truncated vellafen.json behind. If the rename fails, fall back to a direct
        // overwrite so saves never hard-fail a connection/command edit.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        // If the rename fails, the temp file is removed after the direct write, so no stale .tmp
        // is left behind.
        if (!tmp.renameTo(file)) {
            file.writeText(text, Charsets.UTF_8)
            tmp.delete()
        }
    }

    /** Absolute path of the config file. */
    val path: String get() = file.absolutePath
}

/** Auth-type wire values. */
const val AUTH_PASSWORD: Int = 0
/**
 * Stored as an Int in JSON; changing these values would change how existing saved configs are
 * read.
 */
const val AUTH_KEY: Int = 1
