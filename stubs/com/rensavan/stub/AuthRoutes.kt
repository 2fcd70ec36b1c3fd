/*
 * Login and register both open a new device session through accounts.signIn and return its token.
 * Register needs a verified OTP, then drops it, and keeps security questions only when all six
 * fields are filled.
 */
package com.rensavan.stub

import org.json.JSONArray
import org.json.JSONObject

/** Stand-in for the app's backend: api/auth.php sign in, sign up and the security-question lookup (AuthActivity), in auth.php's {success, message, ...}. */
fun BackendStub.installAuth() {
    val auth = "/api/auth.php"
    // A session on a new device: the token, email and name AuthActivity stores.
    fun session(a: Accounts.Account, r: BackendStub.Request, message: String) = json(
        JSONObject().put("success", true).put("message", message)
            .put("token", accounts.signIn(a, r["device_name"].orEmpty().ifBlank { "Android device" }))
            .put("email", a.email).put("name", a.name).put("status", a.status).put("movies_left", a.credits)
    )
    route(auth, "login") { r ->
        val a = accounts.user(r["email"])
        if (a == null || a.password != r["password"]) return@route fail("Incorrect email or password.")
        session(a, r, "Welcome back, ${a.name}")
    }
    route(auth, "register") { r ->
        val email = r["email"].orEmpty().trim()
        val name = r["name"].orEmpty().trim()
        val password = r["password"].orEmpty()
        val questions = (1..3).map { r["security_q$it"].orEmpty().trim() }
        val answers = (1..3).map { r["security_a$it"].orEmpty().trim() }
        when {
            !email.contains('@') -> fail("Enter a valid email address.")
            accounts.user(email) != null -> fail("An account with this email already exists.")
            name.isEmpty() -> fail("Enter your name.")
            password.length < MIN_PASSWORD -> fail("Password must be at least $MIN_PASSWORD characters.")
            !accounts.otpVerified(email) -> fail("Verify your email with the code we sent first.")
            else -> {
                accounts.dropOtp(email)
                val a = accounts.create(email, password, name)
                if ((questions + answers).none { it.isEmpty() }) {
                    a.questions = questions
                    a.answers = answers
                }
                session(a, r, "Account created")
            }
        }
    }
    route(auth, "get_security_questions") { r ->
        val a = accounts.user(r["email"]) ?: return@route fail("No account found for this email.")
        if (a.questions.size < 3) return@route fail("No security questions are set for this account.")
        json(JSONObject().put("success", true).put("message", "ok").put("questions", JSONArray(a.questions)))
    }
}
