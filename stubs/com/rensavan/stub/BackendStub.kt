package com.rensavan.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Stand-in for the app's HTTP backend (mobile_proxy_v2.php, the api/ scripts, terms.php, covers, media).
 * Routes live in files of their own as `fun BackendStub.installX()` extensions, each called once from init.
 * Text in responses may contain "{base}", which is replaced by the running base URL.
 */
class BackendStub(catalogFile: File = defaultCatalogFile()) {

    class Request(
        val method: String,
        val path: String,
        val params: Map<String, String>,
        val headers: Headers,
        val body: ByteArray
    ) {
        val action: String get() = params["action"].orEmpty()
        operator fun get(name: String): String? = params[name]
        fun int(name: String, default: Int): Int = params[name]?.trim()?.toIntOrNull() ?: default
        fun header(name: String): String? = headers.getFirst(name)
    }

    class Response(
        val status: Int,
        val contentType: String,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap()
    )

    private val routes = HashMap<String, (Request) -> Response>()
    private val prefixes = LinkedHashMap<String, (Request) -> Response>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /**
     * Base URL of the running server ("http://127.0.0.1:<port>/rensavan", no trailing slash); "" before start().
     * The path part lets "<base>//x.php" (the app writes such URLs) reach the server: a request line starting
     * with "//" is refused by com.sun.net.httpserver.
     */
    @Volatile var baseUrl: String = ""
        private set

    /** "METHOD /path?query" of every request served, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Size in bytes of every file under /media/. */
    @Volatile var mediaSize: Int = 200_000

    /** The titles of stubs/catalog.json (films, series, Ugandan VJ titles), in file order. */
    val catalog: List<JSONObject> = JSONObject(catalogFile.readText()).getJSONArray("items").let { a ->
        List(a.length()) { a.getJSONObject(it) }
    }

    /** Users, sessions, OTP codes, reports, notifications and payments (in memory). */
    val accounts = Accounts()

    /** What check_update offers; 0 = no update. */
    @Volatile var latestVersionCode: Int = 0

    /** Whether check_update's update is forced (the dialog then has no later button). */
    @Volatile var forceUpdate: Boolean = false

    init {
        // One line per route file.
        installCatalog()
        installMedia()
        installAccount()
        installApi()
        installPlayer()
        installAuth()
    }

    // ---- test hooks ----

    /** Creates a free account ([Accounts.FREE_CREDITS] credits) signed in on one device; returns its token. */
    fun createAccount(
        email: String,
        password: String = "secret123",
        name: String = email.substringBefore('@'),
        questions: List<String> = emptyList(),
        answers: List<String> = emptyList()
    ): String {
        val a = accounts.create(email, password, name)
        a.questions = questions
        a.answers = answers
        return accounts.signIn(a, "Test device")
    }

    fun account(email: String): Accounts.Account? = accounts.user(email)

    /** The last OTP code generated for [email] (nothing else shows it). */
    fun lastOtp(email: String): String? = accounts.lastOtp(email)

    /** The only way a plan becomes paid: status "active" until [days] from now. */
    fun setPlanPaid(email: String, days: Int = 30) {
        val a = accounts.user(email) ?: error("no account $email")
        a.status = "active"
        a.planExpires = Accounts.stamp(System.currentTimeMillis() + days * 86_400_000L).take(10)
    }

    fun setCredits(email: String, credits: Int) {
        (accounts.user(email) ?: error("no account $email")).credits = credits
    }

    /** Posts a notification (for everyone when [email] is null); returns its id. */
    fun addNotification(title: String, message: String, type: String = "alert", email: String? = null): Int =
        accounts.addNotification(title, message, type, email).id

    /** Support answers report [reportId]; [status] (Pending/In Progress/Fixed/Closed) if given. */
    fun supportReply(reportId: Int, message: String, status: String? = null) {
        val r = accounts.report(reportId) ?: error("no report $reportId")
        r.replies.add(Triple("Support", message, accounts.now()))
        if (status != null) r.status = status
    }

    /** Registers [handler] for [path] (normalised, e.g. "/mobile_proxy_v2.php"); [action] null = any action. */
    fun route(path: String, action: String? = null, handler: (Request) -> Response) {
        routes[key(path, action)] = handler
    }

    /** Registers [handler] for every path starting with [prefix] (e.g. "/media/"). */
    fun prefix(prefix: String, handler: (Request) -> Response) {
        prefixes[prefix] = handler
    }

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        baseUrl = "http://127.0.0.1:${s.address.port}$ROOT"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- responses ----

    /** The envelope every caller accepts: {code:0, msg, message, success:true, data}. */
    fun ok(data: Any? = JSONObject(), msg: String = "ok"): Response {
        val o = JSONObject().put("code", 0).put("msg", msg).put("message", msg).put("success", true)
        if (data != null) o.put("data", data)
        return json(o)
    }

    /** A refusal: {code, msg, message, success:false}. */
    fun fail(msg: String, code: Int = 1, status: Int = 200): Response =
        json(JSONObject().put("code", code).put("msg", msg).put("message", msg).put("success", false), status)

    fun json(o: Any, status: Int = 200): Response = text(o.toString(), "application/json; charset=utf-8", status)

    fun text(s: String, type: String = "text/plain; charset=utf-8", status: Int = 200): Response =
        Response(status, type, s.replace("{base}", baseUrl).toByteArray())

    fun notFound(): Response = text("Not found", status = 404)

    // ---- plumbing ----

    private fun key(path: String, action: String?) = normalise(path) + "#" + (action ?: "*")

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val req = parse(ex)
            requests.add("${req.method} ${req.path}" + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""))
            dispatch(req)
        } catch (e: Exception) {
            text("Stub error: $e", status = 500)
        }
        resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", resp.contentType)
        val head = ex.requestMethod.equals("HEAD", true)
        if (head) {
            resp.headers["Content-Length"] ?: ex.responseHeaders.add("Content-Length", resp.body.size.toString())
        }
        ex.sendResponseHeaders(resp.status, if (head || resp.body.isEmpty()) -1 else resp.body.size.toLong())
        if (!head && resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
        ex.close()
    }

    private fun dispatch(req: Request): Response {
        routes[key(req.path, req.action)]?.let { return it(req) }
        routes[key(req.path, null)]?.let { return it(req) }
        prefixes.entries.firstOrNull { req.path.startsWith(it.key) }?.let { return it.value(req) }
        if (routes.keys.any { it.startsWith(req.path + "#") }) return fail("Unknown action: ${req.action}", status = 404)
        return notFound()
    }

    private fun parse(ex: HttpExchange): Request {
        val body = ex.requestBody.readBytes()
        val params = LinkedHashMap<String, String>()
        parseForm(ex.requestURI.rawQuery, params)
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.contains("x-www-form-urlencoded", true)) parseForm(String(body), params)
        val path = normalise(ex.requestURI.path)
        val local = if (path == ROOT || path.startsWith("$ROOT/")) path.removePrefix(ROOT).ifEmpty { "/" } else "-$path"
        return Request(ex.requestMethod.uppercase(), local, params, ex.requestHeaders, body)
    }

    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        if (s.isNullOrEmpty()) return
        for (pair in s.split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val k = decode(if (i < 0) pair else pair.substring(0, i))
            into[k] = if (i < 0) "" else decode(pair.substring(i + 1))
        }
    }

    private fun decode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (e: IllegalArgumentException) {
        s
    }

    companion object {
        /** Path of the base URL; paths outside it answer 404. */
        const val ROOT = "/rensavan"

        fun normalise(path: String): String = path.replace(Regex("/{2,}"), "/").ifEmpty { "/" }

        fun defaultCatalogFile(): File {
            System.getProperty("rensavan.stub.catalog")?.let { return File(it) }
            val dir = System.getProperty("basedir") ?: System.getProperty("user.dir")
            return File(dir, "stubs/catalog.json")
        }

    }
}

fun main(args: Array<String>) {
    val stub = BackendStub()
    println(stub.start(args.firstOrNull()?.toIntOrNull() ?: 0))
    val token = stub.createAccount("demo@rensavan.test", "secret123", "Demo User")
    println("demo account: demo@rensavan.test / secret123, token $token")
    Thread.currentThread().join()
}
