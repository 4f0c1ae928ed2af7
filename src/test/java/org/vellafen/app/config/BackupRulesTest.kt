/*
 * Checks the rules backup and restore rest on, using in-memory configs and temp directories. merge
 * runs twice on the same current and incoming configs, once per NameConflict mode. The key test
 * exports one repository, passes the payload through seal and open, and imports it into a second
 * repository. The codec test damages a sealed array and expects a particular BackupFormatException
 * reason.
 */
package org.vellafen.app.config

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules backup and restore rest on: merging, key files and the codec's error paths. */
class BackupRulesTest {
    private val nas = SshConnection(id = "a", name = "NAS", host = "nas")
    private val cloud = SshConnection(id = "b", name = "Cloud", host = "cloud")

    @Test
    fun mergeSkipsOrOverwritesByNameAndNeverReusesAnId() {
        val current = AppConfig(connections = listOf(nas, cloud))
        // Incoming holds Cloud under a new id, a new name on the taken id a, a Fresh with an empty
        // id, and a second Fresh under id y.
        val incoming = AppConfig(
            connections = listOf(
                cloud.copy(id = "x", host = "new-cloud"),
                SshConnection(id = "a", name = "Other", host = "other"),
                SshConnection(id = "", name = "Fresh"),
                SshConnection(id = "y", name = "Fresh", host = "second"),
            ),
        )
        // Under SKIP, Cloud keeps its current host and Other is added with a new id because a is
        // taken. The first Fresh gets a generated brace-wrapped id and the second Fresh is
        // skipped, so 2 are added and 2 skipped.
        val (skipped, skipSummary) = BackupImporter.merge(current, incoming, NameConflict.SKIP)
        assertEquals(listOf("NAS", "Cloud", "Other", "Fresh"), skipped.connections.map { it.name })
        assertEquals("cloud", skipped.connections[1].host)
        assertNotEquals("a", skipped.connections[2].id)
        assertTrue(skipped.connections[3].id.matches(Regex("\\{[0-9A-F-]{36}}")))
        assertEquals(ImportSummary(connectionsAdded = 2, connectionsSkipped = 2), skipSummary)

        // Under OVERWRITE, Cloud is replaced in place and keeps its current id b. The second Fresh
        // replaces the one added earlier in the same import, so 2 are replaced.
        val (overwritten, summary) = BackupImporter.merge(current, incoming, NameConflict.OVERWRITE)
        assertEquals(cloud.copy(host = "new-cloud"), overwritten.connections[1])
        assertEquals("second", overwritten.connections[3].host)
        assertEquals(ImportSummary(connectionsAdded = 2, connectionsReplaced = 2), summary)
    }

    @Test
    fun keyFilesTravelWithTheBackupAndConnectionsPointAtTheRestoredCopies() {
        val home = Files.createTempDirectory("vellafen").toFile()
        val key = File(home, "id_ed25519").apply { writeText("PRIVATE KEY") }
        val source = ConfigRepository.inDir(File(home, "a"))
        source.upsertConnection(nas.copy(auth = AUTH_KEY, privateKey = key.path))
        val payload = BackupCodec.open(BackupCodec.seal(source.exportPayload()))

        val target = ConfigRepository.inDir(File(home, "b"))
        val summary = target.importBackup(payload, BackupMode.REPLACE, NameConflict.SKIP)
        assertEquals(ImportSummary(connectionsAdded = 3, commandsAdded = 3), summary)
        // The restored connection's key path points at a copy in target's keysDir with the same
        // text, not at the original file.
        val restored = File(target.config.connections.single { it.name == "NAS" }.privateKey)
        assertEquals(target.keysDir, restored.parentFile)
        assertEquals("PRIVATE KEY", restored.readText())
        // A repository reopened on the same directory loads an equal config, so importBackup saved
        // it to disk.
        assertEquals(target.config, ConfigRepository.inDir(File(home, "b")).config)
    }

    @Test
    fun theCodecRefusesWhatItCannotOpen() {
        val sealed = BackupCodec.seal(BackupPayload(config = AppConfig(connections = listOf(nas))))
        assertEquals(listOf(nas), BackupCodec.open(sealed).config.connections)

        fun reason(bytes: ByteArray) = assertThrows(BackupFormatException::class.java) { BackupCodec.open(bytes) }.reason
        assertEquals(BackupFormatException.Reason.NOT_A_BACKUP, reason(sealed.copyOf(57)))
        assertEquals(BackupFormatException.Reason.UNSUPPORTED, reason(sealed.copyOf().also { it[9] = 2 }))
        assertEquals(BackupFormatException.Reason.CORRUPT, reason(sealed.copyOf().also { it[10] = 0x7f }))
        // Valid JSON whose config is a number is still reported as a BackupFormatException with
        // reason CORRUPT.
        assertEquals(
            BackupFormatException.Reason.CORRUPT,
            assertThrows(BackupFormatException::class.java) { BackupCodec.decodePayload("{\"config\": 3}") }.reason,
        )
    }
}
