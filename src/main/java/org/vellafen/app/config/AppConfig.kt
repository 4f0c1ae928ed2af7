package org.vellafen.app.config

import kotlinx.serialization.Serializable

/**
 * 应用持久化配置的顶层结构。
 * @param version 配置版本
 * @param activeConnectionId 上次选中的连接 id
 * @param lastCommandId 最近执行的快捷命令 id
 * @param keepAliveMinutes SSH 心跳间隔分钟，默认 5
 */
@Serializable
data class AppConfig(
    val version: Int = 1,
    val connections: List<SshConnection> = emptyList(),
    val commands: List<CommandItem> = emptyList(),
    val activeConnectionId: String = "",
    val lastCommandId: String = "",
    val wordWrap: Boolean = false,
    val keepAliveMinutes: Int = 5,
)
