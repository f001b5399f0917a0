package enumentries

import java.io.Serializable

@PublishedApi
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) :
    AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int get() = entries.size

    override fun contains(element: E): Boolean {
        // Only the entry stored at the element's ordinal counts as contained
        @Suppress("USELESS_IS_CHECK")
        return element is Enum<*> && containsEntry(element)
    }

    private fun containsEntry(element: E) = entries.getOrNull(element.ordinal) === element

    override fun get(index: Int): E {
        // Explicit check so the exception message reports both index and size.
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    private fun indexOfEntry(element: E): Int {
        val ordinal = element.ordinal
        // getOrNull turns an ordinal beyond the array end into -1 instead of an exception.
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun indexOf(element: E): Int {
        // Entries are unique, so the index is the ordinal when the entry at that position is the element itself
        @Suppress("USELESS_IS_CHECK")
        return if (element is Enum<*>) indexOfEntry(element) else -1
    }

    /**
     * Each entry occurs once, so the last index always equals the first.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
