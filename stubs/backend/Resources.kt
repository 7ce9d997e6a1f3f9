// Part of the backend stand-in (see Backend.kt): the free resources (the tutors' library) and each
// batch's resources, as folders and videos in folders (parentId 0 is the top). Lists are filtered
// by tags and search, sorted, and paged by limit and offset, folders first; videos can be renamed,
// hidden and deleted, folders deleted with what they hold; tags are listed per batch.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Resources {
    private val free: JsonArray get() = Backend.seed.getAsJsonObject("resources").getAsJsonArray("free")

    private fun batch(code: String): JsonArray =
        Backend.seed.getAsJsonObject("resources").getAsJsonObject("batches").getAsJsonArray(code) ?: throw ApiError(404, "No such batch")

    private val allBatches get() = Backend.seed.getAsJsonObject("resources").getAsJsonObject("batches").entrySet().map { it.value.asJsonArray }

    private fun JsonArray.items() = map { it.asJsonObject }

    fun register() {
        Backend.route("POST", "v1/resources/free/folders/(\\d+)/list") { r -> r.user; page(free, r, hidden = true) }
        Backend.route("POST", "v1/batches/([^/]+)/resources/folders/(\\d+)/list") { r -> r.user; page(batch(r.params[0]), r, hidden = true) }
        Backend.route("POST", "v1/student/batches/([^/]+)/resources/folders/(\\d+)/list") { r -> r.user; page(batch(r.params[0]), r, hidden = false) }
        Backend.route("GET", "v1/tags") { r ->
            r.user
            val items = r.query["batchCode"]?.let { batch(it) } ?: free
            val used = items.items().flatMap { it.getAsJsonArray("tags")?.map { t -> t.asInt } ?: emptyList() }.toSet()
            val tags = Backend.seed.getAsJsonArray("tags").items()
                .filter { r.int("tagged") != 1 || it.get("id").asInt in used }
                .filter { tag -> r.query["search"]?.let { tag.get("name").asString.contains(it, true) } ?: true }
            JsonObject().apply { add("tagsList", JsonObject().apply { add("list", JsonArray().apply { tags.forEach { add(it) } }) }) }
        }
        Backend.route("PUT", "v1/batches/([^/]+)/resources/(\\d+)/status") { r ->
            r.user
            find(batch(r.params[0]), r.params[1].toInt()).addProperty("isHidden", r.int("isHidden") ?: throw ApiError(400, "isHidden is required"))
            message(if (r.int("isHidden") == 1) "Hidden from students" else "Shown to students")
        }
        Backend.route("PUT", "v1/batches/resources/(\\d+)/name") { r -> r.user; rename(allBatches, r.params[0].toInt(), r.body.get("name")?.asString) }
        Backend.route("PUT", "v1/resources/free/(\\d+)/title") { r -> r.user; rename(listOf(free), r.params[0].toInt(), r.body.get("title")?.asString) }
        Backend.route("POST", "v1/resources/free/videos/delete") { r ->
            r.user
            r.body.getAsJsonArray("videosIdColl").forEach { free.remove(find(free, it.asInt)) }
            message("Videos deleted")
        }
        Backend.route("DELETE", "v1/batches/([^/]+)/resources/videos/(\\d+)") { r ->
            r.user
            batch(r.params[0]).let { it.remove(find(it, r.params[1].toInt())) }
            message("Video deleted")
        }
        Backend.route("POST", "v1/resources/free/folders/delete") { r -> r.user; deleteFolders(listOf(free), r.body) }
        Backend.route("POST", "v1/batches/resources/folders/delete") { r -> r.user; deleteFolders(allBatches, r.body) }
        Backend.route("POST", "v1/batches/([^/]+)/resources/folders/delete") { r -> r.user; deleteFolders(listOf(batch(r.params[0])), r.body) }
    }

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun find(items: JsonArray, id: Int): JsonObject =
        items.items().firstOrNull { it.get("id").asInt == id } ?: throw ApiError(404, "No such resource")

    private fun rename(libraries: List<JsonArray>, id: Int, name: String?): JsonObject {
        if (name.isNullOrBlank()) throw ApiError(400, "A name is required")
        val item = libraries.firstNotNullOfOrNull { lib -> lib.items().firstOrNull { it.get("id").asInt == id } } ?: throw ApiError(404, "No such resource")
        item.addProperty("name", name)
        return message("Renamed to $name")
    }

    private fun deleteFolders(libraries: List<JsonArray>, body: JsonObject): JsonObject {
        for (id in body.getAsJsonArray("folderIdColl").map { it.asInt }) {
            val library = libraries.firstOrNull { lib -> lib.items().any { it.get("id").asInt == id && it.get("kind").asString == "folder" } }
                ?: throw ApiError(404, "No such folder")
            val gone = mutableSetOf(id)
            while (library.items().filter { it.get("parentId").asInt in gone }.map { it.get("id").asInt }.any { gone.add(it) }) Unit
            library.items().filter { it.get("id").asInt in gone }.forEach { library.remove(it) }
        }
        return message("Folder deleted")
    }

    /** A page of the folder the request names, folders first, as {data: {folders, videos, shareabilityDialogData}}. */
    private fun page(items: JsonArray, r: Request, hidden: Boolean): JsonObject {
        val folderId = r.params.last().toInt()
        val tags = r.body.get("tags")?.takeUnless { it.isJsonNull }?.asString.orEmpty().split(',').filter { it.isNotBlank() }.map { it.toInt() }
        val search = r.body.get("search")?.asString
        val order = when (r.body.get("sortBy")?.asString) {
            "name" -> compareBy<JsonObject> { it.get("name").asString.lowercase() }
            "oldest" -> compareBy { it.get("createdAt").asString }
            else -> compareByDescending { it.get("createdAt").asString }
        }
        val listed = items.items()
            .filter { it.get("parentId").asInt == folderId && (hidden || it.get("isHidden")?.asInt != 1) }
            .filter { item -> tags.isEmpty() || item.getAsJsonArray("tags")?.any { it.asInt in tags } == true }
            .filter { search == null || it.get("name").asString.contains(search, true) }
            .sortedWith(compareBy<JsonObject> { it.get("kind").asString != "folder" }.then(order))
            .drop(r.int("offset") ?: 0).take(r.int("limit") ?: 20)
        fun of(kind: String) = JsonArray().apply {
            listed.filter { it.get("kind").asString == kind }.forEach { add(JsonObject().apply { add("id", it.get("id")); add("name", it.get("name")) }) }
        }
        return JsonObject().apply {
            add("data", JsonObject().apply {
                add("folders", of("folder"))
                add("videos", of("video"))
                add("shareabilityDialogData", JsonObject())
            })
        }
    }
}
