// Part of the backend stand-in (see Backend.kt): students' test results (performance), the batches
// and courses they come from, filtered by batch, course, test type and date range.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Performance {
    private fun tests(userId: String): List<JsonObject> =
        Backend.seed.getAsJsonObject("performance").getAsJsonArray(userId)?.map { it.asJsonObject } ?: emptyList()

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
            fun ids(key: String) = r.body.getAsJsonArray(key)?.map { it.asInt }.orEmpty()
            val range = r.body.getAsJsonObject("dateRange")
            fun date(key: String) = range?.get(key)?.takeUnless { it.isJsonNull }?.asString
            reply(ofSubTab(tests(r.params[0]), r.int("subTabId")).filter { test ->
                (ids("batchIdColl").isEmpty() || test.get("batchId")?.asInt in ids("batchIdColl")) &&
                    (ids("courses").isEmpty() || test.get("courseId")?.asInt in ids("courses")) &&
                    (ids("testType").isEmpty() || test.get("testType").asInt in ids("testType")) &&
                    date("start").let { it == null || test.get("date").asString >= it } &&
                    date("end").let { it == null || test.get("date").asString <= it }
            })
        }
        Backend.route("GET", "v1/users/(\\d+)/batches") { r ->
            r.user
            val ids = tests(r.params[0]).mapNotNull { it.get("batchId")?.asInt }.toSet()
            list(Backend.seed.getAsJsonArray("batches").map { it.asJsonObject }.filter { it.get("id").asInt in ids }) { batch ->
                JsonObject().apply { add("batchId", batch.get("id")); add("name", batch.get("name")) }
            }
        }
        Backend.route("GET", "v1/users/(\\d+)/courses") { r ->
            r.user
            val ids = tests(r.params[0]).mapNotNull { it.get("courseId")?.asInt }.toSet()
            list(Backend.seed.getAsJsonArray("courses").map { it.asJsonObject }.filter { it.get("id").asInt in ids }) { course ->
                JsonObject().apply { add("id", course.get("id")); add("name", course.get("name")) }
            }
        }
    }

    private fun list(items: List<JsonObject>, row: (JsonObject) -> JsonObject) =
        JsonObject().apply { add("data", JsonArray().apply { items.forEach { add(row(it)) } }) }
}
