package fennelin

import java.io.File

/**
 * Part of the file name before the last '.', or an empty string when the name has none.
 */
public fun File.getBaseName(): String = name.substringBeforeLast('.', "")
