package org.vellafen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import org.vellafen.app.config.ConfigRepository
import org.vellafen.app.ui.AppNavHost

/**
 * 单 Activity 入口：仅承载 Compose 内容，导航与页面由 [AppNavHost] 负责。
 */
class MainActivity : ComponentActivity() {

    /**
     * Activity entry point. It only hosts Compose content; navigation and screens come from
     * AppNavHost.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // remember keeps one ConfigRepository across recompositions. It is still rebuilt when
            // the Activity is recreated, such as on rotation.
            val repo = remember { ConfigRepository.inDir(filesDir) }
            AppTheme { AppNavHost(repo) }
        }
    }
}
