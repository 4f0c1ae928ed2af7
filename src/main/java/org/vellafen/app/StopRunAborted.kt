package org.vellafen.app

import kotlinx.coroutines.CoroutineScope
import org.vellafen.app.ssh.SshjEngine

/**
 * 停止运行时在协程中执行的块：调用 engine.stop()，返回其结果（是否已中止）。
 */
internal fun stopRunAborted(engine: SshjEngine): suspend CoroutineScope.() -> Boolean = {
    engine.stop()
}
