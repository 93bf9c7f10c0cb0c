/*
 * Turns an index-based content-type lookup into one on the item at that index.
 */
package com.jalvozo.studio

class RecentWorksItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is reached.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
