package enumentries

/**
 * The entries of an enum class, in declaration order, as an unmodifiable list.
 */
public interface EnumEntries<E : Enum<E>> : List<E>
