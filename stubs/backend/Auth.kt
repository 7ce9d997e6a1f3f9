// Part of the backend stand-in (see Backend.kt): OTP login. An OTP is generated per contact and
// session, sent (here: kept in memory) and must match to verify; lookup, login, registration and
// guest verification check it, and org settings are served per org id.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlin.random.Random

object Auth {
    /** An OTP session: the contact it was sent to and the OTP. */
    class Session(val contact: String, var otp: String)

    private val sessions = HashMap<Long, Session>()
    private var nextSessionId = 1000L

    /** The OTP last sent for a session (what the user reads off the SMS or email). */
    fun otp(sessionId: Long): String? = sessions[sessionId]?.otp

    fun register() {
        Backend.onReset { sessions.clear() }
        Backend.route("POST", "v1/auth/otp") { r ->
            checkOrg(r)
            val contact = contact(r.body)
            val sessionId = nextSessionId++
            sessions[sessionId] = Session(contact, newOtp())
            otpSent(sessionId, if (r.body.has("email")) "email" else "SMS")
        }
        Backend.route("POST", "v1/auth/otp/resend") { r ->
            checkOrg(r)
            val contact = contact(r.body)
            val sessionId = sessions.entries.lastOrNull { it.value.contact == contact }?.key
                ?: throw ApiError(404, "Request an OTP first")
            sessions.getValue(sessionId).otp = newOtp()
            val voice = r.body.get("retryVoice")?.asBoolean == true
            otpSent(sessionId, if (voice) "a voice call" else if (r.body.has("email")) "email" else "SMS")
        }
        Backend.route("POST", "v1/auth/lookup") { r ->
            val user = userOf(verify(r, r.body)) ?: throw ApiError(404, "No account for this contact")
            lookup(user)
        }
        Backend.route("POST", "v1/auth/login") { r ->
            checkGuest(r, required = false)
            val user = userOf(verify(r, r.body.getAsJsonObject("contact"))) ?: throw ApiError(404, "No account for this contact")
            signUp(user)
        }
        Backend.route("POST", "v1/auth/register") { r ->
            val guest = checkGuest(r, required = false)
            val contact = r.body.getAsJsonObject("contact")
            val user = userOf(verify(r, contact)) ?: JsonObject().also {
                it.addProperty("id", Accounts.users.maxOf { u -> u.asJsonObject.get("id").asInt } + 1)
                it.addProperty("mobile", mobile(contact))
                it.addProperty("createdDate", LocalDate.now().toString())
                Accounts.users.add(it)
            }
            val name = text(r.body, "name") ?: throw ApiError(400, "A name is required")
            val type = r.int("type")!!
            user.addProperty("name", name)
            user.addProperty("type", type)
            text(contact, "email")?.let { user.addProperty("email", it) }
            guest?.let { Backend.seed.getAsJsonArray("guests").remove(it) }
            signUp(user)
        }
        Backend.route("POST", "v1/auth/guest/verify") { r ->
            val guest = checkGuest(r, required = true)!!
            val user = userOf(verify(r, r.body))
            if (user != null && user.get("signedUp").asBoolean) Backend.seed.getAsJsonArray("guests").remove(guest)
            user?.let { lookup(it) } ?: JsonObject().apply { add("countryList", Backend.seed.get("countries")) }
        }
        Backend.route("GET", "v1/organization/settings") { r ->
            JsonObject().apply {
                add("data", Backend.seed.getAsJsonObject("orgSettings").get(r.query["orgId"].orEmpty())
                    ?: throw ApiError(404, "No such organization"))
            }
        }
    }

    private fun newOtp() = (1..4).joinToString("") { Random.nextInt(10).toString() }

    private fun otpSent(sessionId: Long, via: String) = JsonObject().apply {
        add("data", JsonObject().apply {
            addProperty("sessionId", sessionId)
            addProperty("message", "OTP sent by $via")
        })
    }

    private fun text(json: JsonObject, key: String): String? = json.get(key)?.takeUnless { it.isJsonNull }?.asString

    /** A mobile number in full: with its country extension, unless it already starts with it. */
    private fun mobile(json: JsonObject): String? = text(json, "mobile")?.let {
        val ext = text(json, "countryExt").orEmpty()
        if (it.length > 10 && it.startsWith(ext)) it else ext + it
    }

    /** The contact a request names: the full mobile number, or the email address. */
    private fun contact(json: JsonObject): String =
        mobile(json)
            ?: text(json, "email")?.lowercase()
            ?: throw ApiError(400, "A mobile number or an email address is required")

    private fun checkOrg(r: Request) {
        if (r.int("orgId") != Accounts.org.get("orgId").asInt) throw ApiError(404, "No such organization")
    }

    /** Checks the OTP against the session; a wrong one is a 400. Gives the verified contact. */
    private fun verify(r: Request, contactJson: JsonObject): String {
        checkOrg(r)
        val session = sessions[r.body.get("sessionId")?.asLong]
        val contact = contact(contactJson)
        if (session == null || session.contact != contact || session.otp != text(r.body, "otp")) throw ApiError(400, "Invalid OTP")
        return contact
    }

    private fun userOf(contact: String): JsonObject? = Accounts.users.map { it.asJsonObject }.firstOrNull {
        text(it, "mobile") == contact || text(it, "email")?.lowercase() == contact
    }

    /** The guest the request's guest token names; an unknown token is a 401. */
    private fun checkGuest(r: Request, required: Boolean): JsonObject? {
        val token = text(r.body, "guestToken") ?: if (required) throw ApiError(401, "Guest session expired") else return null
        return Backend.seed.getAsJsonArray("guests").map { it.asJsonObject }.firstOrNull { text(it, "guestId") == token }
            ?: throw ApiError(401, "Guest session expired")
    }

    private fun lookup(user: JsonObject) =
        (if (user.get("signedUp").asBoolean) Accounts.loginDetails(user) else JsonObject().apply { add("user", Accounts.userJson(user)) })
            .apply { add("countryList", Backend.seed.get("countries")) }

    /** Marks the user signed up (with the details of the user's role) and starts a session. */
    private fun signUp(user: JsonObject): JsonObject {
        if (!user.has("role")) user.add("role", newRole(user.get("id").asInt, user.get("type").asInt))
        user.addProperty("signedUp", true)
        return Accounts.loginDetails(user)
    }

    private fun newRole(id: Int, type: Int) = JsonObject().apply {
        when (type) {
            1 -> addProperty("tutorId", id)
            2 -> { addProperty("studentId", id); add("parents", JsonArray()) }
            3 -> { addProperty("parentId", id); add("children", JsonArray()) }
        }
    }
}
