package org.vellafen.app.config

/**
 * Demo connections/commands pre-filled on first run. Tagged with the `beef` GUID prefix
 * so they're obviously sample rows.
 */
fun demoConfig(): AppConfig =
    AppConfig(
        connections =
            listOf(
                SshConnection(
                    id = "{BEEF0001-0000-4000-8000-000000000001}",
                    name = "Home NAS",
                    host = "192.168.1.28",
                    port = 22,
                    user = "vellafen",
                ),
                SshConnection(
                    id = "{BEEF0002-0000-4000-8000-000000000002}",
                    name = "Cloud server",
                    host = "example.com",
                    port = 22,
                    user = "root",
                ),
            ),
        commands =
            listOf(
                CommandItem("{BEEF0011-0000-4000-8000-000000000011}", "Disk usage", "df -h"),
                CommandItem("{BEEF0012-0000-4000-8000-000000000012}", "System info", "uname -a && uptime"),
                CommandItem("{BEEF0013-0000-4000-8000-000000000013}", "Logged-in users", "who"),
            ),
        activeConnectionId = "{BEEF0001-0000-4000-8000-000000000001}",
        lastCommandId = "{BEEF0011-0000-4000-8000-000000000011}",
    )

/**
 * A long command to exercise the transcript overflow / multi-line wrap. Previews only —
 * not inserted into the seed.
 */
fun previewLongCommand(): CommandItem =
    CommandItem(
        id = "{BEEF00FF-0000-4000-8000-0000000000FF}",
        name = "Kernel and distro",
        command = "uname -a && cat /etc/os-release && uptime && free -m && ip -brief address",
    )
