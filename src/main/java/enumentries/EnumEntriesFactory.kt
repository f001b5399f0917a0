/*
 * Wraps an enum's entries array as an EnumEntries list without copying it.
 */
package enumentries

internal object EnumEntriesFactory {

    @JvmStatic
    fun <E : Enum<E>> of(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)

}
