// Stand-in for the emoji library's processor: the emoji font and its metadata can't be had, so each emoji
// code point of the range is marked with a plain span.
package androidx.emoji2.text

import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import android.text.Spannable
import android.text.Spanned

class EmojiSpan(@JvmField val codePoint: Int)

object EmojiProcessor {
    @JvmStatic
    fun process(text: Spannable, start: Int, end: Int) {
        var index = start
        while (index < end) {
            val codePoint = Character.codePointAt(text, index)
            val next = index + Character.charCount(codePoint)
            // Marks single code points only; the library matches whole sequences such as flags
            // against font metadata.
            if (UCharacter.hasBinaryProperty(codePoint, UProperty.EMOJI_PRESENTATION)) {
                text.setSpan(EmojiSpan(codePoint), index, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            index = next
        }
    }
}
