// Part of the backend stand-in (see Backend.kt): students' test results (performance) and
// assignments, filtered by batch, course, test type and date range, and the batches and courses
// they come from.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Performance {
    private fun tests(userId: String, kind: String = "performance"): List<JsonObject> =
        Backend.seed.getAsJsonObject(kind).getAsJsonArray(userId)?.map { it.asJsonObject } ?: emptyList()

    /** The items the request's filters (batchIdColl, courses, testType, dateRange) let through. */
    private fun filtered(items: List<JsonObject>, r: Request): List<JsonObject> {
        fun ids(key: String) = r.body.getAsJsonArray(key)?.map { it.asInt }.orEmpty()
        val range = r.body.getAsJsonObject("dateRange")
        fun date(key: String) = range?.get(key)?.takeUnless { it.isJsonNull }?.asString
        return items.filter { item ->
            (ids("batchIdColl").isEmpty() || item.get("batchId")?.asInt in ids("batchIdColl")) &&
                (ids("courses").isEmpty() || item.get("courseId")?.asInt in ids("courses")) &&
                (ids("testType").isEmpty() || item.get("testType").asInt in ids("testType")) &&
                date("start").let { it == null || item.get("date").asString >= it } &&
                date("end").let { it == null || item.get("date").asString <= it }
        }
    }

    /** Sub-tab 1 lists batch tests, 2 course tests. */
    private fun ofSubTab(tests: List<JsonObject>, subTabId: Int?) =
        tests.filter { if (subTabId == 2) it.has("courseId") else it.has("batchId") }

    private fun reply(tests: List<JsonObject>) = JsonObject().apply {
        add("data", JsonObject().apply { add("performanceData", JsonArray().apply { tests.sortedByDescending { it.get("date").asString }.forEach { add(it) } }) })
    }

    fun register() {
        Backend.route("GET", "v1/students/(\\d+)/performance") { r ->
            r.user
            reply(ofSubTab(tests(r.params[0]), r.int("subTabId")))
        }
        Backend.route("POST", "v1/students/(\\d+)/performance/filter") { r ->
            r.user
            reply(filtered(ofSubTab(tests(r.params[0]), r.int("subTabId")), r))
        }
        Backend.route("GET", "v1/students/(\\d+)/assignments") { r -> r.user; assignments(tests(r.params[0], "assignments")) }
        Backend.route("POST", "v1/students/(\\d+)/assignments/filter") { r -> r.user; assignments(filtered(tests(r.params[0], "assignments"), r)) }
        Backend.route("GET", "v1/users/(\\d+)/batches") { r ->
            r.user
            val ids = (tests(r.params[0]) + tests(r.params[0], "assignments")).mapNotNull { it.get("batchId")?.asInt }.toSet()
            list(Backend.seed.getAsJsonArray("batches").map { it.asJsonObject }.filter { it.get("id").asInt in ids }) { batch ->
                JsonObject().apply { add("batchId", batch.get("id")); add("name", batch.get("name")) }
            }
        }
        Backend.route("GET", "v1/users/(\\d+)/courses") { r ->
            r.user
            val ids = (tests(r.params[0]) + tests(r.params[0], "assignments")).mapNotNull { it.get("courseId")?.asInt }.toSet()
            list(Backend.seed.getAsJsonArray("courses").map { it.asJsonObject }.filter { it.get("id").asInt in ids }) { course ->
                JsonObject().apply { add("id", course.get("id")); add("name", course.get("name")) }
            }
        }
    }

    /** Assignments, newest first, with the batch or course they come from. */
    private fun assignments(items: List<JsonObject>) = list(items.sortedByDescending { it.get("date").asString }) { item ->
        item.deepCopy().apply {
            val source = item.get("batchId")?.let { id -> Backend.seed.getAsJsonArray("batches").first { it.asJsonObject.get("id") == id } }
                ?: Backend.seed.getAsJsonArray("courses").first { it.asJsonObject.get("id") == item.get("courseId") }
            add("source", source.asJsonObject.get("name"))
        }
    }

    private fun list(items: List<JsonObject>, row: (JsonObject) -> JsonObject) =
        JsonObject().apply { add("data", JsonArray().apply { items.forEach { add(row(it)) } }) }
}
