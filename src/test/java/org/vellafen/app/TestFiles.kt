package org.vellafen.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.vellafen.app.config.AppConfig
import org.vellafen.app.config.ConfigRepository
import org.vellafen.app.config.ConfigStore

/** The app's own files dir under Robolectric, fresh for every test. */
val filesDir: File get() = ApplicationProvider.getApplicationContext<Context>().filesDir

val configFile: File get() = File(filesDir, ConfigRepository.FILE_NAME)

/** Writes [config] where the app reads it, through the app's own store. */
fun seed(config: AppConfig) = ConfigStore(configFile).save(config)

fun saved(): AppConfig = ConfigStore(configFile).load()
