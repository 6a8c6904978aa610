/*
 * JUnit rule that runs a MockWebServer for one test. It points the app at that server through the
 * purchase.configUrl and purchase.apiUrl system properties. The dispatcher builds each reply only
 * when a request arrives, so a test can change production, code, currentVersion or apk at any
 * time, even after the activity has started. Each version-check request body is recorded in
 * versionBodies for assertions.
 */
package com.belnonex.purchase

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.rules.ExternalResource

/** A local shop for the tests: the config, the version check and the APK, set per test. */
class ShopServerRule : ExternalResource() {
    val server = MockWebServer()
    var production = "https://m.shop.test/home"
    var code = "00000"
    var currentVersion = "1.0.0"
    var apk: MockResponse = MockResponse().setResponseCode(404)
    val versionBodies = mutableListOf<String>()

    override fun before() {
        // Set before start(), so every request goes through this dispatcher.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/config.json" -> MockResponse().setBody(
                    """{"verson":"1","data":{"website":{"slsIgnore":[]},"APP":{"show":"","production":"$production"}},""" +
                        "\r\n" + """"message":"","success":true,"code":"00000"}""")
                "/app/version" -> {
                    versionBodies += request.body.readUtf8()
                    MockResponse().setBody("""{"code":"$code","desc":"","success":true,"time":0,"result":""" +
                        """{"appType":"android","beforeVersion":"1.0.0","currentVersion":"$currentVersion","downloadUrl":"${server.url("/belnonex.apk")}"}}""")
                }
                "/belnonex.apk" -> apk
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty("purchase.configUrl", server.url("/config.json").toString())
        // Set after start() because url() needs the bound port.
        System.setProperty("purchase.apiUrl", server.url("/").toString())
    }

    override fun after() {
        server.shutdown()
    }

    /**
     * The given bytes become the body of the next APK download.
     */
    fun apkBytes(bytes: ByteArray) {
        apk = MockResponse().setBody(Buffer().write(bytes))
    }
}
