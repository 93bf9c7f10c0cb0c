/*
 * Stores watermark presets as a JSON array in one file written through AtomicFile, so a write
 * either fully replaces the file or leaves it as it was. Every read goes through list, which
 * parses and validates each entry. Save and delete both reread the whole list, change it in memory
 * and rewrite the file in full. Any entry that fails validation, or a duplicate id, makes list
 * throw, and that in turn blocks save and delete.
 */
package com.jalvozo.studio.watermark.photo

import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID

class PresetRepository(directory: File) {
    init {
        directory.mkdirs()
    }

    private val storage = AtomicFile(File(directory, "presets.json"))

    @Throws(IOException::class, JSONException::class)
    fun list(): List<WatermarkPreset> {
        // AtomicFile keeps a backup beside the base file with a .bak suffix during writes, so the
        // file counts as present if either one exists.
        if (!storage.baseFile.exists() && !File(storage.baseFile.path + ".bak").exists()) return emptyList()
        val json = JSONArray(storage.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
        return (0 until json.length()).map { index ->
            val item = json.getJSONObject(index)
            WatermarkPreset(
                id = item.getString("id"),
                name = item.getString("name"),
                signatureId = item.optString("signatureId").takeIf { it.isNotEmpty() },
                pose = WatermarkPose(item.getDouble("x").toFloat(), item.getDouble("y").toFloat(), item.getDouble("width").toFloat()),
                opacity = item.getDouble("opacity").toFloat(),
                ink = item.getInt("ink"),
                format = PhotoFormat.valueOf(item.getString("format")),
                quality = item.getInt("quality")
            ).validate()
        }.also { require(it.map(WatermarkPreset::id).distinct().size == it.size) }
    }

    @Throws(IOException::class, JSONException::class)
    fun save(preset: WatermarkPreset) {
        val value = preset.copy(name = preset.name.trim()).validate()
        val current = list()
        // The 100-entry cap only blocks new ids, so replacing an existing preset is still allowed
        // at 100.
        require(current.size < 100 || current.any { it.id == value.id }) { "最多保存 100 个预设。" }
        // The saved preset goes first, followed by the others in their previous order.
        write(listOf(value) + current.filterNot { it.id == value.id })
    }

    @Throws(IOException::class, JSONException::class)
    fun delete(id: String) = write(list().filterNot { it.id == id })

    private fun WatermarkPreset.validate(): WatermarkPreset {
        // Throws IllegalArgumentException when the id or the signature id is not a UUID string.
        UUID.fromString(id)
        signatureId?.let(UUID::fromString)
        require(name.isNotBlank() && name.length <= 40) { "" }
        require(pose.x in 0f..1f && pose.y in 0f..1f && pose.width in 0.08f..0.65f && opacity in 0f..1f && ink in 0..2 && quality in 70..100)
        return this
    }

    private fun write(items: List<WatermarkPreset>) {
        val json = JSONArray()
        items.forEach { item ->
            json.put(
                JSONObject()
                    .put("id", item.id)
                    .put("name", item.name)
                    .put("signatureId", item.signatureId.orEmpty())
                    .put("x", item.pose.x).put("y", item.pose.y)
                    .put("width", item.pose.width).put("opacity", item.opacity)
                    .put("ink", item.ink).put("format", item.format.name).put("quality", item.quality)
            )
        }
        val output = storage.startWrite()
        try {
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            storage.finishWrite(output)
        } catch (error: Throwable) {
            storage.failWrite(output)
            throw error
        }
    }
}
