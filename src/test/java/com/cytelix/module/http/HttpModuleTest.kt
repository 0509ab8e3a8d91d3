/*
 * Robolectric tests of the HTTP module against a backend started before each test. They check
 * statistics reports sent as form posts, and form encoding of + and %. They check
 * RetryInterceptor's send count and the JSON POST envelope with its common query fields. They
 * check that results are delivered on the main thread and that errors become messages and provider
 * error codes. Each test marks its request with a random UUID and picks it out of the backend's
 * shared request log.
 */
package com.cytelix.module.http

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.cytelix.core.http.ProduceCenterService
import com.cytelix.core.http.VoiceCate
import com.cytelix.explain.host.Backend
import com.cytelix.module.http.HttpModuleGlobal.schedulersAndHandleResult
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.ExtData
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport
import com.cytelix.module.http.http.ApiException
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.CoreResponse
import com.cytelix.module.http.http.ResponseDataWrapper
import com.cytelix.module.http.http.interceptor.RetryInterceptor
import com.cytelix.module.http.provider.HttpModuleProvider
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rx.Observable
import standin.StandInBackend
import java.net.ConnectException
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class HttpModuleTest {

    @Before
    fun setUp() {
        // The retry test calls this again to get the base URL it appends paths to.
        Backend.start()
    }

    /**
     * Polls up to 500 times. Each time it idles the main looper so posted callbacks run, returns
     * the first non-null value, and otherwise sleeps 10 ms. That gives about 5 s before it fails.
     */
    private fun <T> await(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun job17ReportReachesStatisticsWithCommonFormFields() {
        // The random page marks this test's report among requests left in the log by other tests.
        val page = "page-" + UUID.randomUUID()
        bizTypeAndObjectTypeReport(BizTypeAndObjectType("video", "exportButton"), page, mapOf("count" to 2))

        val sent = await { StandInBackend.requests().lastOrNull { it.form["pageSource"] == page } }
        assertTrue(sent.path.endsWith("/statistics/uploadLogFromFrontend"))
        // This form post carries its common fields in the form, not the query, unlike the JSON
        // post.
        assertTrue(sent.query.isEmpty())
        val report = StandInBackend.reports().last { it["pageSource"] == page }
        assertEquals("30", report["logType"])
        assertEquals("100", report["eventId"])
        assertEquals("{\"objectType\":\"video\",\"businessType\":\"exportButton\"}", report["eventData"])
        assertEquals("{\"count\":2}", report["extParams"])
        // Each common field must be present and non-empty.
        for (field in listOf("platform", "versionCode", "sessionId", "machineInfo", "clientTimestamp", "networkType", "systemVersion", "appType")) {
            assertTrue(field, !report[field].isNullOrEmpty())
        }
        assertEquals("20", report["appType"])
        // With uid 0 the key must be absent, whereas the JSON post sends loginUid "0".
        assertTrue("uid 0 is left out", "loginUid" !in report)
    }

    @Test
    fun formFieldsKeepPlusSignsAndPercentSequences() {
        val id = UUID.randomUUID().toString()
        // Both values must arrive unchanged. Unescaped, a + would be read as a space and %41 as an
        // escape.
        bizTypeAndObjectTypeReport(BizTypeAndObjectType("video", "exportButton"), "a+b%41-$id", mapOf("sum" to "1+1 is 2, 100%25"))

        // The id ends the page source, so a suffix match finds this report.
        val report = await { StandInBackend.reports().lastOrNull { it["pageSource"]?.endsWith(id) == true } }
        assertEquals("a+b%41-$id", report["pageSource"])
        assertEquals("{\"sum\":\"1+1 is 2, 100%25\"}", report["extParams"])
    }

    @Test
    fun retryInterceptorRetriesEachFailingRequest() {
        // A unique, unknown path, so the backend answers 404 and the final count sees only these
        // calls.
        val path = "missing/" + UUID.randomUUID()
        val client = OkHttpClient.Builder().addInterceptor(RetryInterceptor(1)).build()
        repeat(2) {
            // use closes each response body.
            client.newCall(Request.Builder().url(Backend.start() + path).build()).execute().use { assertEquals(404, it.code()) }
        }
        // each request is sent once and retried while the retries so far are at most maxRetry
        assertEquals(6, StandInBackend.requests().count { it.path == "/$path" })
    }

    @Test
    fun jsonPostSendsEnvelopeAndCommonFieldsAsQuery() {
        var voices: List<VoiceCate>? = null
        ProduceCenterService.instance.listAllCateVoices().subscribe(object : BaseResponseSubscriber<List<VoiceCate>>() {
            override fun responseOnNext(data: List<VoiceCate>?) {
                voices = data
            }
        })

        // await returns the list once the subscriber has stored it on the main thread.
        assertEquals("xiaoyun", await { voices }[0].voiceDatas[0].voice)
        val sent = StandInBackend.requests().last { it.path.endsWith("/produce-center/voice/listAllCateVoices") }
        assertEquals("android", sent.query["platform"])
        assertEquals("20", sent.query["appType"])
        val body = JsonParser.parseString(sent.body).asJsonObject
        // The JSON body wraps the call's parameters, empty here, beside a baseInfo object.
        assertEquals(0, body.getAsJsonObject("params").size())
        val baseInfo = body.getAsJsonObject("baseInfo")
        // appType is a number in baseInfo but a string in the query.
        assertEquals(20, baseInfo["appType"].asInt)
        assertEquals("0", baseInfo["loginUid"].asString)
        // machineInfo is itself a JSON document held as a string.
        assertEquals("android", JsonParser.parseString(baseInfo["machineInfo"].asString).asJsonObject["platform"].asString)
    }

    @Test
    fun resultsAreMappedOnTheMainThreadWhateverTheCode() {
        var got: Pair<String?, Thread>? = null
        // A non-zero code with a "fail" message must still deliver "payload" to responseOnNext.
        // The ExtData JSON must fill the AB info map.
        Observable.just(CoreResponse(5, "fail", "payload", ExtData("{\"exp1\":{\"group\":\"b\"}}", null)))
            .schedulersAndHandleResult()
            .subscribe(object : BaseResponseSubscriber<String>() {
                override fun responseOnNext(data: String?) {
                    // The thread is recorded to prove delivery on the main looper's thread.
                    got = data to Thread.currentThread()
                }
            })

        assertEquals("payload" to Looper.getMainLooper().thread, await { got })
        assertEquals("b", HttpModuleGlobal.getSAbInfoDataMap()["exp1"]!!["group"])
    }

    @Test
    fun errorsBecomeMessagesAndServerCodesReachTheProvider() {
        val app = HttpModuleGlobal.provider
        val codes = mutableListOf<Int>()
        // Delegation keeps every other provider call on the app's provider and records only error
        // codes.
        HttpModuleGlobal.register(object : HttpModuleProvider by app {
            override fun onHttpErrorCode(code: Int) {
                codes += code
            }
        })
        val messages = mutableListOf<String?>()
        // A factory, so each Observable gets its own subscriber.
        val subscriber = {
            object : BaseResponseSubscriber<String>(true) {
                override fun responseOnNext(data: String?) {}
                override fun responseOnError(errorMessage: String?) {
                    // Keeping the default handling is what shows the toast checked below.
                    super.responseOnError(errorMessage)
                    messages += errorMessage
                }
            }
        }

        // A 401 ApiException must reach the provider and show its message as a toast.
        Observable.error<ResponseDataWrapper<String>>(ApiException(401, "请重新登录")).subscribe(subscriber())
        assertEquals(listOf(401), codes)
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast())
        Observable.error<ResponseDataWrapper<String>>(ConnectException()).subscribe(subscriber())
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the 500 error that follows must give the no-connection message
        // instead of its own "x".
        shadowOf(connectivity).setActiveNetworkInfo(null)
        Observable.error<ResponseDataWrapper<String>>(ApiException(500, "x")).subscribe(subscriber())

        assertEquals(listOf("请重新登录", "网络不给力", "没有网络连接"), messages)
        // Still only 401: neither the connection error nor the offline 500 reached
        // onHttpErrorCode.
        assertEquals(listOf(401), codes)
    }
}
