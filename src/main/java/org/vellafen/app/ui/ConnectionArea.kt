package org.vellafen.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.vellafen.app.R
import org.vellafen.app.config.SshConnection

/** The active connection at the foot of the main screen, with the button that switches it. */
@Composable
fun ConnectionArea(active: SshConnection?, onSwitch: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (active == null) stringResource(R.string.main_conn_none)
            else stringResource(R.string.main_conn_name, active.name, active.user, active.host, active.port),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onSwitch) { Text(stringResource(R.string.main_btn_switch_conn)) }
    }
}
