/*
 * Callback that ignores its argument and always returns null, typed as nullable Void.
 */
package com.jalvozo.studio

object RecentWorksItemsNull : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
