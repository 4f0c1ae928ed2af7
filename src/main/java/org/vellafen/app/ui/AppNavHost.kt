/*
 * Builds the app's navigation graph and draws a license gate over it. AppNavHost wires each route
 * to its screen through navController callbacks, and the two editor routes receive an "id" path
 * argument. After the graph, it shows LicenseDialog when the license is blocked or the user opened
 * it, then a confirmation dialog once activation succeeds. License state lives in remembered
 * Compose state that both the main screen's license callback and the dialog read and update.
 * findActivity lets the blocking dialog close the app, and ScreenSkeleton renders the placeholder
 * pages.
 */
package org.vellafen.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import org.vellafen.app.R
import org.vellafen.app.ProtoScreen
import org.vellafen.app.config.ConfigRepository
import org.vellafen.app.license.LicenseManager
import org.vellafen.app.license.LicenseState
import org.vellafen.app.license.LicenseStatus
import org.vellafen.app.license.VerifyResult

/**
 * 应用导航宿主 + 授权闸门。
 *
 * - 主路由 "main" → [ProtoScreen]：点 ⚙ 进入管理页，「新建连接」/ 点连接进入连接编辑屏。
 * - "loadCommand" / "switchConnection" / "trust"：骨架页。
 * - "manage" → [ManageScreen]（连接 + 命令合用）；新增 / 点条目导航至编辑屏。
 * - 编辑屏（"editConnection/{id}" / "editCommand/{id}"，id="new" 表示新建）：完成或返回时 popBackStack。
 * - 授权闸门：授权被阻断或用户主动打开时显示 [LicenseDialog]，激活成功后显示 [LicenseActivatedDialog]。
 */
@Composable
fun AppNavHost(repo: ConfigRepository, navController: NavHostController = rememberNavController()) {
    val context = LocalContext.current
    // True inside an IDE preview, where the code below uses a fresh trial state and skips the
    // manager's I/O.
    val inPreview = LocalInspectionMode.current

    // --- 授权状态（remember；Preview 用全新试用，跳过 I/O） ---
    val licenseManager = remember { LicenseManager(context) }
    // In preview the machine code is left blank and machineCode() is never called.
    val machineCode = remember { if (inPreview) "" else licenseManager.machineCode() }
    // If reading the stored state throws, the UI falls back to a fresh trial so composition can
    // still proceed.
    var licenseState by remember {
        mutableStateOf(
            if (inPreview) LicenseState.freshTrial()
            else runCatching { licenseManager.state() }.getOrElse { LicenseState.freshTrial() })
    }
    // Unlike licenseState, which is re-read from the manager, these two flags use rememberSaveable
    // and survive configuration changes.
    var showLicense by rememberSaveable { mutableStateOf(false) }
    var justActivated by rememberSaveable { mutableStateOf(false) }

    NavHost(navController = navController, startDestination = Routes.MAIN) {
        composable(Routes.MAIN) {
            // onLicense opens the dialog only while the status is not REGISTERED, so a registered
            // user gets no license dialog from this entry point.
            ProtoScreen(
                repo = repo,
                onSettings = { navController.navigate(Routes.MANAGE) },
                onNewConnection = { navController.navigate(Routes.editConn(NEW_ITEM_ID)) },
                onEditConnection = { id -> navController.navigate(Routes.editConn(id)) },
                license = licenseState,
                onLicense = { if (licenseState.status != LicenseStatus.REGISTERED) showLicense = true },
            )
        }
        // 侧栏骨架页。
        composable(Routes.LOAD_CMD) { ScreenSkeleton(R.string.screen_load_cmd_title) { navController.popBackStack() } }
        composable(Routes.SWITCH_CONN) { ScreenSkeleton(R.string.screen_switch_conn_title) { navController.popBackStack() } }
        composable(Routes.MANAGE) {
            ManageScreen(
                repo = repo,
                onBack = { navController.popBackStack() },
                onAddConnection = { navController.navigate(Routes.editConn(NEW_ITEM_ID)) },
                onEditConnection = { id -> navController.navigate(Routes.editConn(id)) },
                onAddCommand = { navController.navigate(Routes.editCmd(NEW_ITEM_ID)) },
                onEditCommand = { id -> navController.navigate(Routes.editCmd(id)) },
            )
        }
        // The id is typed as a String so the NEW_ITEM_ID sentinel and real ids share one route,
        // and each editor tells them apart.
        val connArgs = listOf(navArgument("id") { type = NavType.StringType })
        composable("${Routes.EDIT_CONN}/{id}", connArgs) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            // A missing argument reaches the editor as an empty string because of orEmpty().
            // Saving and going back both pop this entry, returning to whichever screen opened the
            // editor.
            EditConnectionScreen(
                repo = repo, connectionId = id,
                onSaved = { navController.popBackStack() },
                onBack = { navController.popBackStack() },
            )
        }
        // This list is identical to connArgs but built separately for the command route.
        val cmdArgs = listOf(navArgument("id") { type = NavType.StringType })
        composable("${Routes.EDIT_CMD}/{id}", cmdArgs) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            EditCommandScreen(
                repo = repo, commandId = id,
                onSaved = { navController.popBackStack() },
                onBack = { navController.popBackStack() },
            )
        }
        composable(Routes.TRUST) { ScreenSkeleton(R.string.screen_trust_title) { navController.popBackStack() } }
    }

    // —— 授权覆盖层：授权被阻断或用户主动打开时显示 ——
    if (licenseState.isBlocked || showLicense) {
        // forced tracks isBlocked, so a blocked user sees the dialog regardless of showLicense.
        // onActivate hands the VerifyResult back so the dialog can report failures.
        LicenseDialog(
            state = licenseState,
            machine = machineCode,
            forced = licenseState.isBlocked,
            onActivate = { code ->
                val res = licenseManager.activate(code)
                if (res == VerifyResult.VALID) {
                    // The state is re-read after a VALID activation. If that read throws, the
                    // previous state is kept, and the gate stays up when that state is still
                    // blocked.
                    licenseState = runCatching { licenseManager.state() }.getOrElse { licenseState }
                    // Clearing showLicense and setting justActivated swaps the activation dialog
                    // for the confirmation dialog.
                    showLicense = false; justActivated = true
                }
                res
            },
            onDismiss = { showLicense = false },
            onExit = { context.findActivity()?.finish() },
        )
    }
    // The confirmation dialog stays until its callback clears the flag.
    if (justActivated) {
        LicenseActivatedDialog { justActivated = false }
    }
}

/** 从 Context 向上剥层找 Activity（退出阻断对话框时结束 Activity）。 */
private fun Context.findActivity(): Activity? {
    // Walks down the wrapper chain. For example, a ContextThemeWrapper around an Activity yields
    // the Activity on the second pass.
    var ctx: Context? = this
    while (ctx != null) {
        if (ctx is Activity) return ctx
        // A context that is neither an Activity nor a ContextWrapper ends the walk, and the
        // function returns null, in which case onExit does nothing.
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * 导航占位骨架屏：仅标题 + 说明 + 返回按钮。
 */
@Composable
fun ScreenSkeleton(titleRes: Int, onBack: () -> Unit) {
    // The Scaffold's insets are applied before the fixed 16/12 dp padding, so the content clears
    // any system bars.
    Scaffold(modifier = Modifier.fillMaxSize(), containerColor = ScreenBackground) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(titleRes),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.screen_skeleton_note),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The back action is supplied by the caller. Every skeleton route passes popBackStack.
            Button(onClick = onBack) { Text(stringResource(R.string.screen_back)) }
        }
    }
}
