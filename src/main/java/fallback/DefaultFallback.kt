/*
 * The Fallback that both suppression strategies hand out from createFallback.
 */
package fallback

class DefaultFallback : Fallback
