// Part of the backend stand-in (see Backend.kt): contacts added from the device. It keeps the
// signed-in tutor's caretakers (enquiry and payments), faculty per batch and per course, students
// per batch and parents per student. A number already there comes back as a duplicate, a number
// that is not a mobile number (10 digits starting with 6-9, after the country code) as invalid.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object Contacts {
    private val caretakers = HashMap<String, JsonArray>()

    fun register() {
        Backend.onReset { caretakers.clear() }
        for (kind in listOf("enquiry", "payments")) {
            Backend.route("POST", "v1/caretakers/$kind") { r ->
                val contacts = r.body.getAsJsonArray("tutorContacts").map { it.asJsonObject }.map { contact ->
                    val number = contact.getAsJsonObject("contact").get("mobile").asString
                    contact(contact.get("name").asString, countryCode(contact.getAsJsonObject("contact")) + number)
                }
                report("addFacultyError", "duplicateFaculty", add(caretakers.getOrPut("${r.user}/$kind") { JsonArray() }, contacts))
            }
        }
        Backend.route("POST", "v1/batches/([^/]+)/faculty") { r ->
            val faculty = batch(r).getAsJsonArray("faculty")
            val added = faculty.size()
            val result = add(faculty, contacts(r.body, "tutorContacts"))
            report("addFacultyError", "duplicateFaculty", result).apply {
                getAsJsonObject("addFacultyError")?.add("coownersDataAddedNow", JsonArray().apply {
                    faculty.drop(added).forEach { f -> add(JsonObject().apply { addProperty("id", f.asJsonObject.get("id").asInt); add("name", f.asJsonObject.get("name")) }) }
                })
            }
        }
        Backend.route("POST", "v1/courses/(\\d+)/faculty") { r ->
            r.user
            val course = Backend.seed.getAsJsonArray("courses").map { it.asJsonObject }.firstOrNull { it.get("id").asString == r.params[0] }
                ?: throw ApiError(404, "No such course")
            val result = add(course.getAsJsonArray("faculty"), contacts(r.body, "tutorContacts"))
            JsonObject().apply {
                if (result.invalid.size() > 0) add("facultyAddedDataModel", JsonObject().apply { add("invalidContactsList", result.invalid) })
            }
        }
        Backend.route("POST", "v1/batches/([^/]+)/students") { r ->
            report("addStudentError", "duplicateStudents", add(batch(r).getAsJsonArray("students"), contacts(r.body, "studentContacts")))
        }
        Backend.route("POST", "v1/students/(\\d+)/parents") { r ->
            r.user
            val student = Backend.seed.getAsJsonArray("students").map { it.asJsonObject }.firstOrNull { it.get("studentId").asString == r.params[0] }
                ?: throw ApiError(404, "No such student")
            val number = r.body.get("mobile")?.asString ?: throw ApiError(400, "Enter a valid mobile number")
            val result = add(student.getAsJsonArray("parents"), listOf(contact(r.body.get("name").asString, countryCode(r.body) + number)))
            if (result.invalid.size() > 0) throw ApiError(400, "Enter a valid mobile number")
            if (result.duplicates.size() > 0) throw ApiError(409, "This parent is already added")
            JsonObject().apply { addProperty("message", "Parent added") }
        }
    }

    private class Result(val duplicates: JsonArray, val invalid: JsonArray)

    private fun countryCode(json: JsonObject) = json.get("countryCode")?.takeUnless { it.isJsonNull }?.asString.orEmpty().filter { it.isDigit() }

    private fun contact(name: String, mobile: String) = JsonObject().apply { addProperty("name", name); addProperty("mobile", mobile) }

    private fun contacts(body: JsonObject, key: String) = body.getAsJsonArray(key).map { it.asJsonObject }

    private fun batch(r: Request): JsonObject {
        r.user
        return Backend.seed.getAsJsonArray("batches").map { it.asJsonObject }.firstOrNull { it.get("batchCode").asString == r.params[0] }
            ?: throw ApiError(404, "No such batch")
    }

    /** Adds the contacts to the list (each with a new id) and gives those that were not added. */
    private fun add(list: JsonArray, contacts: List<JsonObject>): Result {
        val result = Result(JsonArray(), JsonArray())
        for (contact in contacts) {
            val mobile = contact.get("mobile").asString
            when {
                !Regex("\\d{1,3}[6-9]\\d{9}").matches(mobile) -> result.invalid.add(contact)
                list.any { it.asJsonObject.get("mobile").asString.takeLast(10) == mobile.takeLast(10) } -> result.duplicates.add(contact)
                else -> list.add(contact.deepCopy().apply { addProperty("id", nextId++) })
            }
        }
        return result
    }

    private var nextId = 1000

    /** The reply: an error object under errorKey only when something was not added. */
    private fun report(errorKey: String, duplicatesKey: String, result: Result): JsonObject = JsonObject().apply {
        if (result.duplicates.size() + result.invalid.size() > 0) {
            add(errorKey, JsonObject().apply {
                add(duplicatesKey, result.duplicates)
                add("invalidContacts", result.invalid)
            })
        }
    }
}
