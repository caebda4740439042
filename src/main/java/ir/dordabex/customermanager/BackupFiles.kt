/*
 * Checks and safely replaces backup files. A valid backup is JSON with a "customers" array, stored
 * either as a plain file or as an entry inside a zip. writeAtomically writes to a sibling ".tmp"
 * file, checks it with the caller's verifier, then renames it over the target. swapDirectory
 * replaces a directory by way of a ".old" sibling.
 */
package ir.dordabex.customermanager

import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

object BackupFiles {

    fun isValidBackupJson(text: String): Boolean = try {
        // Gives false when "customers" is missing or is not an array; malformed JSON throws and
        // also gives false.
        JSONObject(text).optJSONArray("customers") != null
    } catch (e: Exception) {
        false
    }

    fun isValidBackupJsonFile(f: File): Boolean =
        f.isFile && f.length() > 0 && isValidBackupJson(f.readText(Charsets.UTF_8))

    fun isValidBackupZip(f: File, jsonEntry: String = "backup.json"): Boolean = try {
        ZipFile(f).use { zip ->
            val entry = zip.getEntry(jsonEntry) ?: return false
            val text = zip.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
            if (!isValidBackupJson(text)) return false
            val buf = ByteArray(64 * 1024)
            for (ze in zip.entries()) {
                // Reading every entry to its end makes a corrupt entry throw, so the catch returns
                // false.
                zip.getInputStream(ze).use { while (it.read(buf) >= 0) { /* drain */ } }
            }
            true
        }
    } catch (e: Exception) {
        false
    }

    fun writeAtomically(target: File, verify: (File) -> Boolean, write: (File) -> Unit) {
        val tmp = File(target.parentFile, target.name + ".tmp")
        try {
            tmp.delete()
            write(tmp)
            if (!verify(tmp)) throw IllegalStateException("backup verification failed: ${target.name}")
            // If the first rename fails, the existing target is deleted and the rename is tried
            // again.
            if (!tmp.renameTo(target)) {
                if (target.exists() && !target.delete()) throw IllegalStateException("cannot replace ${target.name}")
                if (!tmp.renameTo(target)) throw IllegalStateException("cannot rename ${tmp.name}")
            }
        } catch (t: Throwable) {
            tmp.delete()
            throw t
        }
    }

    fun swapDirectory(current: File, fresh: File) {
        val old = File(current.parentFile, current.name + ".old")
        old.deleteRecursively()
        val hadCurrent = current.exists()
        if (hadCurrent && !current.renameTo(old)) throw IllegalStateException("cannot move ${current.name}")
        if (!fresh.renameTo(current)) {
            // Restores the previous directory, so a failed swap leaves current as it was.
            if (hadCurrent) old.renameTo(current)
            throw IllegalStateException("cannot move ${fresh.name}")
        }
        old.deleteRecursively()
    }
}
