/*
 * Keeps all state in memory in concurrent maps and copy-on-write lists, keyed by trimmed lowercase
 * email. A session is a device carrying a random hex token, and byToken scans every account's
 * devices for it. An OTP is a six-digit code that lasts ten minutes and allows five tries;
 * checkOtp marks it verified, and it stays until dropOtp. One counter, starting after 100, numbers
 * devices, notifications, reports and payment references. now() gives UTC stamps, each at least a
 * second after the previous one.
 */
package com.rensavan.stub

import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The stand-in's users, sessions, OTP codes, reports, notifications and payments, all in memory. */
class Accounts {

    class Device(val id: String, val name: String, val ip: String, val date: String, val token: String)

    class Report(val id: Int, val email: String, val subject: String) {
        @Volatile var status = "Pending"
        /** [sender_type, message, created_at] in order. */
        val replies: MutableList<Triple<String, String, String>> = CopyOnWriteArrayList()
        val updatedAt: String get() = replies.lastOrNull()?.third.orEmpty()
    }

    class Notification(val id: Int, val title: String, val message: String, val type: String, val createdAt: String, val email: String?)

    class Payment(val reference: String, val email: String, val plan: String, val method: String, val amount: Int, val date: String) {
        @Volatile var status = "initiated"
    }

    class Account(val email: String, @Volatile var name: String, @Volatile var password: String, val createdAt: String) {
        /** Three security questions and their answers (may be empty: the user skipped them). */
        @Volatile var questions: List<String> = emptyList()
        @Volatile var answers: List<String> = emptyList()
        @Volatile var credits = FREE_CREDITS
        /** "free" until a test calls BackendStub.setPlanPaid; then "active". */
        @Volatile var status = "free"
        @Volatile var planExpires = ""
        val devices: MutableList<Device> = CopyOnWriteArrayList()
        /** subject ids of the user's list, newest first, with what toggle_my_list sent for titles outside the catalog. */
        val myList: MutableList<JSONObject> = CopyOnWriteArrayList()
    }

    private class Otp(val code: String, val expires: Long) {
        var attempts = 0
        var verified = false
    }

    val users = ConcurrentHashMap<String, Account>()
    val reports: MutableList<Report> = CopyOnWriteArrayList()
    val notifications: MutableList<Notification> = CopyOnWriteArrayList()
    val payments: MutableList<Payment> = CopyOnWriteArrayList()
    private val otps = ConcurrentHashMap<String, Otp>()
    private val lastOtps = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val ids = AtomicInteger(100)
    private var lastTime = 0L

    fun user(email: String?): Account? = email?.trim()?.lowercase()?.let { users[it] }

    fun byToken(token: String?): Account? =
        if (token.isNullOrBlank()) null else users.values.firstOrNull { a -> a.devices.any { it.token == token } }

    fun create(email: String, password: String, name: String): Account {
        val a = Account(email.trim().lowercase(), name, password, now())
        users[a.email] = a
        return a
    }

    /** Opens a session on a new device and returns its token. */
    fun signIn(a: Account, deviceName: String, ip: String = "127.0.0.1"): String {
        val token = hex(16)
        a.devices.add(Device("d" + ids.incrementAndGet(), deviceName, ip, now(), token))
        return token
    }

    fun newOtp(email: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        otps[email.trim().lowercase()] = Otp(code, System.currentTimeMillis() + OTP_LIFETIME_MS)
        lastOtps[email.trim().lowercase()] = code
        return code
    }

    fun lastOtp(email: String): String? = lastOtps[email.trim().lowercase()]

    /** null when [code] is the live code for [email] (it then counts as verified), else the refusal. */
    fun checkOtp(email: String, code: String): String? {
        val o = otps[email.trim().lowercase()] ?: return "No code was requested for this email."
        if (o.attempts >= MAX_OTP_ATTEMPTS) return "Maximum attempts reached. Request a new code."
        if (System.currentTimeMillis() > o.expires) return "The code has expired. Request a new code."
        if (o.code != code.trim()) {
            o.attempts++
            return if (o.attempts >= MAX_OTP_ATTEMPTS) "Maximum attempts reached. Request a new code." else "Invalid code."
        }
        o.verified = true
        return null
    }

    /** True once [email]'s live code was verified (verify_otp_only); the code stays usable until [dropOtp]. */
    fun otpVerified(email: String): Boolean = otps[email.trim().lowercase()]?.verified == true

    fun dropOtp(email: String) {
        otps.remove(email.trim().lowercase())
    }

    fun addNotification(title: String, message: String, type: String, email: String?): Notification =
        Notification(ids.incrementAndGet(), title, message, type, now(), email?.trim()?.lowercase()).also { notifications.add(it) }

    fun newReport(email: String, subject: String, message: String): Report =
        Report(ids.incrementAndGet(), email, subject).also {
            it.replies.add(Triple("User", message, now()))
            reports.add(it)
        }

    fun report(id: Int?): Report? = reports.firstOrNull { it.id == id }

    fun newPayment(email: String, plan: String, method: String, amount: Int): Payment =
        Payment("RV" + ids.incrementAndGet(), email, plan, method, amount, now()).also { payments.add(it) }

    /** "yyyy-MM-dd HH:mm:ss" UTC, strictly later than the previous stamp so every change is seen as new. */
    @Synchronized
    fun now(): String {
        lastTime = maxOf(System.currentTimeMillis() / 1000 * 1000, lastTime + 1000)
        return stamp(lastTime)
    }

    fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        const val FREE_CREDITS = 3
        const val MAX_OTP_ATTEMPTS = 5
        const val OTP_LIFETIME_MS = 10 * 60 * 1000L
        val PLANS = mapOf("weekly" to 5000, "monthly" to 15000)
        val PLAN_DAYS = mapOf("weekly" to 7, "monthly" to 30)

        fun stamp(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
    }
}
