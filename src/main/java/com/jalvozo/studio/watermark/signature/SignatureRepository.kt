/*
 * Keeps signature images as PNG files in one directory, with a JSON index holding each asset's id,
 * name and creation time, written through AtomicFile. list reads the index and drops entries whose
 * PNG is missing. save, rename and delete each re-read that list and rewrite the whole index, and
 * they are synchronized on the repository so these read-modify-write cycles do not interleave.
 * save writes the image before the index. bitmap loads a stored image downsampled below a maximum
 * edge, and importPng checks and decodes a user-chosen PNG.
 */
package com.jalvozo.studio.watermark.signature

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

class SignatureRepository(private val directory: File) {

    /**
     * A fresh AtomicFile is built on each access, so all of its state lives on disk in index.json
     * and its .bak backup.
     */
    private val index: AtomicFile
        get() = AtomicFile(File(directory, "index.json"))

    @Synchronized
    fun list(): List<SignatureAsset> {
        // Because && binds tighter than ||, this returns empty when the directory is missing or
        // when neither the index nor its backup exists; a lone backup still counts, since
        // AtomicFile can read from it.
        if (!directory.exists() || !File(directory, "index.json").exists() && !File(directory, "index.json.bak").exists()) return emptyList()
        val array = JSONArray(String(index.readFully(), Charsets.UTF_8))
        // Entries without a PNG are dropped and the rest sorted newest first, so every write built
        // from this list also prunes those entries from the index.
        return (0 until array.length()).map { position ->
            val item = array.getJSONObject(position)
            SignatureAsset(item.getString("id"), item.getString("name"), item.getLong("createdAt"))
        }.filter { imageFile(it.id).isFile }.sortedByDescending { it.createdAt }
    }

    @Synchronized
    fun save(name: String, bitmap: Bitmap, id: String = UUID.randomUUID().toString()): SignatureAsset {
        val cleanName = validateName(name)
        val existing = list()
        require(existing.none { it.id == id }) { "这份签名已存在。" }
        if (!directory.isDirectory && !directory.mkdirs()) error("无法创建本地签名目录。")
        val asset = SignatureAsset(id, cleanName, System.currentTimeMillis())
        val target = imageFile(asset.id)
        // The image goes to a .tmp file, is synced, then renamed, so the .png name only appears
        // once its bytes are complete.
        val temporary = File(directory, "${asset.id}.tmp")
        try {
            temporary.outputStream().use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) error("签名图片保存失败。")
                stream.fd.sync()
            }
            if (!temporary.renameTo(target)) error("签名文件保存失败。")
            // The index is written after the image exists. Order in the file does not matter,
            // because list re-sorts by createdAt.
            write(listOf(asset) + existing)
            return asset
        } catch (error: Exception) {
            temporary.delete()
            target.delete()
            throw error
        }
    }

    @Synchronized
    fun rename(id: String, name: String) {
        val cleanName = validateName(name)
        val updated = list().also { assets ->
            require(assets.any { it.id == id }) { "签名已不存在。" }
        }.map { if (it.id == id) it.copy(name = cleanName) else it }
        write(updated)
    }

    @Synchronized
    fun delete(id: String) {
        // An id that is not in the index still causes the index to be rewritten, and then a delete
        // of its file is attempted.
        write(list().filterNot { it.id == id })
        imageFile(id).delete()
    }

    fun bitmap(id: String, maximumEdge: Int = 2048): Bitmap {
        val file = imageFile(id)
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            inSampleSize = 1
        }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("无法读取这份签名，请重新导入。")
        // Reuses the measured bounds to pick a power-of-two sample size
        val options = bounds.apply {
            inJustDecodeBounds = false
            // For example, a 5000×3000 image with maximumEdge 2048 goes 5000 → 2500 → 1250, so
            // inSampleSize ends at 4 and decodes to about 1250×750.
            while (maxOf(outWidth, outHeight) / inSampleSize > maximumEdge) inSampleSize *= 2
        }
        return BitmapFactory.decodeFile(file.path, options) ?: throw IllegalArgumentException("签名图片已损坏。")
    }

    private fun write(assets: List<SignatureAsset>) {
        if (!directory.isDirectory && !directory.mkdirs()) error("无法创建本地签名目录。")
        val array = JSONArray()
        assets.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("createdAt", it.createdAt)) }
        val bytes = array.toString().toByteArray(Charsets.UTF_8)
        val stream = index.startWrite()
        try {
            stream.write(bytes)
            index.finishWrite(stream)
        } catch (error: Exception) {
            index.failWrite(stream)
            throw error
        }
    }

    private fun imageFile(id: String): File {
        // Only UUID-shaped ids may name files inside the directory
        require(id.matches(Regex("[a-f0-9-]{36}")))
        return File(directory, "$id.png")
    }

    companion object {
        /**
         * Returns the trimmed name. The 40 limit is counted in UTF-16 chars after trimming.
         */
        fun validateName(name: String): String = name.trim().also { require(it.isNotEmpty()) { "请输入签名名称。" } ; require(it.length <= 40) { "名称最多 40 个字符。" } }

        fun importPng(resolver: ContentResolver, uri: Uri): ImportedSignature {
            val bytes = resolver.openInputStream(uri)?.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The size is checked before each append, so reading stops as soon as the
                        // total would pass 24 × 1024 × 1024 bytes, without buffering the rest of
                        // the stream.
                        if (output.size() + read > 25165824) throw IllegalArgumentException("PNG 文件过大，请选择 24 MB 以内的签名图片。")
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            } ?: throw IllegalArgumentException("无法打开所选图片。")
            // PNG file signature
            if (bytes.size < 8 || !bytes.take(8).toByteArray().contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))) throw IllegalArgumentException("请选择 PNG 格式图片。")
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                inSampleSize = 1
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("PNG 图片已损坏，无法读取。")
            // The product is taken in Long so a large width times height cannot overflow Int
            // before the 100,000,000 pixel cap is checked.
            val pixels = bounds.outWidth.toLong() * bounds.outHeight.toLong()
            if (pixels > 100000000L) throw IllegalArgumentException("图片尺寸过大，请先缩小签名图片。")
            // Records whether the longest edge exceeded 2048, which is exactly when the loop below
            // raises inSampleSize.
            val resized = maxOf(bounds.outWidth, bounds.outHeight) > 2048
            val options = bounds.apply {
                while (maxOf(outWidth, outHeight) / inSampleSize > 2048) inSampleSize *= 2
                inJustDecodeBounds = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: throw IllegalArgumentException("无法解码所选 PNG。")
            return try {
                var translucent = false
                val row = IntArray(decoded.width)
                for (y in 0 until decoded.height) {
                    decoded.getPixels(row, 0, decoded.width, 0, y, decoded.width, 1)
                    // A pixel is translucent when its alpha, the top 8 bits of the ARGB int, is
                    // below 255. Every row is still scanned after one is found.
                    if (row.any { it ushr 24 < 255 }) translucent = true
                }
                ImportedSignature(InkRenderer.cropTransparent(decoded), translucent, resized)
            } finally {
                // The full decoded bitmap is recycled whether cropping succeeds or throws.
                decoded.recycle()
            }
        }
    }
}
