/*
 * Seeds the signature repository with a generated "Quillmark" text signature in light or dark ink
 * for each entry. A flag in a private preferences file records which entries are done. For each
 * unflagged entry, the signature is drawn, cropped and saved only if no stored signature already
 * has the entry's fixed id. The flag is then committed in either case. ensureAdded is synchronized
 * on the object, so two threads cannot run it at once.
 */
package com.jalvozo.studio.watermark.signature

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/** 内置演示签名：尚未导入时生成并写入签名库。 */
object BundledSignatures {
    val entries = listOf(
        Entry(
            key = "demo_white_v1",
            id = "d0b0b120-ec32-4a01-8800-e2c9baac0021",
            name = "Quillmark 演示 · 白色",
            path = "white"
        ),
        Entry(
            key = "demo_black_v1",
            id = "d0b0b120-ec32-4a01-8800-e2c9baac0022",
            name = "Quillmark 演示 · 黑色",
            path = "black"
        )
    )

    @Synchronized
    fun ensureAdded(
        context: Context,
        repository: SignatureRepository,
        preferences: SharedPreferences = context.getSharedPreferences("bundled-signatures", Context.MODE_PRIVATE)
    ) {
        entries.forEach { entry ->
            if (preferences.getBoolean(entry.key, false)) return@forEach
            // Checking the fixed id stops a second save when an earlier run stored the signature
            // but failed to commit its flag.
            if (repository.list().none { it.id == entry.id }) {
                val source = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888)
                try {
                    Canvas(source).also { canvas ->
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            // path only picks the colour: "white" draws white, and anything else
                            // draws rgb(38, 52, 55).
                            color = if (entry.path == "white") Color.WHITE else Color.rgb(38, 52, 55)
                            textSize = 170f; typeface = Typeface.create("serif", Typeface.ITALIC)
                        }
                        canvas.drawText("Quillmark", 70f, 200f, paint)
                        // drawLine uses strokeWidth whatever the paint style, giving a 4px line
                        // under the text.
                        paint.strokeWidth = 4f
                        canvas.drawLine(65f, 238f, 720f, 220f, paint)
                    }
                    // The cropped result is recycled in its own finally and source in the outer
                    // one, so both are released even when save throws.
                    val signature = InkRenderer.cropTransparent(source)
                    try {
                        repository.save(entry.name, signature, entry.id)
                    } finally {
                        signature.recycle()
                    }
                } finally {
                    source.recycle()
                }
            }
            // 只有签名写入后才提交导入记录。
            check(preferences.edit().putBoolean(entry.key, true).commit()) {
                "签名导入记录保存失败，请重试。"
            }
        }
    }

    /**
     * key names the preferences flag, id is the stored signature id, and path selects the ink
     * colour.
     */
    data class Entry(val key: String, val id: String, val name: String, val path: String)
}
