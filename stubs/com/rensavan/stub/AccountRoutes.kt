/*
 * Registers handlers on the proxy path and on the api paths, each picked by path and action, that
 * read request parameters and answer with the ok or fail envelope. Most handlers find the caller
 * with accounts.byToken and, when no account matches, refuse with code 401 inside an HTTP 200
 * body, because fail's status defaults to 200. The list actions keep myList newest first and match
 * entries by subjectId; get_my_list swaps in findTitle's result where there is one.
 * consume_download_credit checks and subtracts credits while holding the account's lock. withTop
 * re-parses a finished body to copy one field to its top level.
 */
package com.rensavan.stub

import org.json.JSONArray
import org.json.JSONObject

/** Stand-in for the app's backend: account, list and misc actions of mobile_proxy_v2.php. */
fun BackendStub.installAccount() {
    val bad = "Invalid or expired token. Please log in again."

    route(PROXY, "get_my_list") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        listPage(r, a.myList.map { e -> findTitle(e.optString("subjectId")) ?: e })
    }
    route(PROXY, "toggle_my_list") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        val id = r["subject_id"].orEmpty().trim()
        if (id.isEmpty()) return@route fail("subject_id is required")
        val old = a.myList.firstOrNull { it.optString("subjectId") == id }
        if (old != null) a.myList.remove(old) else a.myList.add(0, listEntry(id, r))
        ok(JSONObject().put("in_list", old == null), if (old == null) "Added to My List" else "Removed from My List")
            .withTop("in_list", old == null)
    }
    route(PROXY, "add_to_list") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        val id = r["movie_id"].orEmpty().trim()
        if (id.isEmpty()) return@route fail("movie_id is required")
        if (a.myList.none { it.optString("subjectId") == id }) a.myList.add(0, listEntry(id, r))
        ok(JSONObject().put("in_list", true), "Added to My List").withTop("in_list", true)
    }
    route(PROXY, "check_my_list") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        val inList = a.myList.any { it.optString("subjectId") == r["subject_id"]?.trim() }
        ok(JSONObject().put("in_list", inList)).withTop("in_list", inList)
    }
    route(PROXY, "get_profile") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        val current = r["token"]
        val devices = JSONArray(a.devices.map {
            JSONObject().put("id", it.id).put("name", it.name).put("ip", it.ip).put("date", it.date)
                .put("is_current", it.token == current)
        })
        val tx = JSONArray(accounts.payments.filter { it.email == a.email }.reversed().map {
            JSONObject().put("package", it.plan).put("date", it.date).put("amount", it.amount)
                .put("status", it.status).put("phone", it.method)
        })
        val d = JSONObject().put("name", a.name).put("email", a.email).put("status", a.status)
            .put("created_at", a.createdAt).put("movies_left", a.credits).put("referrals", 0)
            .put("devices", devices).put("transactions", tx).put("referrals_list", JSONArray())
        if (a.planExpires.isNotEmpty()) d.put("plan_expires", a.planExpires)
        ok(d)
    }
    route(PROXY, "get_packages") { _ ->
        ok(JSONObject().put("packages", JSONArray(Accounts.PLANS.map { (id, price) ->
            val days = Accounts.PLAN_DAYS.getValue(id)
            JSONObject().put("id", id).put("name", id.replaceFirstChar { it.uppercase() }).put("price", price)
                .put("currency", "UGX").put("days", days).put("description", "Unlimited streaming for $days days")
        })))
    }
    route(PROXY, "logout_this_device") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        a.devices.removeAll { it.token == r["token"] }
        ok(msg = "Logged out")
    }
    route(PROXY, "logout_device") { r ->
        val a = accounts.user(r.header("X-User-Email")) ?: return@route fail("Account not found")
        if (!a.devices.removeAll { it.id == r["device_id"] }) return@route fail("Device not found")
        ok(msg = "Device logged out")
    }
    route(PROXY, "change_password_mobile") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        when {
            r["old_password"] != a.password -> fail("Old password is incorrect")
            r["new_password"].orEmpty().length < MIN_PASSWORD -> fail("New password must be at least $MIN_PASSWORD characters")
            else -> {
                a.password = r["new_password"]!!
                ok(msg = "Password changed successfully")
            }
        }
    }
    route(PROXY, "consume_download_credit") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        val count = r.int("count", 1).coerceAtLeast(1)
        synchronized(a) {
            if (a.credits < count) {
                return@route fail("You have ${a.credits} download credits remaining. Upgrade your plan to download more.")
            }
            a.credits -= count
        }
        ok(JSONObject().put("movies_left", a.credits), "Credit used").withTop("movies_left", a.credits)
    }
    route(PROXY, "check_update") { _ ->
        json(JSONObject().put("latest_version_code", latestVersionCode).put("force_update", forceUpdate)
            .put("download_url", "{base}/media/rensavan-$latestVersionCode.apk")
            .put("update_title", "Update available").put("update_message", "Version $latestVersionCode is ready to install."))
    }
}

/** api/auth.php (OTP and password resets), api/my_reports.php, api/notifications.php, api/checkout.php, terms.php and "/". */
fun BackendStub.installApi() {
    val auth = "/api/auth.php"
    route(auth, "send_otp") { r ->
        val email = r["email"].orEmpty().trim()
        if (!email.contains('@')) return@route fail("Enter a valid email address.")
        accounts.newOtp(email)
        ok(null, "A verification code has been sent to $email")
    }
    route(auth, "verify_otp_only") { r ->
        accounts.checkOtp(r["email"].orEmpty(), r["otp"].orEmpty())?.let { return@route fail(it) }
        ok(null, "Code verified")
    }
    route(auth, "reset_password_with_otp") { r ->
        val email = r["email"].orEmpty()
        val a = accounts.user(email) ?: return@route fail("No account found for this email.")
        val pw = r["new_password"].orEmpty()
        if (pw.length < MIN_PASSWORD) return@route fail("Password must be at least $MIN_PASSWORD characters.")
        accounts.checkOtp(email, r["otp"].orEmpty())?.let { return@route fail(it) }
        accounts.dropOtp(email)
        a.password = pw
        ok(null, "Password reset successfully")
    }
    route(auth, "reset_password_with_security") { r ->
        val a = accounts.user(r["email"]) ?: return@route fail("No account found for this email.")
        if (a.answers.size < 3) return@route fail("No security questions are set for this account.")
        val given = listOf("security_a1", "security_a2", "security_a3").map { r[it].orEmpty().trim() }
        if (given.indices.any { !given[it].equals(a.answers[it].trim(), true) }) return@route fail("Security answers do not match.")
        val pw = r["new_password"].orEmpty()
        if (pw.length < MIN_PASSWORD) return@route fail("Password must be at least $MIN_PASSWORD characters.")
        a.password = pw
        ok(null, "Password reset successfully")
    }

    val reports = "/api/my_reports.php"
    val bad = "Invalid or expired token. Please log in again."
    route(reports, "get_reports") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        ok(JSONObject().put("reports", JSONArray(accounts.reports.filter { it.email == a.email }
            .sortedByDescending { it.updatedAt }.map {
                JSONObject().put("id", it.id).put("subject", it.subject).put("status", it.status)
                    .put("latest_message", it.replies.lastOrNull()?.second.orEmpty()).put("updated_at", it.updatedAt)
            })))
    }
    route(reports, "get_replies") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        val rep = accounts.report(r["report_id"]?.trim()?.toIntOrNull())?.takeIf { it.email == a.email }
            ?: return@route fail("Report not found")
        ok(JSONObject()
            .put("report", JSONObject().put("id", rep.id).put("subject", rep.subject).put("status", rep.status))
            .put("replies", JSONArray(rep.replies.map { (who, msg, at) ->
                JSONObject().put("sender_type", who).put("message", msg).put("created_at", at)
            })))
    }
    route(reports, "create") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        val subject = r["subject"].orEmpty().trim()
        val message = r["message"].orEmpty().trim()
        if (subject.isEmpty() || message.isEmpty()) return@route fail("Subject and message are required")
        ok(JSONObject().put("report_id", accounts.newReport(a.email, subject, message).id), "Report submitted successfully")
    }
    route(reports, "send_reply") { r ->
        val a = accounts.byToken(r["token"]) ?: return@route fail(bad, 401)
        val rep = accounts.report(r["report_id"]?.trim()?.toIntOrNull())?.takeIf { it.email == a.email }
            ?: return@route fail("Report not found")
        val message = r["message"].orEmpty().trim()
        when {
            rep.status == "Fixed" || rep.status == "Closed" -> fail("This report is ${rep.status.lowercase()}")
            message.isEmpty() -> fail("Message is required")
            else -> {
                rep.replies.add(Triple("User", message, accounts.now()))
                ok(null, "Reply sent")
            }
        }
    }

    route("/api/notifications.php") { r ->
        val email = accounts.byToken(r["token"])?.email
        ok(JSONObject().put("notifications", JSONArray(accounts.notifications
            .filter { it.email == null || it.email == email }.sortedByDescending { it.id }.map {
                JSONObject().put("id", it.id).put("title", it.title).put("message", it.message)
                    .put("created_at", it.createdAt).put("type", it.type)
            })))
    }

    route("/api/checkout.php", "initiate_payment") { r ->
        val a = accounts.user(r["email"]) ?: return@route fail("No account found for this email.")
        val plan = r["plan"].orEmpty()
        val amount = Accounts.PLANS[plan] ?: return@route fail("Unknown plan: $plan")
        val method = r["method"].orEmpty()
        if (method != "mtn" && method != "airtel") return@route fail("Unknown payment method: $method")
        val p = accounts.newPayment(a.email, plan, method, amount)
        ok(JSONObject().put("status", p.status).put("reference", p.reference).put("amount", amount), "Payment initiated")
    }

    route("/terms.php") { _ -> text(TERMS, "text/html; charset=utf-8") }
}

const val MIN_PASSWORD = 6

private const val TERMS = "<html><head><title>Terms of Service</title></head><body><h1>Terms of Service</h1>" +
    "<p>By using RensaVan you agree to stream and download titles for personal use only.</p>" +
    "<p>Download credits are used once per file. Plans renew only when you pay again.</p></body></html>"

private fun BackendStub.listEntry(id: String, r: BackendStub.Request): JSONObject =
    findTitle(id)?.let { JSONObject().put("subjectId", id) } ?: JSONObject().put("subjectId", id).put("id", id)
        .put("title", r["title"].orEmpty()).put("coverUrl", r["cover_url"].orEmpty())
        .put("subjectType", r["subject_type"]?.toIntOrNull() ?: 1).put("vjname", r["vjname"].orEmpty())
        .put("is_premium", if (r["vjname"].isNullOrBlank()) 0 else 1)

/** Copies [key] to the top level of the JSON envelope, where some callers read it. */
private fun BackendStub.Response.withTop(key: String, value: Any): BackendStub.Response {
    val o = JSONObject(String(body)).put(key, value)
    return BackendStub.Response(status, contentType, o.toString().toByteArray(), headers)
}
