package fennelin

import java.io.File

/**
 * Part of the file name before the last '.', or the whole name when it has none.
 */
public fun File.getBaseName(): String = name.substringBeforeLast('.')
