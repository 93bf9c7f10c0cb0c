/*
 * Holds one recent-work entry: its URI string, display name and kind.
 */
package com.jalvozo.studio.media

data class RecentWork(val uri: String, val name: String, val kind: String)
