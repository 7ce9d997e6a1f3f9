// Part of the backend stand-in (see Backend.kt): courses. Each course keeps its content updates,
// counted by kind, and the users who have accepted them.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Courses {
    fun course(id: String): JsonObject =
        Backend.seed.getAsJsonArray("courses").map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }
            ?: throw ApiError(404, "No such course")

    fun register() {
        Backend.route("GET", "v1/courses/(\\d+)/updates") { r ->
            val user = r.user
            val course = course(r.params[0])
            val updates = course.getAsJsonArray("contentUpdates") ?: JsonArray()
            fun count(type: String) = updates.count { it.asJsonObject.get("type").asString == type }
            JsonObject().apply {
                add("data", JsonObject().apply {
                    add("contentUpdates", updates)
                    add("metaData", JsonObject().apply {
                        add("lastModified", course.get("updatesModified"))
                        add("resources", JsonObject().apply {
                            addProperty("videos", count("VIDEO"))
                            addProperty("files", count("DOCUMENT"))
                            addProperty("tests", count("TEST"))
                        })
                    })
                    addProperty("isAccepted", if (accepted(course).any { it.asInt == user }) 1 else 0)
                })
            }
        }
        Backend.route("POST", "v1/courses/(\\d+)/updates/accept") { r ->
            val user = r.user
            val accepted = accepted(course(r.params[0]))
            if (accepted.none { it.asInt == user }) accepted.add(user)
            JsonObject().apply { addProperty("message", "Updates accepted") }
        }
    }

    private fun accepted(course: JsonObject): JsonArray =
        course.getAsJsonArray("updatesAcceptedBy") ?: JsonArray().also { course.add("updatesAcceptedBy", it) }
}
