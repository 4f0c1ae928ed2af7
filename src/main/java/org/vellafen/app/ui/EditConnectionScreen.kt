/*
 * Edits or creates an SSH connection: it looks up the stored entry once, seeds saveable field
 * state from it, and writes a rebuilt SshConnection back through upsertConnection when Save passes
 * validation. A single failedField string holds at most one error. Each field shows its message
 * only when that string names it, and editing the field clears it. The auth choice composes either
 * the key-file and passphrase rows or the password rows, while the hidden side's state stays
 * alive. AuthOption and SaveRow are row helpers whose whole row forwards clicks.
 */
package org.vellafen.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.io.File
import org.vellafen.app.R
import org.vellafen.app.config.AUTH_KEY
import org.vellafen.app.config.AUTH_PASSWORD
import org.vellafen.app.config.ConfigRepository
import org.vellafen.app.config.LegacyObfuscation
import org.vellafen.app.config.SshConnection

/** Sentinel id for "create new". */
const val NEW_ITEM_ID = "new"

/**
 * Add/edit an SSH connection: Name/Host/Port/User, Password↔SSH-Key auth (radio-buttons),
 * conditional key-file (path + Browse) / Save checkbox / key-passphrase rows or password row,
 * explicit Save ↔ Cancel.
 *
 * Save validates: Name/Host/User required, Port in 1..65535, Key file required for key-auth
 * AND must be an existing file. Saved secrets are obfuscated before persisting; empty-typed
 * secrets are forgotten, not blanked. Editing preserves the existing `trusts`.
 */
@Composable
fun EditConnectionScreen(
  repo: ConfigRepository,
  /** NEW_ITEM_ID for a new connection, else the existing connection id. */
  connectionId: String,
  onBack: () -> Unit,
  onSaved: () -> Unit,
) {
  // Null for NEW_ITEM_ID or an unknown id, so every field starts from its default.
  // rememberSaveable initializers run only on first composition, so later repository changes do
  // not reseed the fields.
  val existing = repo.config.connections.firstOrNull { it.id == connectionId }
  // Seed from the saved connection (empty defaults for a new one).
  val name = rememberSaveable { mutableStateOf(existing?.name ?: "") }
  val host = rememberSaveable { mutableStateOf(existing?.host ?: "") }
  // Port is kept as text so any input can be typed. A new connection shows "22", and parsing
  // happens only on Save.
  val port = rememberSaveable { mutableStateOf((existing?.port ?: 22).toString()) }
  val user = rememberSaveable { mutableStateOf(existing?.user ?: "") }
  // Only AUTH_KEY selects key auth. Any other stored value shows the password form.
  val keyAuth = rememberSaveable { mutableStateOf(existing?.auth == AUTH_KEY) }
  val password = rememberSaveable { mutableStateOf(existing?.plainPassword ?: "") }
  val savePassword = rememberSaveable { mutableStateOf(existing?.savePassword ?: false) }
  val keyFile = rememberSaveable { mutableStateOf(existing?.privateKey ?: "") }
  val keyPass = rememberSaveable { mutableStateOf(existing?.plainPassphrase ?: "") }
  val saveKeyPass = rememberSaveable { mutableStateOf(existing?.savePassphrase ?: false) }
  // Holds "" for no error, or one of "name", "host", "port", "user", "keyfile" or
  // "keyfilemissing". Both key-file values share the "keyfile" prefix that the key-file handlers
  // test with startsWith.
  val failedField = rememberSaveable { mutableStateOf("") }

  // "Browse": document picker → copy the key into the repository's keys dir and use
  // the copy's path. On error the key path is left unchanged.
  val context = LocalContext.current
  // Registered during composition. The result lambda runs after the picker returns, with a null
  // uri when the user cancels.
  val pickKeyLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.OpenDocument(),
  ) { uri ->
    uri ?: return@rememberLauncherForActivityResult
    runCatching {
      val dir = repo.keysDir
      dir.mkdirs()
      // Name comes from the URI string's hash printed as unsigned hex, e.g. hashCode -1 → toUInt
      // 4294967295 → "ffffffff" → key_ffffffff.key. Picking the same URI again therefore reuses
      // the same file.
      val dst = File(dir, "key_" + uri.toString().hashCode().toUInt().toString(16) + ".key")
      // A null stream reaches error(), which throws inside runCatching, so onSuccess never runs
      // and keyFile keeps its old value.
      context.contentResolver.openInputStream(uri)?.use { input ->
        dst.outputStream().use { input.copyTo(it) }
      } ?: error("cannot open $uri")
      // The lambda's result, and thus the value handed to onSuccess, is the copy's absolute path.
      dst.absolutePath
    }.onSuccess {
      // Any pending error is cleared, not only a key-file one, since the new path may satisfy
      // validation.
      if (failedField.value.isNotEmpty()) failedField.value = ""
      keyFile.value = it
    } // failures are ignored
  }

  Scaffold(
    modifier = Modifier
      .fillMaxSize()
      .imePadding(),
    containerColor = ScreenBackground,
  ) { pad ->
    Column(Modifier.fillMaxSize().padding(pad)) {
      // weight(1f) gives this scrolling column the leftover height, keeping EditorButtons pinned
      // below it. imePadding on the Scaffold lifts both above the keyboard.
      Column(
        Modifier
          .weight(1f)
          .fillMaxWidth()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        EditorTitle(R.string.screen_conn_edit_title)

        EditorField(
          label = stringResource(R.string.conn_lbl_name),
          value = name.value,
          onValueChange = {
            if (failedField.value == "name") failedField.value = ""
            name.value = it
          },
          error = if (failedField.value == "name") stringResource(R.string.conn_err_name) else "",
        )
        EditorField(
          label = stringResource(R.string.conn_lbl_host),
          value = host.value,
          onValueChange = {
            if (failedField.value == "host") failedField.value = ""
            host.value = it
          },
          error = if (failedField.value == "host") stringResource(R.string.conn_err_host) else "",
        )
        // Only Save checks the number, so this error appears when parsing fails or the value is
        // outside 1..65535.
        EditorField(
          label = stringResource(R.string.conn_lbl_port),
          value = port.value,
          onValueChange = {
            if (failedField.value == "port") failedField.value = ""
            port.value = it
          },
          error = if (failedField.value == "port") stringResource(R.string.conn_err_port) else "",
          isNumber = true,
          imeAction = ImeAction.Next,
        )
        EditorField(
          label = stringResource(R.string.conn_lbl_user),
          value = user.value,
          onValueChange = {
            if (failedField.value == "user") failedField.value = ""
            user.value = it
          },
          error = if (failedField.value == "user") stringResource(R.string.conn_err_user) else "",
        )

        Text(
          stringResource(R.string.conn_lbl_auth),
          style = MaterialTheme.typography.titleSmall,
          color = MaterialTheme.colorScheme.primary,
        )
        // Both options take equal width through weight(1f).
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
          AuthOption(
            selected = !keyAuth.value,
            label = stringResource(R.string.conn_auth_password),
            onClick = { keyAuth.value = false },
            modifier = Modifier.weight(1f),
          )
          AuthOption(
            selected = keyAuth.value,
            label = stringResource(R.string.conn_auth_key),
            onClick = { keyAuth.value = true },
            modifier = Modifier.weight(1f),
          )
        }

        // Only one branch is composed, but all state holders persist, so switching auth back
        // restores what was typed.
        if (keyAuth.value) {
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Editing the path clears both "keyfile" and "keyfilemissing". The missing-file
            // message embeds the trimmed current path.
            EditorField(
              label = stringResource(R.string.conn_lbl_keyfile),
              value = keyFile.value,
              onValueChange = {
                if (failedField.value.startsWith("keyfile")) failedField.value = ""
                keyFile.value = it
              },
              modifier = Modifier.weight(1f),
              error = when (failedField.value) {
                "keyfile" -> stringResource(R.string.conn_err_keyfile_required)
                "keyfilemissing" -> stringResource(R.string.conn_err_keyfile_missing, keyFile.value.trim())
                else -> ""
              },
              imeAction = ImeAction.Next,
            )
            TextButton(onClick = { pickKeyLauncher.launch(arrayOf("*/*")) }) { Text("Browse") }
          }
          // Toggling the passphrase save flag also clears a key-file error.
          SaveRow(
            checked = saveKeyPass.value,
            onChange = {
              if (failedField.value.startsWith("keyfile")) failedField.value = ""
              saveKeyPass.value = it
            },
          )
          // The passphrase has no error display and is never validated.
          EditorField(
            label = stringResource(R.string.conn_lbl_keypass),
            value = keyPass.value,
            onValueChange = { keyPass.value = it },
            isPassword = true,
            imeAction = ImeAction.Done,
          )
        } else {
          EditorField(
            label = stringResource(R.string.conn_lbl_password),
            value = password.value,
            onValueChange = { password.value = it },
            isPassword = true,
            imeAction = ImeAction.Next,
          )
          SaveRow(
            checked = savePassword.value,
            onChange = { savePassword.value = it },
          )
        }
      }

      // Save trims every text field. A port that does not parse becomes 0 and fails the range
      // check. On any failure it returns before saving. Otherwise NEW_ITEM_ID maps to an empty id,
      // and a secret is kept only when its box is ticked and the text is non-empty; if not, its
      // save flag is stored as false with an empty string. privateKey is stored even for password
      // auth, and trusts are copied from the existing entry.
      EditorButtons(
        onPrimary = {
          // Validation order: the first failing field wins.
          val nameS = name.value.trim()
          val hostS = host.value.trim()
          val portI = port.value.trim().toIntOrNull() ?: 0
          val userS = user.value.trim()
          val keyS = keyFile.value.trim()
          failedField.value = when {
            // Only the first failing check is reported: with both name and host empty, failedField
            // becomes "name".
            nameS.isEmpty() -> "name"
            hostS.isEmpty() -> "host"
            // " 22 " trims to 22 and passes, "70000" fails, and "abc" becomes 0 and fails.
            portI !in 1..65535 -> "port"
            userS.isEmpty() -> "user"
            // Key checks apply only to key auth. A blank path yields "keyfile" before any file
            // lookup.
            keyAuth.value && keyS.isEmpty() -> "keyfile"
            // isFile is false both for a missing path and for a directory, so either gives
            // "keyfilemissing".
            keyAuth.value && !File(keyS).isFile -> "keyfilemissing"
            else -> ""
          }
          if (failedField.value.isNotEmpty()) return@EditorButtons
          val keepPw = savePassword.value && password.value.isNotEmpty()
          val keepPass = saveKeyPass.value && keyPass.value.isNotEmpty()
          repo.upsertConnection(
            SshConnection(
              id = if (connectionId == NEW_ITEM_ID) "" else connectionId,
              name = nameS,
              host = hostS,
              port = portI,
              user = userS,
              auth = if (keyAuth.value) AUTH_KEY else AUTH_PASSWORD,
              savePassword = keepPw,
              password = if (keepPw) LegacyObfuscation.obfuscate(password.value) else "",
              privateKey = keyS,
              savePassphrase = keepPass,
              passphrase = if (keepPass) LegacyObfuscation.obfuscate(keyPass.value) else "",
              trusts = existing?.trusts ?: emptyList(),
            ),
          )
          onSaved()
        },
        onBack = onBack,
      )
    }
  }
}

/**
 * The whole row and the RadioButton call the same onClick, so tapping either selects the option.
 */
@Composable
internal fun AuthOption(
  selected: Boolean,
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier.clickable(onClick = onClick),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    RadioButton(selected = selected, onClick = onClick)
    Text(label, style = MaterialTheme.typography.bodyMedium)
  }
}

/** "Save" checkbox row; the whole row toggles the checkbox. */
@Composable
private fun SaveRow(checked: Boolean, onChange: (Boolean) -> Unit) {
  // A row tap sends the inverse of the current checked value.
  Row(
    modifier = Modifier.clickable { onChange(!checked) },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The Checkbox reports the new value itself, so a direct tap gives the same result as a row
    // tap.
    Checkbox(checked = checked, onCheckedChange = onChange)
    Text(stringResource(R.string.chk_save), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
