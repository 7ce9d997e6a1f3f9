// Part of the backend stand-in (see Backend.kt): users and their sessions, the organization, fee
// settings, push tokens, blocked packages and EzCredit leads.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID

object Accounts {
    private val refreshTokens = HashMap<String, Int>()
    val deviceTokens = HashMap<Int, String>()
    private val leads = mutableListOf<JsonObject>()

    val org: JsonObject get() = Backend.seed.getAsJsonObject("organization")
    val users: JsonArray get() = Backend.seed.getAsJsonArray("users")

    fun user(id: Int): JsonObject? = users.map { it.asJsonObject }.firstOrNull { it.get("id").asInt == id }

    /** The user as the login responses show it. */
    fun userJson(user: JsonObject) = JsonObject().apply {
        listOf("id", "name", "email", "mobile", "type").forEach { add(it, user.get(it)) }
        addProperty("exists", 1)
        addProperty("signedUp", if (user.get("signedUp").asBoolean) 1 else 0)
    }

    /** A new session for the user: tokens, the user, the org and the user's role details. */
    fun loginDetails(user: JsonObject): JsonObject = JsonObject().apply {
        val id = user.get("id").asInt
        val access = Backend.issueAccessToken(id)
        addProperty("token", access.get("token").asString)
        addProperty("tokenExpiryTime", access.get("tokenExpiryTime").asLong)
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = id
        addProperty("refreshToken", refresh)
        add("user", userJson(user))
        add("userCreatedDate", user.get("createdDate"))
        add("userSettings", JsonObject().apply { listOf("sms", "emails", "notifications").forEach { addProperty(it, true) } })
        add("organizationDetails", org.get("details"))
        user.getAsJsonObject("role").entrySet().forEach { (key, value) -> add(key, value) }
    }

    fun register() {
        Backend.onReset {
            refreshTokens.clear()
            users.map { it.asJsonObject }.filter { it.has("refreshToken") }.forEach {
                refreshTokens[it.get("refreshToken").asString] = it.get("id").asInt
            }
            deviceTokens.clear()
            leads.clear()
        }
        Backend.route("POST", "v1/auth/refresh-token") { r ->
            val user = refreshTokens[r.body.get("refreshToken")?.takeUnless { it.isJsonNull }?.asString]
            if (user == null || r.int("orgId") != org.get("orgId").asInt) throw ApiError(401, "Invalid refresh token")
            JsonObject().apply { add("authToken", Backend.issueAccessToken(user)) }
        }
        Backend.route("GET", "v1/organization") { r ->
            r.user
            JsonObject().apply { add("orgDetailsData", JsonObject().apply { add("organizationDetails", org.get("details")) }) }
        }
        Backend.route("GET", "v1/organization/blocked-packages") { r ->
            r.user
            JsonObject().apply {
                add("data", JsonObject().apply {
                    add("blockedPackages", org.get("blockedPackages"))
                    add("cmsBlockedPackages", org.get("cmsBlockedPackages"))
                })
            }
        }
        Backend.route("GET", "v1/payments/fee-settings") { r ->
            r.user
            JsonObject().apply { add("feeSettings", feeSettings(r.int("instalmentId"))) }
        }
        Backend.route("POST", "v1/users/device-token") { r ->
            val token = r.body.get("deviceToken")?.takeUnless { it.isJsonNull }?.asString
                ?: throw ApiError(400, "A device token is required")
            deviceTokens[r.user] = token
            JsonObject().apply { addProperty("message", "Device token registered") }
        }
        Backend.route("POST", "v1/payments/ezcredit/leads") { r ->
            r.user
            val instalmentId = r.int("instalmentId")
            instalmentId?.let { feeSettings(it) }
            JsonObject().apply {
                addProperty("leadId", leads.size + 1)
                addProperty("instalmentId", instalmentId)
                addProperty("message", "Lead created")
                leads.add(this)
            }
        }
    }

    /** The org's fee settings, or those of an instalment plan. */
    private fun feeSettings(instalmentId: Int?): JsonObject {
        val fees = Backend.seed.getAsJsonObject("feeSettings")
        if (instalmentId == null) return fees.getAsJsonObject("default")
        return fees.getAsJsonObject("instalments").getAsJsonObject(instalmentId.toString())
            ?: throw ApiError(404, "No fee settings for instalment $instalmentId")
    }
}
