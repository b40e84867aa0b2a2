/*
 * Checks how dist entitlements and download info behave. It covers parsing the download-info JSON,
 * how the gateway maps HTTP statuses to DownloadInfoException values, and how the provider retries
 * with a renewed JWT or authorization blob. It also covers how the authorization gateway
 * classifies errors, how the entitlements provider clears its cache, and how entitlement rules
 * grant access. Each test replaces the network with FakeNetworking, which answers every request
 * with a fixed status and body and records the requests. Providers that take executors get inline
 * or queued ones, so the test decides when the work runs.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.RequestReason
import fi.selbenix.common.urldownload.FakeNetworking
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoParser.Result
import fi.selbenix.editions.internal.entitlements.DistNetworkGatewayException.Error
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntitlementsRulesTest {
    private val guid = "0b6f9b5e-2a51-4a2b-9b83-3c4c2f1d7e11"
    private val url = URL("http://127.0.0.1:9/v1/download_info")
    /**
     * A complete, valid download-info body. The parser tests derive each broken case from it by
     * removing or replacing a single field.
     */
    private val okJson = """{"archive_url":"http://h/a.zip.enc","metadata_url":"http://h/m.json","variant_name":"phone",""" +
        """"metadata_version":1,"package_version":1,"key":"00","iv":"11"}"""

    /**
     * A token provider that records every request reason and answers at once with the fixed token.
     * With a null token, hasToken is false.
     */
    private class Tokens(private val token: String?) : TokenProvider {
        val reasons = mutableListOf<RequestReason>()
        override val hasToken = token != null
        override fun token(reason: RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
            reasons += reason
            completion(token)
        }
    }

    /**
     * Wraps the fake tokens in JwtTokenProvider and accepts the phone and tablet variants. Passing
     * null tokens leaves the provider with neither a JWT source nor, by default, a blob source.
     */
    private fun infoProvider(tokens: Tokens?, net: FakeNetworking, blobs: AuthorizationBlobProvider? = null) =
        DistDownloadInfoProvider(url, EditionsDownloadInfoUrlType.DIST, net, tokens?.let { JwtTokenProvider(it) }, blobs, null, arrayOf("phone", "tablet"))

    @Test fun downloadInfoNeedsBothUrlsAKeyAnIvAndVersions() {
        assertTrue(DistDownloadInfoParser.parse(okJson) is Result.Ok)
        // A body that names the iv as source_iv still parses, and its value ends up in sourceIv.
        val sourceIvOnly = DistDownloadInfoParser.parse(okJson.replace("\"iv\"", "\"source_iv\"")) as Result.Ok
        assertEquals("11", sourceIvOnly.downloadInfo.sourceIv)
        // A missing key and a package_version of 0 both yield InvalidEntitlement. A malformed URL
        // or a non-JSON body instead yields ParsingFailed.
        assertEquals(Result.InvalidEntitlement, DistDownloadInfoParser.parse(okJson.replace("\"key\":\"00\",", "")))
        assertEquals(Result.InvalidEntitlement, DistDownloadInfoParser.parse(okJson.replace("\"package_version\":1", "\"package_version\":0")))
        assertEquals(Result.ParsingFailed, DistDownloadInfoParser.parse(okJson.replace("http://h/a.zip.enc", "no url")))
        assertEquals(Result.ParsingFailed, DistDownloadInfoParser.parse("<html>"))
    }

    @Test fun downloadInfoGatewayMapsStatusCodesAndPostsTheForm() {
        fun gateway(net: FakeNetworking) = DistDownloadInfoNetworkGateway(url, EditionsDownloadInfoUrlType.DIST, net, null, arrayOf("phone", "tablet"))
        val net = FakeNetworking { 200 to okJson }
        gateway(net).downloadInfoWithJwt(guid, "a.b").test().assertValue { it.key == "00" && it.iv == "11" }
        // The form is URL-encoded in the order issue_guid, accepted_variants, jwt. The variants
        // are joined with a comma, which is encoded as %2C.
        assertEquals("issue_guid=$guid&accepted_variants=phone%2Ctablet&jwt=a.b", FakeNetworking.form(net.requests.single()))
        assertEquals(URLDownload.RequestMethod.POST, net.requests.single().requestMethod)
        // Status mapping as traced here: a 200 with "{}" gives InvalidEntitlements, a 200 with a
        // non-JSON body gives Unknown, 401 gives EntitlementsExpired, 403 gives NoEntitlements,
        // and both a 500 and a 200 with no body give Network.
        gateway(FakeNetworking { 200 to "{}" }).downloadInfoForFreeIssue(guid).test().assertError(DownloadInfoException.InvalidEntitlements)
        gateway(FakeNetworking { 200 to "x" }).downloadInfoForFreeIssue(guid).test().assertError(DownloadInfoException.Unknown)
        gateway(FakeNetworking { 401 to "" }).downloadInfoForFreeIssue(guid).test().assertError(DownloadInfoException.EntitlementsExpired)
        gateway(FakeNetworking { 403 to "" }).downloadInfoForFreeIssue(guid).test().assertError(DownloadInfoException.NoEntitlements)
        gateway(FakeNetworking { 500 to "" }).downloadInfoForFreeIssue(guid).test().assertError(DownloadInfoException.Network)
        gateway(FakeNetworking { 200 to null }).downloadInfoForFreeIssue(guid).test().assertError(DownloadInfoException.Network)
    }

    @Test fun anExpiredJwtIsRenewedOnceThenTheErrorStands() {
        val tokens = Tokens("jwt")
        val net = FakeNetworking { 401 to "" }
        // The first token request gives NoToken as its reason. After the 401 the token is
        // requested again with NoAccess and the request is sent once more. The second 401 is then
        // passed on as EntitlementsExpired, so exactly two requests are made.
        infoProvider(tokens, net).downloadInfo(guid, false).test().assertError(DownloadInfoException.EntitlementsExpired)
        assertEquals(listOf(RequestReason.NoToken::class, RequestReason.NoAccess::class), tokens.reasons.map { it::class })
        assertEquals(2, net.requests.size)
    }

    @Test fun missingEntitlementsAreReportedToTheTokenProviderWithTheIssue() {
        val tokens = Tokens("jwt")
        infoProvider(tokens, FakeNetworking { 403 to "" }).downloadInfo(guid, false).test().assertError(DownloadInfoException.NoEntitlements)
        // A 403 reports NoEntitlements to the token provider. Its contentId is the issue guid
        // parsed as a UUID.
        assertEquals(UUID.fromString(guid), (tokens.reasons.last() as RequestReason.NoEntitlements).contentId)
    }

    @Test fun withoutATokenTheBlobIsUsedAndRefreshedOnceWhenExpired() {
        var asked = 0
        val blobs = object : AuthorizationBlobProvider {
            override fun authorizationBlob(completion: (String?, Throwable?) -> Unit) = completion("blob${++asked}", null)
        }
        val net = FakeNetworking { 401 to "" }
        // Without a token, the form's last field carries the blob. After a 401 a new blob is
        // fetched and sent once. The second 401 stands, so the blob counter ends at 2.
        infoProvider(Tokens(null), net, blobs).downloadInfo(guid, false).test().assertError(DownloadInfoException.EntitlementsExpired)
        assertEquals(listOf("blob=blob1", "blob=blob2"), net.requests.map { FakeNetworking.form(it).substringAfterLast('&') })
        // With neither a token source nor a blob source, the request fails with Unknown even
        // though the fake server would have answered 200.
        infoProvider(null, FakeNetworking { 200 to okJson }).downloadInfo(guid, false).test().assertError(DownloadInfoException.Unknown)
    }

    @Test fun freeIssuesAskForNoToken() {
        val tokens = Tokens("jwt")
        val net = FakeNetworking { 200 to okJson }
        // For a free issue no token is requested and the form has no jwt field, yet one value is
        // still delivered.
        infoProvider(tokens, net).downloadInfo(guid, true).test().assertValueCount(1)
        assertTrue(tokens.reasons.isEmpty())
        assertFalse(FakeNetworking.form(net.requests.single()).contains("jwt="))
    }

    @Test fun authorizationGatewayErrorKindsDependOnStatusAndJwt() {
        // Runs each task inline, so test() sees the gateway's result without waiting.
        val direct = Executor { it.run() }
        fun error(status: Int, jwt: String?): Error {
            // Sets jwt directly on the provider, so the gateway's error kind reflects whether a
            // JWT was present.
            val jwtProvider = JwtTokenProvider(Tokens(jwt)).apply { this.jwt = jwt }
            val gateway = DistNetworkGateway({ null }, { null }, url, FakeNetworking { status to "" }, jwtProvider, direct, direct)
            return (gateway.entitlements().test().errors().single() as DistNetworkGatewayException).error
        }
        // 401 and 403 are told apart only when a JWT is present. Without one, both become
        // ENTITLEMENTS_INVALID. A 503 becomes NETWORK, and a 200 with an empty body becomes
        // UNKNOWN.
        assertEquals(Error.NO_ENTITLEMENTS, error(403, "jwt"))
        assertEquals(Error.ENTITLEMENTS_INVALID, error(403, null))
        assertEquals(Error.ENTITLEMENTS_EXPIRED, error(401, "jwt"))
        assertEquals(Error.ENTITLEMENTS_INVALID, error(401, null))
        assertEquals(Error.NETWORK, error(503, "jwt"))
        assertEquals(Error.UNKNOWN, error(200, "jwt"))
    }

    /** An entitlements provider whose main and background work waits in [queue] until it is run. */
    private fun entitlementsProvider(net: FakeNetworking, queue: ArrayDeque<Runnable>, cache: File) = DistEntitlementsProvider(
        { "Basic dXNlcjpwYXNz" }, { null }, null, null, url, net, null,
        DistAuthorizationResponseProcessor(RuntimeEnvironment.getApplication().getSharedPreferences("dist", 0), null, null, null),
        cache, { queue.add(it) }, { queue.add(it) },
    )

    @Test fun aResponseRejectingTheCredentialsSignsOutAndLeavesTheCacheEmpty() {
        val queue = ArrayDeque<Runnable>()
        // The cache is seeded with content so the test can see that the refresh empties it.
        val cache = File.createTempFile("authorization", ".json").apply { writeText("""{"authorization":{}}""") }
        entitlementsProvider(FakeNetworking { 200 to """{"maggio_bearer_token":"t"}""" }, queue, cache).refreshEntitlements()
        // Drains the queue, including tasks that are added while earlier ones run, until no work
        // is left.
        while (queue.isNotEmpty()) queue.removeFirst().run()
        // A response that holds only a bearer token makes the provider clear the cache to an empty
        // file.
        assertEquals("", cache.readText())
    }

    @Test fun aBlobRequestQueuedWhileWaitingCallbacksRunIsAnsweredByTheNextResult() {
        val queue = ArrayDeque<Runnable>()
        val provider = entitlementsProvider(FakeNetworking { 200 to "not json" }, queue, File.createTempFile("authorization", ".json"))
        val errors = mutableListOf<Throwable?>()
        // The second blob request is made from inside the first request's callback. Both must
        // still be answered, and with the "not json" response each one gets a non-null error.
        provider.authorizationBlob { _, first ->
            errors += first
            provider.authorizationBlob { _, second -> errors += second }
        }
        while (queue.isNotEmpty()) queue.removeFirst().run()
        assertEquals(2, errors.filterNotNull().size)
    }

    @Test fun entitlementsGrantByEverythingProductRangeOrGuid() {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        fun entry(guid: String, tag: String, date: String?) = object : CatalogEntry {
            override val guid = guid
            override val productTag = tag
            override val publishDate: Date? = date?.let(format::parse)
            override fun isAvailableFree() = false
        }
        // The "bad" product has a second range with no "to". Product "all" has no ranges at all.
        val entitlements = DistEntitlementsParser.parseEntitlements(JSONObject(
            """{"guids":["g1"],"products":[{"product_tag":"p","ranges":[{"from":"2026-01-01T00:00:00","to":"2026-01-31T00:00:00"}]},""" +
                """{"product_tag":"all"},{"product_tag":"bad","ranges":[{"from":"2026-01-01T00:00:00","to":"2026-01-31T00:00:00"},{"from":"2026-02-01T00:00:00"}]}]}""",
        ))!!
        // The range's "to" is inclusive: exactly 2026-01-31T00:00:00 is granted, but one second
        // later is not. An entry with no publish date is never granted through a range.
        assertTrue(entitlements.hasAccessToCatalogEntry(entry("x", "p", "2026-01-31T00:00:00")))
        assertFalse(entitlements.hasAccessToCatalogEntry(entry("x", "p", "2026-01-31T00:00:01")))
        assertFalse(entitlements.hasAccessToCatalogEntry(entry("x", "p", null)))
        // A guid listed in guids grants access whatever the entry's product or date.
        assertTrue(entitlements.hasAccessToCatalogEntry(entry("g1", "q", null)))
        // Although the date falls inside the first range, "bad" grants nothing, because one of its
        // ranges lacks an end.
        assertFalse(entitlements.hasAccessToCatalogEntry(entry("x", "bad", "2026-01-15T00:00:00")))
        // Only a product listed without ranges counts as fully granted. "everything": true grants
        // every product tag.
        assertTrue(entitlements.hasAccessToAllOfProduct("all"))
        assertFalse(entitlements.hasAccessToAllOfProduct("p"))
        assertTrue(DistEntitlementsParser.parseEntitlements(JSONObject("""{"everything":true,"guids":[]}"""))!!.hasAccessToAllOfProduct("any"))
    }
}
