package ir.dordabex.customermanager

import java.io.File
import kotlin.text.Charsets
import org.json.JSONObject

// Writes the backup JSON into the temporary file.
internal class ExportJsonToFileBlock(private val root: JSONObject) : (File) -> Unit {
    override fun invoke(tmp: File) {
        // UTF-8 is explicit so the output does not depend on the platform default.
        tmp.writeText(root.toString(), Charsets.UTF_8)
    }
}
