/*
 * Two maps over the same error codes, one giving a user message and one a constant name, so a code
 * finds both.
 */
package reviewerrors

object ReviewErrors {
    @JvmField
    val messages: Map<Int, String> = mapOf(
        -1 to "The store app is either not installed or not the official version.",
        -2 to "The request is invalid.",
        -100 to "An unknown error occurred while processing the request."
    )

    @JvmField
    val anchors: Map<Int, String> = mapOf(
        -1 to "PLAY_STORE_NOT_FOUND",
        -2 to "INVALID_REQUEST",
        -100 to "INTERNAL_ERROR"
    )
}
