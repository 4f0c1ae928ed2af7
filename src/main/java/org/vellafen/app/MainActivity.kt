package org.vellafen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import org.vellafen.app.config.AUTH_KEY
import org.vellafen.app.config.AppConfig
import org.vellafen.app.config.CommandItem
import org.vellafen.app.config.ConfigRepository
import org.vellafen.app.config.SshConnection
import org.vellafen.app.license.LicenseState
import org.vellafen.app.ssh.BouncyCastleProbe
import org.vellafen.app.ssh.ExecFailure
import org.vellafen.app.ssh.SshTarget
import org.vellafen.app.ssh.SshjEngine
import org.vellafen.app.ssh.sshFailure
import org.vellafen.app.ssh.StoppedException
import org.vellafen.app.ui.AboutDialog
import org.vellafen.app.ui.AppNavHost
import org.vellafen.app.ui.CommandEditorArea
import org.vellafen.app.ui.ConnectionArea
import org.vellafen.app.ui.LoadCommandDialog
import org.vellafen.app.ui.RunningIndicator
import org.vellafen.app.ui.SaveAsDialog
import org.vellafen.app.ui.ScreenBackground
import org.vellafen.app.ui.SwitchConnectionDialog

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

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = ScreenBackground,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) { content() }
    }
}

/** 예외와 원인 체인을 전부 펼쳐 문자열로 (진단용 — 실제 근본 원인 확인). */
private fun fullChain(t: Throwable): String =
    generateSequence(t) { it.cause }
        .joinToString("\n  caused by: ") { "${it.javaClass.name}: ${it.message}" }

/**
 * 실행 스트리밍 채널 종료 신호. 콘솔 라인과 충돌하지 않도록 NUL 문자로 시작한다.
 */
private const val RUN_DONE = "\u0000RUN_DONE"

/**
 * 메인 화면: 제목 줄, 실행 결과 콘솔, 스크립트 입력 영역, 접속 정보 영역.
 * 스크립트 불러오기 / 새 이름으로 저장 / 접속 전환 / 정보 다이얼로그를 함께 띄운다.
 */
@Composable
fun ProtoScreen(
    repo: ConfigRepository,
    onSettings: () -> Unit = {},
    onNewConnection: () -> Unit = {},
    onEditConnection: (String) -> Unit = {},
    // 콘솔/실행 상태의 초기값. 기본값은 빈 콘솔/미실행.
    initialConsole: List<String> = emptyList(),
    initialRunning: Boolean = false,
    // 정보 화면에 표시할 체험/라이선스 상태.
    license: LicenseState = LicenseState.freshTrial(),
    onLicense: () -> Unit = {},

) {
    val config = repo.config
    // 콘솔 표시 문구 — 기기 언어로 번역 (repo 데이터는 유지).
    val tplConnecting = stringResource(R.string.main_status_connecting) // %1$s:%2$d
    val tplRunning = stringResource(R.string.main_status_running) // %s
    val tplDone = stringResource(R.string.main_status_done) // %d
    val statusConnectFailed = stringResource(R.string.main_status_connect_failed)
    val statusAuthFailed = stringResource(R.string.main_status_auth_failed)
    val statusNoConn = stringResource(R.string.main_status_no_conn)
    val statusStopped = stringResource(R.string.main_status_stopped)
    val errNoCommand = stringResource(R.string.cmd_err_body)
    val errEmptyToSave = stringResource(R.string.main_msg_empty)
    val msgLoaded = stringResource(R.string.main_msg_loaded)
    val msgSavedAs = stringResource(R.string.main_msg_saved_as)
    val active =
        config.connections.find { it.id == config.activeConnectionId }
            ?: config.connections.firstOrNull()

    // 입력창은 마지막으로 사용한 스크립트의 본문으로 시작한다. 재구성 시
    // 사용자가 입력한 현재 텍스트는 rememberSaveable 가 보존합니다.
    val commandText = rememberSaveable {
        mutableStateOf(
            config.commands.firstOrNull { it.id == config.lastCommandId }?.command ?: "",
        )
    }
    val editorError = rememberSaveable { mutableStateOf("") }
    // running and the stop flag use remember, not rememberSaveable, so they start over after the
    // state is recreated.
    val running = remember { mutableStateOf(initialRunning) }
    val stopRequested = remember { mutableStateOf(false) }
    // 다이얼로그 표시 여부도 rememberSaveable — 열린 동안 재구성되어도 열린 상태 유지.
    val showLoad = rememberSaveable { mutableStateOf(false) }
    val showSaveAs = rememberSaveable { mutableStateOf(false) }
    val showSwitch = rememberSaveable { mutableStateOf(false) }
    // 정보 다이얼로그.
    val showAbout = rememberSaveable { mutableStateOf(false) }
    val console = remember(initialConsole) { mutableStateListOf<String>().apply { addAll(initialConsole) } }
    // 실행 중 라인 스트리밍 채널. SSH 콜백(IO 스레드)이 여기로 흘리면 UI 코루틴이
    // LaunchedEffect 안에서 수신해 콘솔에 append → 실시간 출력. 실행완료/중지/예외 시 RUN_DONE 을
    // 보내 running 을 해제한다.
    val lineChannel = remember { Channel<String>(Channel.UNLIMITED) }
    // 콘솔 맨 아래 스크롤 요청. CONFLATED — 연속 요청은 하나로 합쳐진다.
    val scrollRequest = remember { Channel<Unit>(Channel.CONFLATED) }
    val wordWrap = config.wordWrap
    val vScroll = androidx.compose.foundation.rememberScrollState()
    val hScroll = androidx.compose.foundation.rememberScrollState()
    val scope = rememberCoroutineScope()
    val engine = remember { SshjEngine() }

    // 콘솔 표시용 텍스트. derivedStateOf 로 console 이 바뀔 때만 다시 합친다.
    val consoleText = remember { derivedStateOf { console.joinToString("\n") } }

    // 스트리밍 수신기. 라인이 도착할 때마다 콘솔에 이어붙여 실시간 출력한다.
    // UI 코루틴에서만 console 을 변경하므로 동시성 안전. RUN_DONE 은 실행 종료를 의미.
    LaunchedEffect(lineChannel) {
        for (line in lineChannel) {
            // RUN_DONE is the only way running is cleared, so every launched run must end by
            // sending it; the NUL prefix keeps a real output line from matching it.
            if (line == RUN_DONE) {
                running.value = false
            } else {
                // console is only changed here on the UI coroutine, and the channel keeps lines in
                // send order, so lines from the IO callback and from the UI thread interleave in
                // the order they were sent.
                console.add(line)
                // 콘솔 상한(4000줄)을 넘으면 오래된 줄부터 버린다.
                while (console.size > 4000) console.removeAt(0)
                // 맨 아래 자동 스크롤 요청.
                scrollRequest.trySend(Unit)
            }
        }
    }

    // 맨 아래 스크롤 수신기: 요청마다 끝(maxValue)이 더 이상 바뀌지 않을 때까지
    // 한 프레임씩 기다리며 재스크롤한다 — 콘텐츠 크기가 여러 프레임에 걸쳐 커져도 바닥에 붙는다.
    LaunchedEffect(vScroll) {
        while (true) {
            scrollRequest.receive()
            var seen = -1
            // The loop re-scrolls until maxValue holds steady across one frame, because text
            // growth can take several frames to reach layout; starting seen at -1 forces at least
            // one pass even when maxValue is 0.
            while (vScroll.maxValue != seen) {
                seen = vScroll.maxValue
                // Waiting one frame lets the new text be measured before maxValue is read again;
                // without it the scroll would target the old end and stop short of the last lines.
                withFrameNanos { }
                vScroll.scrollTo(vScroll.maxValue)
            }
        }
    }

    // 첫 SSH 접속 전에 BouncyCastle 프로바이더를 미리 준비한다.
    LaunchedEffect(Unit) { BouncyCastleProbe.ensure() }

    Scaffold(
        // Scaffold 가 시스템 바 인셋을 콘텐츠 padding 으로 넘기고, imePadding 으로 키보드 영역을 비운다.
        modifier = Modifier.fillMaxSize().imePadding(),
        containerColor = ScreenBackground,
    ) { padding ->
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // 제목 줄 — 왼쪽 제목, 오른쪽 설정/정보 버튼.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.proto_title) + "  \u00b7  v" + BuildConfig.VERSION_NAME,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )

            TextButton(onClick = onSettings) { Text(stringResource(R.string.btn_setting), fontSize = 18.sp) }
            TextButton(onClick = { showAbout.value = true }) { Text(stringResource(R.string.btn_about), fontSize = 18.sp) }
        }

        // SSH 실행 출력 콘솔: 남은 높이를 채우고 내부 스크롤. clipToBounds 로 콘텐츠를 박스 경계에 자른다.
        // 실행 중 표시는 콘솔 위에 겹쳐 띄운다(콘솔 높이 불변).
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .background(Color.Black),
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(6.dp)) {
                Text(stringResource(R.string.main_result_label), color = Color(0xFF6FAE6F), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 2.dp))
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // 로그 출력 = SelectionContainer 로 감싸 사용자가 길게 눌러 선택·복사할 수 있게 한다.
                    androidx.compose.foundation.text.selection.SelectionContainer {
                        Box(
                            modifier = Modifier.fillMaxSize()
                                .verticalScroll(vScroll)
                                // 줄바꿈이 꺼져 있으면 가로 스크롤.
                                .then(if (wordWrap) Modifier else Modifier.horizontalScroll(hScroll)),
                        ) {
                            Text(
                                text = consoleText.value,
                                color = Color(0xFFB6F5B6),
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                                softWrap = wordWrap,
                            )
                        }
                    }
                }
            }
            // 실행 중 표시: 콘솔 아래쪽에 겹쳐 띄운다.
            if (running.value) {
                RunningIndicator(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth())
            }
        }

        // 스크립트 입력 영역.
        CommandEditorArea(
            commandText = commandText.value,
            error = editorError.value,
            onCommandChange = {
                commandText.value = it
                editorError.value = ""
            },
            onLoad = { showLoad.value = true },
            // "새 이름으로 저장": 빈 텍스트면 저장 거부. 이름 다이얼로그를 열기만 함(파일 I/O 없음).
            onSaveAs = {
                if (commandText.value.isBlank()) editorError.value = errEmptyToSave
                else { editorError.value = ""; showSaveAs.value = true }
            },
            // 입력창 텍스트와 오류만 초기화.
            onClearEditor = { commandText.value = ""; editorError.value = "" },
            // 실행: 콜백(IO 스레드)이 lineChannel 로 보내면 LaunchedEffect 가 순서대로 콘솔에 반영.
            // 종료/중지/예외 시 RUN_DONE 으로 running 해제.
            onRun = {
                runCommand(active, statusNoConn, errNoCommand, config, tplConnecting, scope, running, lineChannel, commandText, editorError, engine, statusStopped, tplDone, tplRunning, stopRequested, statusConnectFailed, statusAuthFailed)
            },
            // 실행 중지: 엔진 abort 로 진행 중인 exec 를 풀고 "중지됨" 처리 후 RUN_DONE.
            onStop = { stopRun(scope, running, stopRequested, engine) },
            isRunning = running.value,
        )

        ConnectionArea(active, onSwitch = { showSwitch.value = true })
    }
    } // Scaffold content

    if (showLoad.value) {
        LoadCommandDialog(
            commands = config.commands,
            onLoad = { item ->
                commandText.value = item.command
                editorError.value = ""
                repo.setLastCommand(item.id)
                appendLines(lineChannel, "# " + msgLoaded + item.name)
                showLoad.value = false
            },
            onDismiss = { showLoad.value = false },
        )
    }
    if (showAbout.value) {
        AboutDialog(license, onDismiss = { showAbout.value = false }, onLicense = onLicense)
    }
    if (showSaveAs.value) {
        SaveAsDialog(
            onSave = { name ->
                // 스크립트 목록에 등록(upsert)하고 마지막 사용 스크립트로 지정.
                val id = repo.upsertCommand(CommandItem(id = "", name = name, command = commandText.value))
                repo.setLastCommand(id)
                appendLines(lineChannel, "# " + msgSavedAs + name)
                showSaveAs.value = false
            },
            onDismiss = { showSaveAs.value = false },
        )
    }
    if (showSwitch.value) {
        SwitchConnectionDialog(
            connections = config.connections,
            activeId = config.activeConnectionId,
            onChoose = { conn ->
                repo.setActiveConnection(conn.id)
                showSwitch.value = false
            },
            onEdit = { id ->
                showSwitch.value = false
                onEditConnection(id)
            },
            onAdd = {
                showSwitch.value = false
                onNewConnection()
            },
            onDelete = { conn ->
                repo.deleteConnection(conn.id)
                if (repo.config.activeConnectionId == conn.id) {
                    repo.setActiveConnection("")
                }
            },
            onDismiss = { showSwitch.value = false },
        )
    }
}

/** 콘솔에 여러 줄을 개별 항목으로 추가. */
private fun appendLines(lineChannel: Channel<String>, text: String) {
    // Each line is queued as its own entry so the 4000-line cap and the joined console text count
    // real lines; an empty string still adds one blank line.
    text.split("\n").forEach { lineChannel.trySend(it) }
}

/** 예외 → 콘솔 친화적 상태 문구. */
private fun statusFor(
    statusConnectFailed: String,
    statusAuthFailed: String,
    t: Throwable,
): String =
    when (t.sshFailure()) {
        ExecFailure.CONNECT -> statusConnectFailed
        ExecFailure.AUTH -> statusAuthFailed
        // 예외 타입명만 띄우지 않고 원인 메시지를 함께.
        ExecFailure.OTHER -> t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
    }

/**
 * "실행" — 입력된 명령을 활성 접속으로 IO 디스패처 코루틴에서 실행하고,
 * 출력 줄을 lineChannel 로 실시간 스트리밍한다.
 */
private fun runCommand(
    active: SshConnection?,
    statusNoConn: String,
    errNoCommand: String,
    /** 현재 설정 — keepAliveMinutes 를 읽는다. */
    config: AppConfig,
    tplConnecting: String,
    scope: kotlinx.coroutines.CoroutineScope,
    running: MutableState<Boolean>,
    lineChannel: Channel<String>,
    commandText: MutableState<String>,
    editorError: MutableState<String>,
    engine: SshjEngine,
    /** 콘솔 표시 문구(기기 언어 번역 완료) — 매개변수로 전달. */
    statusStopped: String,
    tplDone: String,
    tplRunning: String,
    /** 사용자가 실행 중지를 요청했는지 — 결과를 '중지됨'으로 표시하는 데 쓴다. */
    stopRequested: MutableState<Boolean>,
    statusConnectFailed: String,
    statusAuthFailed: String,
) {
    // The running check and the set below both run on the calling thread before the launch, so a
    // second tap while a run is active is ignored.
    if (running.value) return // 동시 실행 무시.
    val conn = active ?: run {
        appendLines(lineChannel, statusNoConn); return
    }
    // The command is trimmed, so a whitespace-only script counts as empty and is rejected with an
    // editor error instead of being run.
    val cmd = commandText.value.trim()
    if (cmd.isEmpty()) {
        editorError.value = errNoCommand; return
    }
    editorError.value = ""
    val target = conn.toTarget()
    running.value = true
    // keepAliveMinutes is clamped to 1..30 before conversion; for example 5 gives 300000 ms, and 0
    // or 45 become 60000 or 1800000 ms.
    val keepAliveMs = config.keepAliveMinutes.coerceIn(1, 30) * 60_000L
    // 실행 시작 알림 — 먼저 빈 줄 1줄로 직전 결과와 구분, 이어서 명령 시작 정보 에코.
    appendLines(lineChannel, "")
    // Locale.ROOT keeps the port digits ASCII whatever the device language; the template takes
    // host then port, as %1$s:%2$d.
    appendLines(lineChannel, String.format(Locale.ROOT, tplConnecting, conn.host, conn.port))
    appendLines(lineChannel, "### connect ${conn.user}@${conn.host}:${conn.port}")
    appendLines(lineChannel, "### exec: $cmd")
    scope.launch(Dispatchers.IO) {
        // running 해제는 UI 쪽 수신기(LaunchedEffect) 몫 — 여기선 끝에 RUN_DONE 만 보낸다.
        var sawOutput = false
        try {
            // 줄 단위 스트리밍: 출력이 오면 콘솔에 append → 실시간 가시화.
            // 첫 출력 줄 직전에 "실행 중" 표지를 1회 삽입한다.
            val res = engine.exec(target, cmd, keepAliveMs) { line ->
                if (!sawOutput) {
                    sawOutput = true
                    appendLines(lineChannel, String.format(Locale.ROOT, tplRunning, cmd))
                }
                lineChannel.trySend(line)
            }
            // 중지로 exec 가 리턴했으면 결과 대신 '중지됨'만 표시한다.
            if (stopRequested.value) {
                appendLines(lineChannel, statusStopped)
            } else {
            // stdout 은 이미 스트리밍됨. 종료 코드와 stderr 를 표시.
            appendLines(lineChannel, "### exit=${res.exitStatus}${res.exitMessage?.let { " ($it)" } ?: ""}")
            if (res.stderr.isNotBlank()) {
                appendLines(lineChannel, "--- stderr ---")
                appendLines(lineChannel, res.stderr.trimEnd())
            }
            appendLines(lineChannel, String.format(Locale.ROOT, tplDone, res.exitStatus))
            }
        } catch (t: Throwable) {
            // 중지 요청 중이거나 StoppedException 이면 '중지됨'으로 처리.
            if (stopRequested.value || t is StoppedException) {
                appendLines(lineChannel, statusStopped)
            } else {
            // 근본 원인 진단: 원인 체인 전체와 BouncyCastle 프로바이더 상태를 표시한다.
            appendLines(lineChannel, "### FAILED")
            appendLines(lineChannel, "  ${fullChain(t)}")
            appendLines(lineChannel, "  fullBcInstalled=${BouncyCastleProbe.fullBcInstalled}")
            appendLines(lineChannel, statusFor(statusConnectFailed, statusAuthFailed, t))
            }
        } finally {
            // 중지 플래그를 소비하고 RUN_DONE 신호를 보낸다.
            stopRequested.value = false
            // This is sent in finally so running is cleared on success, failure and stop alike;
            // the channel is UNLIMITED, so trySend does not drop it.
            lineChannel.trySend(RUN_DONE)
        }
    }
}

/**
 * 실행 중 "실행 중지": 엔진의 진행 중 exec 를 abort 해 블로킹을 풀고,
 * 실행 흐름이 "중지됨" 표시 후 RUN_DONE 을 보내게 한다.
 */
private fun stopRun(
    scope: kotlinx.coroutines.CoroutineScope,
    running: MutableState<Boolean>,
    stopRequested: MutableState<Boolean>,
    engine: SshjEngine,
) {
    // A second stop while one is pending, or a stop with nothing running, does nothing, so at most
    // one abort is in flight.
    if (!running.value || stopRequested.value) return
    // 즉시 플래그를 건다 — 실행 흐름이 이를 보고 "중지됨"으로 처리한다.
    stopRequested.value = true
    scope.launch {
        // abort 실패(진행 중인 exec 없음 등) 시 플래그를 풀어 실행이 자연 완료되게 둔다.
        val aborted = withContext(Dispatchers.IO, stopRunAborted(engine))
        // When abort returns false the flag is cleared so a run that then finishes normally shows
        // its exit code and stderr instead of "stopped".
        if (!aborted) stopRequested.value = false
    }
}

// 저장된 접속 정보를 엔진 입력으로 변환 (호스트/사용자명 trim):
//   - auth == AUTH_KEY → 개인 키 전달, 그 외에는 빈 키
private fun SshConnection.toTarget(): SshTarget =
    SshTarget(
        host = host.trim(),
        port = port,
        user = user.trim(),
        password = plainPassword,
        privateKey = if (auth == AUTH_KEY) privateKey else "", // 키 인증이 아니면 남아 있는 개인 키를 보내지 않는다
        passphrase = plainPassphrase,
    )
