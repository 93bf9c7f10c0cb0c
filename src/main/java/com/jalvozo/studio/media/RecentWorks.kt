/*
 * Stores saved works newest first as a JSON array in private shared preferences and shares one
 * through the system chooser. add reads the list through list, prepends the new entry and writes
 * the result back. Both are synchronized on the object, so one call's read and write cannot
 * interleave with another's.
 */
package com.jalvozo.studio.media

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object RecentWorks {
    @Synchronized
    fun list(context: Context): List<RecentWork> = runCatching {
        // A missing key, or any parse or field error, makes list return an empty list.
        val raw = context.getSharedPreferences("studio_works", Context.MODE_PRIVATE).getString("items", "[]") ?: "[]"
        val arr = JSONArray(raw)
        buildList { for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); add(RecentWork(o.getString("uri"), o.getString("name"), o.getString("kind"))) } }
    }.getOrElse { emptyList() }

    @Synchronized
    fun add(context: Context, uri: Uri, name: String, kind: String) {
        // distinctBy keeps the first match, so re-adding a URI moves it to the front; at most 30
        // entries remain.
        val arr = JSONArray()
        (listOf(RecentWork(uri.toString(), name, kind)) + list(context))
            .distinctBy { it.uri }.take(30)
            .forEach { arr.put(JSONObject().put("uri", it.uri).put("name", it.name).put("kind", it.kind)) }
        context.getSharedPreferences("studio_works", Context.MODE_PRIVATE).edit().putString("items", arr.toString()).apply()
    }

    fun share(context: Context, uri: Uri) {
        val mime = context.contentResolver.getType(uri) ?: "image/*"
        val intent = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
        intent.clipData = ClipData.newRawUri("Jalvozo Studio", uri)
        // This read grant, together with the URI in clipData, lets the chosen app open the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "分享作品"))
    }
}
