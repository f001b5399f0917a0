package fallback

/** What a suppression strategy hands out to use when suppression itself is not available. */
interface Fallback
