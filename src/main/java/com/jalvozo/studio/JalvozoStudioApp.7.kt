package com.jalvozo.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.jalvozo.studio.media.RecentWork
import com.jalvozo.studio.media.RecentWorks

// State accessors for the recent-works screen: the selected work and the error message.
private fun selectedWork(selectedWork: MutableState<RecentWork?>): RecentWork? = selectedWork.value
private fun selectWork(selectedWork: MutableState<RecentWork?>, work: RecentWork?) { selectedWork.value = work }
private fun errorMessage(errorMessage: MutableState<String?>): String? = errorMessage.value
private fun setErrorMessage(errorMessage: MutableState<String?>, value: String?) { errorMessage.value = value }

private fun openInSign(onOpenRecentWorkInSign: (Uri) -> Unit, work: RecentWork) {
    // Unlike sharing, opening has no failure handling here.
    onOpenRecentWorkInSign(Uri.parse(work.uri))
}

private fun shareWork(context: Context, work: RecentWork, errorMessage: MutableState<String?>) {
    // Any exception thrown while sharing becomes a user-facing message instead of a crash. A
    // successful share leaves any earlier message in place.
    runCatching { RecentWorks.share(context, Uri.parse(work.uri)) }
        .onFailure { setErrorMessage(errorMessage, "无法分享这张作品") }
}
