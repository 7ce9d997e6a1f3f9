package co.valmera.app.data.model.chat

import co.valmera.app.data.model.base.GsonParcelable
import co.valmera.app.data.model.base.gsonCreator

/** The other side of a chat: the user the chat window opens with. */
class DbParticipant(var userId: Int = 0, var name: String? = null, var imageUrl: String? = null) : GsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = gsonCreator<DbParticipant>()
    }
}
