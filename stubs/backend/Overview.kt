// Part of the backend stand-in (see Backend.kt): a course's overview as a user sees it (bought or
// not, liked or not, owned or not, with the coupon applied), its upcoming live classes, likes,
// "my courses", course settings, footer actions, coupons (paged, validated, applied and removed), prices
// and purchases (paid through the billing stand-in, recorded on the course).
package backend

import billing.Billing
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object Overview {
    private val likes = HashMap<String, MutableSet<Int>>()
    private val myCourses = HashMap<Int, MutableSet<String>>()
    private val applied = HashMap<String, JsonObject>()
    private val settings = HashMap<String, Int>()
    private val failedCodes = HashMap<String, String>()

    private fun overview(id: String) = Courses.course(id).getAsJsonObject("overview") ?: throw ApiError(404, "This course has no overview")
    private fun coupons(id: String) = overview(id).getAsJsonArray("coupons")?.map { it.asJsonObject } ?: emptyList()
    private fun purchases(id: String): JsonArray = Courses.course(id).let { c -> c.getAsJsonArray("purchases") ?: JsonArray().also { c.add("purchases", it) } }
    private fun purchase(id: String, user: Int) = purchases(id).map { it.asJsonObject }.firstOrNull { it.get("userId").asInt == user }

    fun register() {
        Backend.onReset { likes.clear(); myCourses.clear(); applied.clear(); settings.clear(); failedCodes.clear() }
        Backend.route("POST", "v1/courses/(\\d+)/purchase") { r ->
            val user = r.user
            if (purchase(r.params[0], user) != null) throw ApiError(409, "You have already bought this course")
            if (overview(r.params[0]).getAsJsonObject("physicalShipment")?.get("isPhysicalDeliveryEnabled")?.asInt == 1 && r.int("addressId") == null)
                throw ApiError(400, "A delivery address is required")
            r.body.get("redeemId")?.asString?.let { if (it != applied["${r.params[0]}/$user"]?.get("redeemId")?.asString) throw ApiError(400, "This coupon is no longer applied") }
            val paymentId = r.body.get("paymentId")?.takeUnless { it.isJsonNull }?.asString
            val paid = Billing.settle(paymentId) ?: throw ApiError(402, "The course is not paid for")
            if (paid != owed(r.params[0], user)) throw ApiError(402, "The payment is not the amount payable")
            purchases(r.params[0]).add(JsonObject().apply {
                addProperty("userId", user)
                addProperty("amount", paid / 100.0)
                addProperty("paymentId", paymentId)
                addProperty("date", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now()))
            })
            applied.remove("${r.params[0]}/$user")
            message("Course purchased")
        }
        Backend.route("GET", "v1/courses/(\\d+)/overview") { r -> JsonObject().apply { add("data", JsonObject().apply { add("overViewCourseModel", courseFor(r.params[0], r.user, r.host, r.int("enabledFlag"))) }) } }
        Backend.route("POST", "v1/courses/(\\d+)/publish") { r ->
            val course = Courses.course(r.params[0])
            if (course.get("ownerId")?.asInt != r.user) throw ApiError(403, "Only the owner can publish this course")
            course.addProperty("published", true)
            message("Course published")
        }
        Backend.route("GET", "media/(.+)") { r -> "#EXTM3U\n# ${r.params[0]}\n".toByteArray() }
        Backend.route("GET", "v1/courses/(\\d+)/live/upcoming") { r ->
            JsonObject().apply { add("data", upcoming(r.params[0], r.user)) }
        }
        Backend.route("POST", "v1/courses/(\\d+)/like") { r ->
            val user = r.user
            overview(r.params[0])
            val liked = likes.getOrPut(r.params[0]) { HashSet() }
            if (r.int("status") == 1) liked.add(user) else liked.remove(user)
            message(if (r.int("status") == 1) "You liked this course" else "Like removed")
        }
        Backend.route("POST", "v1/courses/(\\d+)/my-courses") { r ->
            val user = r.user
            if (Accounts.user(user)?.get("type")?.asInt != 1) throw ApiError(403, "Only tutors can add courses to their courses")
            overview(r.params[0])
            myCourses.getOrPut(user) { HashSet() }.add(r.params[0])
            message("Added to my courses")
        }
        Backend.route("PUT", "v1/courses/(\\d+)/settings") { r ->
            settings["${r.params[0]}/${r.user}"] = r.int("showOtherFaculty") ?: 0
            message("Settings saved")
        }
        // Footer action 1 lists the published courses of the category its value names.
        Backend.route("POST", "v1/courses/footer-actions") { r ->
            r.user
            if (r.int("id") != 1) throw ApiError(400, "No such footer action")
            val category = r.body.get("value")?.asString
            val courses = Backend.seed.getAsJsonArray("courses").map { it.asJsonObject }.filter { c ->
                c.get("published")?.asBoolean != false && c.getAsJsonObject("overview")?.getAsJsonArray("categories")?.any { it.asJsonObject.get("name").asString == category } == true
            }
            JsonObject().apply {
                add("data", JsonObject().apply {
                    add("courses", JsonArray().apply { courses.forEach { c -> add(JsonObject().apply { add("id", c.get("id")); add("name", c.get("name")) }) } })
                })
            }
        }
        Backend.route("GET", "v1/courses/(\\d+)/coupons") { r ->
            val user = r.user
            val current = applied["${r.params[0]}/$user"]
            val visible = coupons(r.params[0]).filter { it.get("visible")?.asBoolean != false }
                .filter { c -> r.query["code"]?.let { c.get("code").asString.equals(it, true) } ?: true }
                .filter { it.get("code").asString != current?.get("code")?.asString }
            // The first entry is the price as it stands (with the applied coupon, if any).
            val entries = listOf(JsonObject().apply {
                add("coupon", current)
                add("priceDetails", priceRows(r.params[0], current?.get("code")?.asString))
            }) + visible.map { couponJson(r.params[0], it) }
            val page = entries.drop(r.int("offset") ?: 0).take(r.int("limit") ?: 10)
            val failed = failedCodes["${r.params[0]}/$user"]
            JsonObject().apply {
                add("data", JsonObject().apply {
                    add("label", JsonObject().apply {
                        addProperty("text", current?.get("code")?.asString ?: "Have a coupon code?")
                        addProperty("code", current?.get("code")?.asString)
                        addProperty("redeemId", current?.get("redeemId")?.asString)
                        addProperty("linkText", if (current != null) "REMOVE" else "APPLY")
                        if (failed != null) {
                            addProperty("secondaryText", "$failed is not a valid coupon for this course")
                            addProperty("secondaryTextColor", "#D32F2F")
                            addProperty("hyperLink", "Try another coupon")
                        }
                        add("submitButton", submitButton(r.params[0], user))
                    })
                    add("couponsList", JsonArray().apply { page.forEach { add(it) } })
                    addProperty("inVisibleCouponCount", coupons(r.params[0]).size - visible.size)
                })
            }
        }
        Backend.route("POST", "v1/courses/(\\d+)/coupons/apply") { r ->
            val user = r.user
            val code = r.body.get("code")?.asString.orEmpty()
            val coupon = coupons(r.params[0]).firstOrNull { it.get("code").asString.equals(code, true) }
            if (coupon == null) {
                failedCodes["${r.params[0]}/$user"] = code
                throw ApiError(400, "$code is not a valid coupon for this course")
            }
            failedCodes.remove("${r.params[0]}/$user")
            applied["${r.params[0]}/$user"] = JsonObject().apply {
                addProperty("code", coupon.get("code").asString)
                addProperty("redeemId", "R-${r.params[0]}-$user-${coupon.get("code").asString}")
            }
            message("Coupon ${coupon.get("code").asString} applied")
        }
        Backend.route("POST", "v1/coupons/remove") { r ->
            val user = r.user
            val key = applied.entries.firstOrNull { it.key.endsWith("/$user") && it.value.get("redeemId").asString == r.body.get("redeemId")?.asString }?.key
                ?: throw ApiError(404, "No such coupon is applied")
            applied.remove(key)
            message("Coupon removed")
        }
        Backend.route("GET", "v1/courses/(\\d+)/price-details") { r ->
            val user = r.user
            val current = applied["${r.params[0]}/$user"]
            JsonObject().apply {
                add("coupon", current)
                add("priceDetails", priceRows(r.params[0], current?.get("code")?.asString))
            }
        }
    }

    /** The button that takes this user's next step with the course, with the amount they owe. */
    private fun submitButton(id: String, user: Int) = JsonObject().apply {
        val course = Courses.course(id)
        val owner = course.get("ownerId")?.asInt == user
        addProperty("text", when {
            Accounts.user(user)?.get("type")?.asInt != 1 -> "Buy now"
            course.get("published")?.asBoolean == false -> "Publish course"
            !owner -> "Add to my courses"
            else -> "Set selling price"
        })
        addProperty("value", owed(id, user))
    }

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun price(id: String) = overview(id).getAsJsonObject("price")

    /** The discount (in rupees) a coupon gives on the course's price. */
    private fun discount(id: String, code: String?): Double {
        val coupon = coupons(id).firstOrNull { it.get("code").asString == code } ?: return 0.0
        val amount = price(id).get("coursePrice").asDouble
        return if (coupon.get("type").asString == "percent")
            minOf(amount * coupon.get("value").asDouble / 100, coupon.get("maxDiscount")?.asDouble ?: amount)
        else minOf(coupon.get("value").asDouble, amount)
    }

    /** The amount payable (in rupees) for the course with that coupon: its price less the discount, plus handling charges. */
    private fun payable(id: String, code: String?) =
        price(id).get("coursePrice").asDouble - discount(id, code) + price(id).get("handlingCharges").asDouble

    private fun inPaise(rupees: Double) = (rupees * 100).toLong()

    /** What this user owes for the course (in paise), with the coupon they applied: nothing once bought. */
    private fun owed(id: String, user: Int) = if (purchase(id, user) != null) 0L else inPaise(payable(id, applied["$id/$user"]?.get("code")?.asString))

    private fun rupees(amount: Double) = "₹%.2f".format(amount)

    /** The price, the discount and the handling charges, then the amount payable. */
    private fun priceRows(id: String, code: String?): JsonArray {
        val p = price(id)
        val off = discount(id, code)
        return JsonArray().apply {
            fun row(label: String, value: String) = add(JsonObject().apply { addProperty("label", label); addProperty("value", value) })
            row("Course price", rupees(p.get("coursePrice").asDouble))
            if (off > 0) row("Coupon discount ($code)", "-" + rupees(off))
            row("Handling charges", rupees(p.get("handlingCharges").asDouble))
            row("Amount payable", rupees(payable(id, code)))
        }
    }

    private fun couponJson(id: String, coupon: JsonObject) = JsonObject().apply {
        add("coupon", JsonObject().apply { add("code", coupon.get("code")) })
        add("priceDetails", priceRows(id, coupon.get("code").asString))
    }

    /**
     * The course's upcoming live classes: its owner's, and the other faculty's too when enabledFlag
     * (else this user's setting) shows them.
     */
    private fun upcoming(id: String, user: Int, enabledFlag: Int? = null) = JsonArray().apply {
        val showOthers = (enabledFlag ?: settings["$id/$user"]) == 1
        val ownerId = Courses.course(id).get("ownerId")?.asInt
        overview(id).getAsJsonArray("upcomingLive")?.map { it.asJsonObject }.orEmpty()
            .filter { showOthers || it.get("facultyId").asInt == ownerId }
            .forEach { add(it) }
    }

    /** The course's overview for this user; media paths become URLs on this server's host. */
    private fun courseFor(id: String, user: Int, host: String, enabledFlag: Int?): JsonObject {
        val course = Courses.course(id)
        val model = overview(id).deepCopy()
        val owner = course.get("ownerId")?.asInt == user
        val liked = likes[id]?.contains(user) == true
        val purchase = purchase(id, user)
        val purchased = purchase != null
        val p = price(id)
        val coursePrice = p.get("coursePrice").asDouble
        val code = applied["$id/$user"]?.get("code")?.asString
        model.remove("coupons"); model.remove("price"); model.remove("upcomingLive")
        val type = Accounts.user(user)?.get("type")?.asInt
        // A tutor previews another tutor's course for resale until it is in their courses.
        val reseller = type == 1 && !owner
        val preview = reseller && myCourses[user]?.contains(id) != true
        model.getAsJsonArray("freeContent")?.map { it.asJsonObject }?.filter { it.get("url")?.asString?.startsWith("/") == true }
            ?.forEach { it.addProperty("url", "http://$host" + it.get("url").asString) }
        val metadata = model.getAsJsonObject("metadata") ?: JsonObject().also { model.add("metadata", it) }
        metadata.addProperty("isPublished", if (course.get("published")?.asBoolean != false) 1 else 0)
        metadata.addProperty("showSignUp", if (type == 4) 1 else 0)
        metadata.addProperty("id", id.toInt())
        metadata.addProperty("isLiked", if (type == 1) -1 else if (liked) 1 else 0)
        metadata.addProperty("isOwn", if (owner) 1 else 0)
        metadata.addProperty("canPublishCourse", if (owner) 1 else 0)
        metadata.addProperty("isPurchased", if (purchased) 1 else 0)
        metadata.addProperty("hasCoupon", if (coupons(id).isNotEmpty()) 1 else 0)
        model.add("likes", JsonObject().apply { addProperty("icon", "like"); addProperty("value", ((likes[id]?.size ?: 0) + (p.get("baseLikes")?.asInt ?: 0)).toString()) })
        model.add("priceDetails", JsonObject().apply {
            addProperty("coursePrice", coursePrice)
            addProperty("discount", discount(id, code))
            addProperty("handlingCharges", p.get("handlingCharges").asDouble)
            addProperty("totalPayableAmount", owed(id, user))
            addProperty("totalAmount", inPaise(coursePrice))
            addProperty("isPreview", if (preview) 1 else 0)
            if (preview) addProperty("isPriceDetails", 1)
            add("tncUrl", p.get("tncUrl"))
        })
        if (purchase != null) model.add("paymentSummary", JsonObject().apply {
            addProperty("amount", "%.2f".format(purchase.get("amount").asDouble))
            add("receiptDate", purchase.get("date"))
            addProperty("receiptUrl", "http://$host/media/receipts/$id-$user.pdf")
        }) else model.remove("paymentSummary")
        if (model.getAsJsonObject("physicalShipment")?.get("isPhysicalDeliveryEnabled")?.asInt == 1)
            Backend.seed.getAsJsonObject("addresses")?.get(user.toString())?.let { model.add("userShipmentAddress", it) }
        // The reseller's block (permissions and the owner's contact) goes only to a tutor reselling the course.
        model.remove("reseller")?.asJsonObject?.takeIf { reseller }?.let { block ->
            metadata.add("canEditPermissions", block.get("canEditPermissions"))
            model.getAsJsonObject("createdBy").add("sharedPermissions", block.get("sharedPermissions"))
            model.getAsJsonObject("createdBy").add("phoneNumber", block.get("phoneNumber"))
        }
        if (course.getAsJsonArray("trialEndedFor")?.any { it.asInt == user } != true) model.remove("endSessionCard")
        if (owner) model.getAsJsonObject("priceDetails").add("priceBreakup", JsonObject().apply {
            addProperty("sellingPrice", "%.2f".format(coursePrice))
            addProperty("yourShare", "%.2f".format(coursePrice * p.get("yourShare").asDouble))
            addProperty("ownerShare", "%.2f".format(coursePrice * p.get("ownerShare").asDouble))
            addProperty("handlingCharges", p.get("handlingCharges").asDouble.toInt().toString())
        })
        if (reseller) model.getAsJsonObject("priceDetails").add("resalePricing", JsonObject().apply {
            val share = p.get("resellerShare").asInt
            addProperty("minPrice", "%.2f".format(coursePrice))
            addProperty("priceShare", share.toString())
            addProperty("resellerMinimumPrice", "%.2f".format(coursePrice))
            addProperty("resellerShare", share.toString())
            addProperty("description", "You keep $share% of every sale above the minimum price")
        })
        // Live classes: the owner goes live while they have live-class minutes left; others join once they bought the course.
        if (owner) model.getAsJsonObject("goLiveCard")?.apply {
            val minutes = Accounts.user(user)?.get("liveMinutes")?.asInt ?: 0
            addProperty("isLiveClassEligible", if (minutes > 0) 1 else 0)
            if (minutes <= 0) {
                addProperty("eligibilityText", "You have no live class minutes left. Recharge to go live.")
                addProperty("showRechargeButton", 1)
            }
        } else model.remove("goLiveCard")
        if (!owner) model.getAsJsonObject("liveCard")?.apply {
            addProperty("isLiveClassEligible", if (purchased) 1 else 0)
            if (!purchased) addProperty("eligibilityText", "Buy this course to join its live classes")
        } else { model.remove("liveCard"); model.remove("chatUser") }
        model.add("upcomingLiveClasses", JsonObject().apply {
            addProperty("text", "Upcoming live classes")
            addProperty("subText", "Join from here when a class starts")
            addProperty("isViewAllEnabled", 1)
            add("upcomingLiveClasses", upcoming(id, user, enabledFlag))
        })
        if (owner) model.getAsJsonArray("coownerList")?.add(JsonObject().apply { addProperty("id", -11); addProperty("name", "Add faculty") })
        model.add("resources", JsonObject().apply {
            val updates = course.getAsJsonArray("contentUpdates")?.map { it.asJsonObject }.orEmpty()
            addProperty("videos", updates.count { it.get("type").asString == "VIDEO" })
            addProperty("files", updates.count { it.get("type").asString == "DOCUMENT" })
            addProperty("tests", updates.count { it.get("type").asString == "TEST" })
        })
        return model
    }
}
