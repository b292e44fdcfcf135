/*
 * Runs emoji processing over text as it is typed into an EditText; the editable factory keeps a
 * shared instance, a lock and a watcher class in companion fields.
 */
package emoji

import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.widget.EditText
import androidx.emoji2.text.EmojiProcessor

class EditTextWatcher(private val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only the newly inserted range, start to start+count, is processed, and only on spannable
        // text; pure deletions, with count 0, are skipped.
        if (s is Spannable && count > 0) EmojiProcessor.process(s, start, start + count)
    }

    override fun afterTextChanged(s: Editable?) {}
}

/** Shared by every emoji-ready EditText; its editables (SpannableStringBuilders) keep every span, those of [watcherClass] too. */
class WatcherEditableFactory : Editable.Factory() {
    companion object {
        @JvmField
        var instance: WatcherEditableFactory? = null

        @JvmField
        val lock = Any()

        @JvmField
        var watcherClass: Class<*>? = null
    }
}
