/*
 * Tests for the value helpers: error wrapping, time, size and number formatting, type checks,
 * string similarity, distance, age, deep copy, digests and AES, Gson generics, debug logging and
 * the worker chain. Logging depends on the global MvvmConf.isDebug and
 * LibraryConf.enableLoggerLibrary flags. The @After method resets both so one test's setting
 * cannot leak into the next.
 */
package com.calvitec.mvvm.utils

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app
import com.calvitec.mvvm.initMvvmLib
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.Serializable
import java.math.BigDecimal
import java.security.Security
import java.util.Calendar

/**
 * Serializable data class, so a copy compares equal by value while being a separate object.
 */
data class Point(val x: Int, val label: String) : Serializable
/**
 * Generic holder used to check that a type argument survives Gson parsing.
 */
data class Box<T>(val items: List<T>)

@RunWith(RobolectricTestRunner::class)
class ValuesTest {

    @After
    fun reset() {
        MvvmConf.isDebug = false
        LibraryConf.enableLoggerLibrary = false
    }

    @Test
    fun tryErrorHandsTheErrorOnAndAlwaysRunsTheFinalBlock() {
        val seen = mutableListOf<String>()
        // The first body throws, so the error handler sees its message before the final block; the
        // second does not, so only the body and final block run.
        tryError({ seen += "error:${it.message}" }, { seen += "finally" }) { error("x") }
        tryError(function = { seen += "finally" }) { seen += "ok" }
        assertEquals(listOf("error:x", "finally", "ok", "finally"), seen)
    }

    @Test
    fun timesAreFormatted() {
        // 65 seconds is one minute five; getCountTimeByLong takes milliseconds and shows hours
        // only from one hour on, or always when its flag is true.
        assertEquals("01:05", formatElapsedTime(65))
        assertEquals("01:00:00", getCountTimeByLong(3_600_000))
        assertEquals("59:59", getCountTimeByLong(3_599_000))
        assertEquals("00:01:05", getCountTimeByLong(65_000, true))
        // 1500 ms gives 2, so the conversion does not simply truncate.
        assertEquals(2L, millisecondToSecond(1500))
        // A day's start and end are one day minus one millisecond apart, and the start plus 8 h 30
        // m must match the hour-minute variant.
        val start = ymdToLongTime(2024, 3, 5, true)
        val end = ymdToLongTime(2024, 3, 5, false)
        assertEquals(0L, start % 1000)
        assertEquals(24 * 3600 * 1000L - 1, end - start)
        assertEquals("2024-03-05 00:00", longTimeToStr(start))
        assertEquals(start + (8 * 60 + 30) * 60_000L, ymdHmToLongTime(2024, 3, 5, 8, 30))
        assertEquals("", longTimeToStr(null))
    }

    @Test
    fun sizesAndNumbersAreFormatted() {
        assertEquals("512.0B", 512L.formatLength())
        // 1536 / 1024 = 1.5 KB with two decimals; below 1024 formatLength keeps one decimal while
        // byteLengthToString prints none.
        assertEquals("1.50KB", 1536L.formatLength())
        assertEquals("2.00M", (2L * 1024 * 1024).formatLength())
        assertEquals("1.50KB", 1536L.byteLengthToString())
        assertEquals("100B", 100L.byteLengthToString())
        assertEquals("3.14", 3.14159.keepTwoPoint())
        assertEquals("0.00", "abc".keepTwoPoint())
        assertEquals(BigDecimal("1.235"), BigDecimal("1.2345").keepDecimal(3, java.math.RoundingMode.HALF_UP))
        // 12345 / 10000 = 1.2345 is cut to one decimal with the 万 suffix; values under ten
        // thousand or non-numeric text come back unchanged.
        assertEquals("1.2万", "12345".tenThousandFormat())
        assertEquals("9999", "9999".tenThousandFormat())
        assertEquals("12a", "12a".tenThousandFormat())
        // Commas go every three digits from the right, or from the left when startFromEnd is
        // false, so "1234" becomes "123,4".
        assertEquals("1,234,567", "1234567".insetSplitStr())
        assertEquals("123,456", "123456".insetSplitStr())
        assertEquals("123,4", "1234".insetSplitStr(startFromEnd = false))
    }

    @Test
    fun typeChecksSimilarityDistanceAgeAndCopies() {
        var got: String? = null
        "text".isThis<String> { got = it }
        5.isThis<String> { got = "wrong" }
        assertEquals("text", got)
        assertNull(5.safeGet<String>())
        assertEquals(1f, getStringSimilarityRatio("abc", "abc"), 0.001f)
        // One differing character out of four gives 0.75.
        assertEquals(0.75f, getStringSimilarityRatio("abcd", "abce"), 0.001f)
        // One degree of longitude on the equator is about 111.3 km, allowed within 200 m; equal
        // points at any latitude give exactly 0.
        assertEquals(111_318.0, getDistanceByLatLng(0.0, 0.0, 0.0, 1.0), 200.0)
        listOf(0.74, 7.77, 15.17, 30.34, 36.26, 45.14).forEach { assertEquals(0.0, getDistanceByLatLng(it, 120.0, it, 120.0), 0.0) }
        val today = Calendar.getInstance()
        val year = today[Calendar.YEAR]
        val month = today[Calendar.MONTH] + 1
        val day = today[Calendar.DAY_OF_MONTH]
        // Born thirty years ago today gives 30; with the birthday tomorrow it is still 29. The day
        // < 28 guard keeps day + 1 a valid date in every month.
        assertEquals(30, getAge(year - 30, month, day))
        if (day < 28) assertEquals(29, getAge(year - 30, month, day + 1))
        val original = Point(1, "a")
        val copy = original.copyDeep()
        assertEquals(original, copy)
        assertFalse(original === copy)
    }

    @Test
    fun digestsAndAesRoundTrip() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5())
        // BouncyCastle is registered before the AES helpers run; decrypting text that is not
        // Base64 returns it unchanged.
        Security.addProvider(BouncyCastleProvider())
        val key = "0123456789abcdef"
        val secret = "hello".aesEncrypt(key)
        assertNotEquals("hello", secret)
        assertEquals("hello", secret.aesDecrypt(key))
        assertEquals("not base64!", "not base64!".aesDecrypt(key))
    }

    @Test
    fun gsonHelpersKeepGenericTypes() {
        assertEquals("{\"x\":1,\"label\":\"a\"}", Point(1, "a").toJsonString())
        assertEquals(Point(2, "b"), "{\"x\":2,\"label\":\"b\"}".formJsonString<Point>())
        // The true flag is passed for generic targets such as List<Point> and Box<Point>.
        val list = "[{\"x\":1,\"label\":\"a\"}]".formJsonString<List<Point>>(true)
        assertEquals(Point(1, "a"), list[0])
        // Kotlin's List is covariant, so its Java type shows the wildcard ? extends Point.
        assertEquals("java.util.List<? extends com.calvitec.mvvm.utils.Point>", getRealClassType<List<Point>>().toString())
        assertEquals(Point::class.java, object : ClassType<Point>() {}.type)
        val box = "{\"items\":[{\"x\":3,\"label\":\"c\"}]}".formJsonString<Box<Point>>(true)
        assertEquals(Point(3, "c"), box.items[0])
    }

    @Test
    fun logsOnlyInDebugThroughLogOrLogger() {
        ShadowLog.clear()
        "x".logE { "hidden" }
        // With debug off nothing is logged.
        assertTrue(ShadowLog.getLogs().none { it.msg == "hidden" })
        MvvmConf.isDebug = true
        "x".logV { "v" }
        "x".logI { "i" }
        "x".logD { "d" }
        "x".logW { "w" }
        "x".logE { "e" }
        printStackTrace { IllegalStateException("trace") }
        val logs = ShadowLog.getLogs()
        // Each helper logs at its own level: verbose, info, debug, warn, error.
        assertEquals(listOf(Log.VERBOSE, Log.INFO, Log.DEBUG, Log.WARN, Log.ERROR),
            listOf("v", "i", "d", "w", "e").map { m -> logs.first { it.msg == m }.type })
        LibraryConf.enableLoggerLibrary = true
        // With the logger library enabled and initialised, printIntent and printBundle log each
        // extra as a key/value line.
        initMvvmLib(app)
        "x".printIntent { Intent("act").putExtra("k", "v") }
        "x".printBundle { Bundle().apply { putString("b", "1") } }
        val logger = ShadowLog.getLogs().map { it.msg }
        assertTrue(logger.any { it.contains("key:k value:v") })
        assertTrue(logger.any { it.contains("key:b value:1") })
    }

    @Test
    fun workerChainRunsEachWorkerInOrderBothWays() {
        val chain = ProductObj<String, Int>()
        val plusOne = object : IWorker<String, Int> {
            override fun onWork(chain: IWorker.Chain<String, Int>): Int? =
                chain.getNextOutput(chain.getInput(), (chain.getOutput() ?: 0) + 1)

            override fun onWork(chain: IWorker.Chain<String, Int>, listener: (Int?) -> Unit) =
                chain.getNextOutput(chain.getInput(), (chain.getOutput() ?: 0) + 1, listener)
        }
        val times = object : IWorker<String, Int> {
            override fun onWork(chain: IWorker.Chain<String, Int>): Int? =
                chain.getNextOutput(chain.getInput(), (chain.getOutput() ?: 0) * chain.getInput().toInt())

            override fun onWork(chain: IWorker.Chain<String, Int>, listener: (Int?) -> Unit) =
                chain.getNextOutput(chain.getInput(), (chain.getOutput() ?: 0) * chain.getInput().toInt(), listener)
        }
        chain.addWorker(plusOne)
        chain.addWorker(times)
        // plusOne then times: (10 + 1) × 3 = 33; asynchronously (1 + 1) × 2 = 4, delivered before
        // startAsync returns.
        assertEquals(33, chain.startAwait("3", 10))
        var async: Int? = null
        chain.startAsync("2", 1) { async = it }
        assertEquals(4, async)
        chain.removeWorker(times)
        // Without times only plusOne runs, giving 11; with no workers the initial output 10 comes
        // back.
        assertEquals(11, chain.startAwait("3", 10))
        chain.clearWorkers()
        assertEquals(10, chain.startAwait("3", 10))
    }
}
