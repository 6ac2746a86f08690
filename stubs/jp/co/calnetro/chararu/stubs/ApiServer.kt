// Stand-in for the Chararu API server and its sign-in service (an Azure AD B2C style token
// endpoint), which can't be had here. One HTTP server on 127.0.0.1, where the api_end_point and
// auth_provider settings point; it serves only what IApiService and IAuthenticationService call,
// and computes each answer from the request and what it holds.
package jp.co.calnetro.chararu.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Live access tokens and refresh tokens, each to the account it was issued for. */
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>()
    private val timelines = ConcurrentHashMap<String, MutableList<String>>()

    /** The device registrations received, and the LINE account-link nonce kept for each account. */
    val registrations = CopyOnWriteArrayList<JSONObject>()
    val nonces = ConcurrentHashMap<String, String>()
    /** The requests that the token endpoint received. */
    val tokenRequests = AtomicInteger()

    init {
        route("/api/notifications/registrations/create", false) { request, _ ->
            registrations.add(request)
            JSONObject().put("deviceRegistrationId", "registration-${registrations.size}")
        }
        route("/api/accountlinks/line/token", true) { request, accountId ->
            val nonce = UUID.randomUUID().toString()
            nonces[accountId!!] = nonce
            JSONObject().put(
                "redirectUri", "https://access.line.me/dialog/bot/accountLink?linkToken=" +
                    URLEncoder.encode(request.getString("linkToken"), "UTF-8") + "&nonce=" + nonce
            )
        }
        route("/api/pagedata/homeiconnotifications/search", true) { request, _ ->
            val aiBeings = JSONArray()
            val requested = request.getJSONArray("aiBeings")
            for (i in 0 until requested.length()) {
                val pageData = requested.getJSONObject(i)
                val aiBeingId = pageData.getString("aiBeingId")
                val timeline = timelines[aiBeingId].orEmpty()
                val since = timeline.indexOf(pageData.getString("timelineSinceId"))
                aiBeings.put(JSONObject().put("aiBeingId", aiBeingId).put("timelineFeedItemsCount", timeline.size - since - 1))
            }
            JSONObject().put("aiBeings", aiBeings)
        }
        server.createContext("/auth/") { exchange ->
            tokenRequests.incrementAndGet()
            // The token request is a form POST
            val form = exchange.requestBody.reader().readText().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val old = refreshTokens.remove(form["refresh_token"].orEmpty())
            if (!exchange.requestURI.path.endsWith("/oauth2/v2.0/token") || form["grant_type"] != "refresh_token" || old == null) {
                send(exchange, 400, JSONObject().put("error", "invalid_grant"))
            } else {
                accessTokens.remove(old.first)
                val (accessToken, refreshToken) = signIn(old.second)
                send(exchange, 200, JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken))
            }
        }
        server.start()
    }

    /** Issues a new pair of access token (JWT-shaped, the account id as `sub`) and refresh token. */
    fun signIn(accountId: String): Pair<String, String> {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("sub", accountId).put("jti", UUID.randomUUID().toString())
        // The token is unsigned (alg none) with a random third part. Azure AD B2C issues signed
        // tokens.
        val accessToken = listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), UUID.randomUUID().toString())
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        val refreshToken = UUID.randomUUID().toString()
        accessTokens[accessToken] = accountId
        refreshTokens[refreshToken] = accessToken to accountId
        return accessToken to refreshToken
    }

    /** The account whose live access token this is, or null. */
    fun accountOf(accessToken: String): String? = accessTokens[accessToken]

    /** The access token expires: the server no longer accepts it. */
    fun expire(accessToken: String) {
        accessTokens.remove(accessToken)
    }

    fun addTimelineItem(aiBeingId: String, feedItemId: String) {
        timelines.getOrPut(aiBeingId) { CopyOnWriteArrayList() }.add(feedItemId)
    }

    fun stop() = server.stop(0)

    private fun route(path: String, signedIn: Boolean, answer: (JSONObject, String?) -> JSONObject) {
        server.createContext(path) { exchange ->
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val accountId = bearer?.let { accessTokens[it] }
            if (signedIn && accountId == null) {
                send(exchange, 401, JSONObject().put("error", "unauthorized"))
            } else {
                send(exchange, 200, answer(JSONObject(exchange.requestBody.reader().readText()), accountId))
            }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
