// Stand-in for the Play-services messaging peer: a new client gets the peer's direct Messenger, and a
// request sent over that Messenger is answered with its own data.
package gmscore

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

class MessagingPeer(looper: Looper) {
    private val direct = Messenger(Handler(looper) { reply(it, Bundle(it.data)) })

    val messenger = Messenger(Handler(looper) { reply(it, Bundle().apply { putParcelable("google.messenger", direct) }) })

    private fun reply(request: Message, data: Bundle): Boolean {
        val answer = Message.obtain()
        answer.arg1 = request.arg1
        answer.data = data
        request.replyTo.send(answer)
        return true
    }
}
