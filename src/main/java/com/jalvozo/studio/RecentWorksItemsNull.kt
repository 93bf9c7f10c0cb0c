package com.jalvozo.studio

object RecentWorksItemsNull1 : (Any?) -> Void? {
    /**
     * Returns null for every item, including a null item.
     */
    override fun invoke(item: Any?): Void? = null
}
