/*
 * Provides standalone helpers for app version info, time and size formatting, decimal rounding,
 * signing-certificate digests, fuzzy string matching, launching viewers and APK installers, APK
 * download, MD5 and AES, and animator duration scaling. The Double and Float rounding overloads
 * turn values into text and pass them to the String keepTwoPoint, which rounds with BigDecimal.
 * The private compare and min functions feed getStringSimilarityRatio. The installApk overloads
 * and downloadAndInstallApk route into the generic openers, which launch through an MvvmActivity
 * helper or through startActivity. Many helpers catch failures, return a fallback, and print the
 * stack trace only when MvvmConf.isDebug is set.
 */
package com.calvitec.mvvm.utils

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Base64
import android.util.Log
import android.view.ViewPropertyAnimator
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.orhanobut.logger.Logger
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.MvvmActivity
import com.calvitec.mvvm.utils.file.DownloadToOutputStream
import com.calvitec.mvvm.utils.file.SaveFileType
import com.calvitec.mvvm.utils.file.getFileType
import com.calvitec.mvvm.utils.file.insetFileToContentResolver
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/**
 * 当前应用的包信息
 */
val appVersionPackageInfo by lazy {
    // Evaluated once, on first access of either version value below; flags 0 requests the basic
    // package info only.
    app.packageManager.getPackageInfo(app.packageName, 0)
}

/**
 * 安装的版本号
 */
val appVersionName by lazy {
    appVersionPackageInfo.versionName
}

/**
 * 安装的版本代码
 */
val appVersionCode by lazy {
    // API 28+ reads longVersionCode, which also carries versionCodeMajor in its upper 32 bits;
    // older platforms widen the int versionCode, so both branches yield a Long.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        appVersionPackageInfo.longVersionCode
    } else {
        appVersionPackageInfo.versionCode.toLong()
    }
}

/**
 * 一小时的毫秒数
 */
const val ONE_HOUR_OF_MILLISECOND = (1000 * 60 * 60).toLong()

/**
 * 忽略错误
 */
inline fun tryError(
    noinline handlerError: ((Throwable) -> Unit)? = null,
    noinline function: (() -> Unit)? = null,
    code: () -> Unit
) {
    // Catches Throwable, so Errors are swallowed as well as Exceptions; handlerError receives it
    // after the optional debug stack trace, and function runs in finally whether code succeeded or
    // threw. Because code is inlined, a return inside it leaves the caller, and function still
    // runs.
    try {
        code()
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) {
            e.printStackTrace()
        }
        handlerError?.invoke(e)
    } finally {
        function?.invoke()
    }
}

/**
 * 秒转（00:00:00格式）
 */
fun formatElapsedTime(elapsedSeconds: Long): String {
    // Delegates to the platform formatter, which prints MM:SS below one hour and H:MM:SS from
    // there on, e.g. 3725 gives 1:02:05.
    return DateUtils.formatElapsedTime(elapsedSeconds)
}

/**
 * 毫秒转时长字符串（[00:]00:00格式）
 */
fun getCountTimeByLong(finishTime: Long, isNeedHour: Boolean = finishTime >= ONE_HOUR_OF_MILLISECOND): String {
    // Works in whole seconds and drops leftover milliseconds: 3725000 ms becomes 3725 s, hour 1
    // leaves 125, minute 2 leaves 5, printed as 01:02:05. Each field below 10 is zero-padded.
    var totalTime = (finishTime / 1000).toInt()
    var hour = 0
    var minute = 0
    var second = 0
    if (3600 <= totalTime) {
        hour = totalTime / 3600
        totalTime -= 3600 * hour
    }
    if (60 <= totalTime) {
        minute = totalTime / 60
        totalTime -= 60 * minute
    }
    if (0 <= totalTime) {
        second = totalTime
    }
    val sb = StringBuilder()
    // The default isNeedHour is true only from ONE_HOUR_OF_MILLISECOND upward, so 125000 ms prints
    // 02:05 with no hour field.
    if (isNeedHour) {
        if (hour < 10) {
            sb.append("0").append(hour).append(":")
        } else {
            sb.append(hour).append(":")
        }
    }
    if (minute < 10) {
        sb.append("0").append(minute).append(":")
    } else {
        sb.append(minute).append(":")
    }
    if (second < 10) {
        sb.append("0").append(second)
    } else {
        sb.append(second)
    }
    return sb.toString()
}

/**
 * 时间格式转换
 */
fun longTimeToStr(time: Long?, pattern: String = "yyyy-MM-dd HH:mm"): String {
    // Null yields an empty string rather than a formatted epoch; formatting uses the default
    // locale and the default time zone.
    if (time == null) {
        return ""
    }
    val format = SimpleDateFormat(pattern, Locale.getDefault())
    return format.format(time)
}

/**
 * 年转时间戳
 */
fun ymdToLongTime(year: Int, month: Int, day: Int, isFirst: Boolean): Long {
    // month is 1-based and shifted to Calendar's 0-based field, in the default time zone. isFirst
    // gives the day's first millisecond (00:00:00.000), otherwise its last (23:59:59.999), so the
    // two calls bound a whole day inclusively.
    val calendar = GregorianCalendar()
    if (isFirst) {
        calendar.set(year, month - 1, day, 0, 0, 0)
        // GregorianCalendar starts at the current instant and set(...) leaves milliseconds
        // untouched, so they are set explicitly; otherwise the current millisecond would leak into
        // the result.
        calendar.set(Calendar.MILLISECOND, 0)
    } else {
        calendar.set(year, month - 1, day, 23, 59, 59)
        calendar.set(Calendar.MILLISECOND, 999)
    }
    return calendar.timeInMillis
}

/**
 * 年转时间戳
 */
fun ymdHmToLongTime(year: Int, month: Int, day: Int, hourOfDay: Int, minute: Int): Long {
    val calendar = GregorianCalendar()
    // Same 1-based month shift; seconds and milliseconds are zeroed so the value lands exactly on
    // the minute.
    calendar.set(year, month - 1, day, hourOfDay, minute, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * 转文件大小格式化符串
 */
fun Long?.formatLength(): String {
    // Null gives "0B". Thresholds use binary units: 1536 becomes 1.5, rendered by keepTwoPoint as
    // 1.50KB. Values below 1024 print the Float directly, so 512 shows as 512.0B.
    val size = this?.toFloat() ?: return "0B"
    return if (size < 1024) {
        "${size}B"
    } else if (size < 1024 * 1024) {
        (size / 1024).keepTwoPoint() + "KB"
    } else if (size < 1024 * 1024 * 1024) {
        (size / 1024 / 1024).keepTwoPoint() + "M"
    } else {
        (size / 1024 / 1024 / 1024).keepTwoPoint() + "G"
    }
}

/**
 * 保留两位小数点
 */
fun BigDecimal?.keepTwoPoint(roundingMode: RoundingMode = RoundingMode.HALF_EVEN): String {
    // Null or a throwing setScale both yield "0.00"; otherwise the value is rounded to two places
    // with the given mode, HALF_EVEN by default, so 2.345 gives 2.34 and 2.355 gives 2.36.
    return runCatching {
        if (this == null) "0.00" else {
            this?.setScale(2, roundingMode)?.toString() ?: "0.00"
        }
    }.getOrElse { "0.00" }
}

/**
 * 保留指定位数的小数
 */
fun BigDecimal?.keepDecimal(count: Int, roundingMode: RoundingMode = RoundingMode.HALF_EVEN): BigDecimal? {
    // Unlike keepTwoPoint this keeps a BigDecimal, and null stays null; if setScale throws, the
    // failure is printed when MvvmConf.isDebug is set and the unscaled receiver is returned.
    return runCatching {
        this?.setScale(count, roundingMode)
    }.onFailure {
        if (MvvmConf.isDebug) {
            it.printStackTrace()
        }
    }.getOrElse { this }
}

/**
 * 字节长转字符串
 */
fun Long.byteLengthToString() = when {
    // Uses strict greater-than, so exactly 1024 stays 1024B while 1025 becomes 1.00KB; scaled
    // values go through the Float keepTwoPoint.
    this > 1024 * 1024 * 1024 -> (this.toFloat() / (1024 * 1024 * 1024)).keepTwoPoint() + "G"
    this > 1024 * 1024 -> (this.toFloat() / (1024 * 1024)).keepTwoPoint() + "M"
    this > 1024 -> (this.toFloat() / 1024).keepTwoPoint() + "KB"
    else -> "${this}B"
}

/**
 * 保留两位小数点
 */
fun Double?.keepTwoPoint(roundingMode: RoundingMode = RoundingMode.HALF_EVEN): String {
    if (this == null) {
        return "0.00"
    }
    // Routes through the String overload so BigDecimal parses the decimal text rather than the
    // binary double: 2.675 rounds to 2.68 from its text, although its exact binary value lies just
    // below 2.675.
    return this.toString().keepTwoPoint(roundingMode)
}

/**
 * 保留两位小数点
 */
fun Float?.keepTwoPoint(roundingMode: RoundingMode = RoundingMode.HALF_EVEN): String {
    if (this == null) {
        return "0.00"
    }
    // Float.toString can use exponent notation such as 1.0E10, which BigDecimal parses as well.
    return this.toString().keepTwoPoint(roundingMode)
}

/**
 * 保留两位小数点
 */
fun String?.keepTwoPoint(roundingMode: RoundingMode = RoundingMode.HALF_EVEN): String {
    return runCatching {
        if (this == null) "0.00" else {
            // Text that BigDecimal cannot parse, such as an empty or non-numeric string, throws
            // and falls back to "0.00".
            BigDecimal(this).setScale(2, roundingMode)?.toString() ?: this
        }
    }.getOrElse {
        "0.00"
    }
}


/**
 * 毫秒转秒
 */
fun millisecondToSecond(millisecond: Long): Long {
    // Divides as a double and rounds half-even to whole seconds: 1500 ms gives 2, 2500 ms gives 2,
    // 2600 ms gives 3.
    val number = BigDecimal(millisecond / 1000.0)
        .setScale(0, RoundingMode.HALF_EVEN)
    return number.toLong()
}


/**
 * 是不是这个对象
 */
inline fun <reified Obj> Any?.isThis(isThis: (Obj) -> Unit) {
    // The reified type check runs the block only when the receiver is an Obj; null matches only
    // when Obj is itself nullable.
    val any = this
    if (any is Obj) {
        isThis(any)
    }
}

/**
 * 安全转换
 */
inline fun <reified Obj> Any?.safeGet(): Obj? {
    // Returns null instead of throwing ClassCastException when the receiver is not an Obj.
    return this as? Obj
}


/**
 * 检索本应用的Key Hash
 */
fun Context.getAppKeyHash(): List<String> {
    // On API 28+ the signers come from signingInfo, before that from the signatures array. Each
    // certificate's bytes are hashed with SHA-1 and Base64-encoded with DEFAULT flags, which
    // append a line break. A failure leaves the list empty or partly filled.
    val keyHashList = ArrayList<String>()
    runCatching {
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo?.apkContentsSigners
            else packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNATURES
            ).signatures
        signatures?.forEach { signature ->
            val md = MessageDigest.getInstance("SHA1")
            md.update(signature.toByteArray())
            val keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT)
            keyHashList.add(keyHash)
        }
    }.onFailure {
        if (MvvmConf.isDebug) {
            it.printStackTrace()
        }
    }
    return keyHashList
}

/**
 * 获取证书 - SHA1
 */
fun Context.getAppSHA1(): List<String>? {
    return getMessageDigest("SHA1")
}

/**
 * 获取证书 - SHA256
 */
fun Context.getAppSHA256(): List<String>? {
    return getMessageDigest("SHA256")
}


/**
 * 获取证书
 */
fun Context.getMessageDigest(algorithm: String): List<String>? {
    // Same signer lookup as getAppKeyHash, but each digest is rendered as uppercase two-digit hex
    // bytes joined by colons, e.g. bytes 0x0A and 0xFF give 0A:FF. The result is never null; a
    // failure returns the digests collected so far.
    val digests = ArrayList<String>()
    runCatching {
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo?.apkContentsSigners
            else packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNATURES
            ).signatures
        signatures?.forEach {
            val cert = it.toByteArray()
            val md = MessageDigest.getInstance(algorithm)
            val publicKey = md.digest(cert)
            val hexString = StringBuffer()
            for (b in publicKey) {
                val appendString =
                    Integer.toHexString(0xFF and b.toInt()).uppercase(Locale.US)
                if (appendString.length == 1) hexString.append("0")
                hexString.append(appendString)
                hexString.append(":")
            }
            val result = hexString.toString()
            // Drops the colon appended after the last byte.
            val digest = result.substring(0, result.length - 1)
            digests.add(digest)
        }
    }.onFailure {
        if (MvvmConf.isDebug) {
            it.printStackTrace()
        }
    }
    return digests
}


/**
 * 私用的比对
 */
private fun compare(str: String, target: String): Int {
    // Computes edit distance, where insertions, deletions and substitutions each cost 1, in an
    // (n+1)x(m+1) table; d[i][j] is the distance between the first i chars of str and the first j
    // chars of target. An empty side returns the other side's length directly.
    val n: Int = str.length
    val m: Int = target.length
    val d = Array(n + 1) { IntArray(m + 1) }
    var i: Int // 遍历str的
    var j: Int // 遍历target的
    var ch1: Char // str的
    var ch2: Char // target的
    var temp: Int // 记录相同字符,在某个矩阵位置值的增量,不是0就是1
    if (n == 0) {
        return m
    }
    if (m == 0) {
        return n
    }
    i = 0
    while (i <= n) {
        // 初始化第一列
        d[i][0] = i
        i++
    }
    j = 0
    while (j <= m) {
        // 初始化第一行
        d[0][j] = j
        j++
    }
    i = 1
    while (i <= n) { // 遍历str
        ch1 = str[i - 1]
        // 去匹配target
        j = 1
        while (j <= m) {
            ch2 = target[j - 1]
            // Chars count as equal when identical or when their codes differ by exactly 32, which
            // covers ASCII letter case, so 'a' matches 'A' at cost 0.
            temp = if (ch1 == ch2 || ch1.code == ch2.code + 32 || ch1.code + 32 == ch2.code) {
                0
            } else {
                1
            }
            // 左边+1,上边+1, 左上角+temp取最小
            d[i][j] = min(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + temp)
            j++
        }
        i++
    }
    return d[n][m]
}

/**
 * 私用的比对
 */
private fun min(oldOne: Int, two: Int, three: Int): Int {
    // When two is smaller, also() reassigns one to it, so one holds the smaller of the first two
    // before the comparison with three; e.g. (5, 3, 4) sets one to 3 and returns 3.
    var one = oldOne
    val smaller = if (one < two) one else two.also { one = it }
    return if (smaller < three) one else three
}


/**
 * 获取相似度
 */
fun getStringSimilarityRatio(str: String, target: String): Float {
    // Normalises the distance by the longer length: kitten against sitting has distance 3 and
    // longer length 7, giving 1 - 3/7 ≈ 0.571; identical strings give 1.
    return 1 - compare(str, target) / str.length.coerceAtLeast(target.length).toFloat()
}


/**
 * 安装一个APK文件
 */
fun Context?.installApk(oldFile: File?) {
    // Both installApk overloads only fix the APK MIME type and hand off to the generic openers.
    openFileByOtherApp(oldFile, "application/vnd.android.package-archive")
}

/**
 * 安装一个APK文件
 */
fun Context?.installApk(uri: Uri?) {
    openUriByOtherApp(uri, "application/vnd.android.package-archive")
}

/**
 * 打开一个Uri
 */
fun Context?.openUriByOtherApp(
    uri: Uri?,
    type: String? = null,
    onResult: ((ActivityResult?, Int) -> Unit)? = null
) {
    // Does nothing when the uri or the context is null. FLAG_ACTIVITY_NEW_TASK lets a non-activity
    // context, such as the application, start the viewer.
    if (uri == null || this == null) {
        return
    }
    val intent = Intent(Intent.ACTION_VIEW)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        //数据是使用Intent.setDataAndType形式添加的，那么接收数据Uri所指的数据的应用程序对该Uri来说就是临时的，并且将一直保存到接收组件的生命周期结束为止，那个时候再被授权则视为非法。
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, type)
    } else {
        intent.setDataAndType(uri, type)
    }
    // Inside an MvvmActivity the launch goes through navigateForResultHelper, and the (code, data)
    // callback is wrapped in an ActivityResult for onResult; any other context uses startActivity,
    // and onResult is never invoked.
    if (this is MvvmActivity) {
        navigateForResultHelper.navigateForResult(intent, null) { code, data -> onResult?.invoke(ActivityResult(code, data), code) }
    } else {
        startActivity(intent)
    }
}

/**
 * 打开一个文件
 */
fun Context?.openFileByOtherApp(
    filePath: String?,
    type: String? = getFileType(filePath)?.mimeType,
    onResult: ((ActivityResult?, Int) -> Unit)? = null
) {
    // The default type comes from getFileType of the path; a null path returns early, and a null
    // context is handled by the File overload.
    if (filePath == null) {
        return
    }
    openFileByOtherApp(File(filePath), type, onResult)
}

/**
 * 打开一个文件
 */
fun Context?.openFileByOtherApp(
    oldFile: File?,
    type: String? = getFileType(oldFile?.path)?.mimeType,
    onResult: ((ActivityResult?, Int) -> Unit)? = null
) {
    if (oldFile == null || this == null) {
        return
    }
    // A missing file is looked for by name in the app's Downloads dir; if it is not there either,
    // there is nothing to open.
    val file = if (oldFile.exists()) {
        oldFile
    } else {
        File("${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path}/${oldFile.name}").takeIf { it.exists() } ?: return
    }
    val intent = Intent(Intent.ACTION_VIEW)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From API 24 a file Uri passed to another app raises FileUriExposedException, so a
        // content Uri is issued through FileProvider. The authority must match a provider declared
        // as packageName.fileprovider, and getUriForFile throws IllegalArgumentException for a
        // file outside its configured paths.
        val apkUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        //数据是使用Intent.setDataAndType形式添加的，那么接收数据Uri所指的数据的应用程序对该Uri来说就是临时的，并且将一直保存到接收组件的生命周期结束为止，那个时候再被授权则视为非法。
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(apkUri, type)
    } else {
        // Older platforms accept a plain file Uri.
        intent.setDataAndType(Uri.fromFile(file), type)
    }
    if (this is MvvmActivity) {
        navigateForResultHelper.navigateForResult(intent, null) { code, data -> onResult?.invoke(ActivityResult(code, data), code) }
    } else {
        startActivity(intent)
    }
}


/**
 * 下载并安装来自网络的APk
 */
fun AppCompatActivity?.downloadAndInstallApk(
    scope: CoroutineScope,
    url: String,
    displayName: String,
    listener: ((Uri, DownloadToOutputStream) -> Unit)? = null
) {
    // A null activity, a null Uri from insetFileToContentResolver, or an output stream that cannot
    // be opened each stop the method before any download starts.
    if (this == null) return
    val uri = insetFileToContentResolver(
        SaveFileType.Download,
        "application/vnd.android.package-archive",
        displayName,
        SaveFileType.Download.path, null
    ) ?: return
    val stream = app.contentResolver.openOutputStream(uri) ?: return
    // The stream from the app-wide content resolver is handed to DownloadToOutputStream together
    // with the scope and url.
    val helper = DownloadToOutputStream(scope, url, stream)
    // The listener receives the Uri and the helper before the completion listener is set and
    // before start(), so anything it registers on the helper is in place ahead of the download.
    listener?.invoke(uri, helper)
    // On completion the same content Uri is opened with the APK MIME type through installApk(Uri).
    helper.setOnCompleteListener {
        installApk(uri)
    }
    helper.start()
}


/**
 * 把文件的uri转化成文件
 */
fun Context?.getFileFromContentUri(contentUri: Uri?): File? {
    // Returns null for a null context or Uri, a failed query, a result with no rows, or a null
    // DATA value.
    if (this == null) {
        return null
    }
    if (contentUri == null) {
        return null
    }
    var filePath: String? = null
    var fileName: String? = null
    val contentResolver: ContentResolver = contentResolver
    // The DATA column holds a filesystem path, and the returned File is built from it.
    val filePathColumn: Array<String> = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
    val cursor: Cursor? = contentResolver.query(contentUri, filePathColumn, null, null, null)
    if (cursor != null) {
        // closed however the reading ends; no row gives no file
        cursor.use {
            if (!it.moveToFirst()) return null
            filePath = it.getString(it.getColumnIndex(filePathColumn[0]))
            fileName = it.getString(it.getColumnIndex(filePathColumn[1]))
        }
        if (filePath != null) {
            return File(filePath)
        }
    }
    return null
}


/**
 * 万进制格式化
 */
fun String?.tenThousandFormat(text: String = "万", decimalCount: Int = 1): String {
    // Null gives an empty string. Empty text and text with any non-digit character, such as a sign
    // or a decimal point, is returned unchanged, as is any value below 10000.
    if (this == null) {
        return ""
    }
    if (this.isEmpty() || !TextUtils.isDigitsOnly(this)) {
        return this
    }
    val doubleValue = this.toDouble()
    if (doubleValue < 10000) {
        return this
    }
    // Divides by 10000 and rounds half-even to decimalCount places: "123456" becomes 12.3456,
    // rounded to 12.3 and printed as 12.3万.
    val format = BigDecimal.valueOf(doubleValue / 10000).keepDecimal(decimalCount)
        ?.toString()?:""
    return "$format${text}"
}


/**
 * 在指定位置插入字符串
 *
 * @param splitCount 每多少位插入一次
 * @param splitStr 插入的字符串
 * @param startFromEnd 是否从末尾开始
 */
fun String?.insetSplitStr(
    splitCount: Int = 3,
    splitStr: String = ",",
    startFromEnd: Boolean = true
): String {
    // Null gives an empty string. splitCount must be positive because it is used as a divisor. n1
    // is the length of the partial group, n2 the number of full groups, and insetOff shifts later
    // insert positions past the separators already added.
    if (this == null) {
        return ""
    }
    val numStr: StringBuilder = StringBuilder(this)
    val count: Int = numStr.length
    val n1: Int = count % splitCount
    val n2: Int = count / splitCount
    var insetCount: Int = 0
    var insetOff: Int = 0
    val splitStrCount: Int = splitStr.length
    var i = 0
    // From the end, the short group leads: "1234567" has n1 1 and n2 2, so it inserts at 1, then
    // at 1+3+1, giving 1,234,567. When n1 is 0 the i == 0 skip avoids a leading separator, so
    // "123456" gives 123,456.
    if (startFromEnd) {
        while (i < n2) {
            if (n1 != 0 || i != 0) {
                numStr.insert(n1 + i * splitCount + insetOff, splitStr)
                insetCount++
                insetOff = insetCount * splitStrCount
            }
            i++
        }
    } else {
        // From the start, full groups lead and the short group trails: "1234567" inserts at 3,
        // then at 3+3+1, giving 123,456,7. When n1 is 0 the last full group is skipped, which
        // avoids a trailing separator.
        while (i < n2) {
            if (n1 != 0 || i != n2 - 1) {
                numStr.insert(splitCount + i * splitCount + insetOff, splitStr)
                insetCount++
                insetOff = insetCount * splitStrCount
            }
            i++

        }
    }
    return numStr.toString()
}

/**
 * 地球半径（公里、英里、海里）
 */
private val EARTHS_RADIUS = doubleArrayOf(6378.1, 3963.1676, 3443.89849)

/**
 * 计算两个经纬度之间的距离(米)
 */
fun getDistanceByLatLng(
    startLatitude: Double,
    startLongitude: Double,
    endLatitude: Double,
    endLongitude: Double
): Double {
    // Converts degrees to radians, applies the spherical law of cosines, and multiplies the
    // central angle by the kilometre radius at index 0; the factor 1000 turns kilometres into
    // metres. One degree of longitude on the equator gives 0.017453 × 6378.1 ≈ 111.32 km, about
    // 111319 m.
    val Lat1 = Math.PI / 180 * startLatitude
    val Lat2 = Math.PI / 180 * endLatitude
    val Long1 = Math.PI / 180 * startLongitude
    val Long2 = Math.PI / 180 * endLongitude
    // rounding can take the cosine a little past 1 for the same point, which acos cannot take
    val S = acos(
        (sin(Lat1) * sin(Lat2) + cos(Lat1) * cos(Lat2) * cos(Long2 - Long1)).coerceIn(-1.0, 1.0)
    ) * EARTHS_RADIUS[0]
    return S * 1000
}


/**
 * 根据年月日获取年龄
 */
fun getAge(year: Int, month: Int, day: Int): Int {
    // month and day are 1-based and compared with Calendar's 0-based month plus 1. The year
    // difference drops by one while the birthday is still ahead this year: when the current month
    // is 5 and the day is 10, month 5 day 12 counts one year less than month 5 day 8.
    val currentTime = Calendar.getInstance()
    val yearNow = currentTime[Calendar.YEAR] //得到当前的年份
    val monthNow = currentTime[Calendar.MONTH] + 1 //得到当前月份
    val dayOfMonthNow = currentTime[Calendar.DAY_OF_MONTH] //得到当前的日期
    var age = yearNow - year
    if (month == monthNow) { // 同月 判断day
        if (day > dayOfMonthNow) {
            age--
        }
    } else if (month > monthNow) age--
    return abs(age)
}


/**
 * 深度拷贝一个对象
 */
fun <T : Serializable> T.copyDeep(): T {
    // Serialises the whole object graph into memory and reads it back, so every referenced object
    // must be Serializable; serialisation errors are not caught and reach the caller. The elapsed
    // milliseconds are logged only when MvvmConf.isDebug is set, through Logger when
    // LibraryConf.enableLoggerLibrary is on, and through Log.i otherwise.
    val startTime = System.currentTimeMillis()
    val baos = ByteArrayOutputStream()
    val out = ObjectOutputStream(baos)
    out.writeObject(this)
    out.close()
    val ins = ObjectInputStream(ByteArrayInputStream(baos.toByteArray()))
    val copy: T = ins.readObject() as T
    ins.close()
    val end = System.currentTimeMillis()
    if (MvvmConf.isDebug) {
        val tag = this.javaClass.name
        val s = "深度拷贝\"${this.javaClass.simpleName}\"花费时间：${end - startTime}"
        if (LibraryConf.enableLoggerLibrary) {
            Logger.i(s)
        } else {
            Log.i(tag, s)
        }
    }
    return copy
}


/**
 * MD5 摘要
 */
fun String.md5(): String {
    // Hashes the UTF-8 bytes and renders each of the 16 digest bytes as two lowercase hex digits,
    // giving 32 characters: byte -1 becomes 255, written ff, and byte 10 becomes 0a. An
    // unavailable algorithm yields an empty string.
    try {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(this.toByteArray(Charsets.UTF_8))
        val sb = StringBuffer()
        var tmp = 0
        for (i in digest.indices) { // 将计算的值转换成Hex形式
            tmp = digest[i].toInt()
            if (tmp < 0) {
                tmp += 256
            }
            if (tmp < 16) {
                sb.append("0")
            }
            sb.append(Integer.toHexString(tmp))
        }
        return sb.toString()
    } catch (e: NoSuchAlgorithmException) {
        if (MvvmConf.isDebug) {
            e.printStackTrace()
        }
    }
    return ""
}

/**
 * AES 解密
 */
fun String.aesDecrypt(key: String): String {
    // Expects Base64 text of AES/ECB output with PKCS7 padding. The key's UTF-8 bytes are used as
    // the raw AES key, so they must be 16, 24 or 32 bytes long. Any failure, such as a wrong key
    // size, bad Base64 or bad padding, returns the input unchanged; decrypted text is trimmed of
    // surrounding whitespace.
    return try {
        val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec)
        val msgBytes = cipher.doFinal(Base64.decode(this, Base64.DEFAULT))
        String(msgBytes, Charsets.UTF_8).trim()
    } catch (e: Exception) {
        if (MvvmConf.isDebug) {
            e.printStackTrace()
        }
        this
    }
}

/**
 * AES 加密
 */
fun String.aesEncrypt(key: String): String {
    // Mirrors aesDecrypt with the same key rules. DEFAULT Base64 output ends with a line break,
    // which trim removes. On failure the plaintext itself is returned.
    return try {
        val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        val msgBytes = cipher.doFinal(this.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(msgBytes, Base64.DEFAULT).trim()
    } catch (e: Exception) {
        if (MvvmConf.isDebug) {
            e.printStackTrace()
        }
        this
    }

}


/**
 * 去除Android动画时长的影响
 */
@SuppressLint("SoonBlockedPrivateApi")
fun ViewPropertyAnimator?.disEnableSystemAnimDurationScale() {
    // Reads the private mAnimatorMap by reflection and resets the duration scale for each
    // ValueAnimator key. A null receiver, a missing field or any reflection error is ignored, and
    // errors are printed only when MvvmConf.isDebug is set.
    if (this == null) {
        return
    }
    runCatching {
        val field = ViewPropertyAnimator::class.java.getDeclaredField("mAnimatorMap")
        field.isAccessible = true
        (field.get(this) as? HashMap<*, *>)?.keys?.forEach {
            if (it is ValueAnimator) {
                disEnableSystemAnimDurationScale(it)
            }
        }
    }.onFailure {
        if (MvvmConf.isDebug) {
            it.printStackTrace()
        }
    }
}

/**
 * 去除Android动画时长的影响
 */
@SuppressLint("SoonBlockedPrivateApi")
fun disEnableSystemAnimDurationScale(anim: ValueAnimator?) {
    val cls = ValueAnimator::class.java
    // Below API 29 the scale is the static sDurationScale, set on a null receiver, so it becomes 1
    // for every ValueAnimator in the process and anim is not needed. From API 29 the per-instance
    // mDurationScale of anim is set instead, and a null anim changes nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        runCatching {
            val sDurationScale = cls.getDeclaredField("sDurationScale")
            sDurationScale.isAccessible = true
            sDurationScale.set(null, 1f)
        }.onFailure {
            if (MvvmConf.isDebug) {
                it.printStackTrace()
            }
        }
    } else if (anim != null) {
        runCatching {
            val mDurationScale = cls.getDeclaredField("mDurationScale")
            mDurationScale.isAccessible = true
            mDurationScale.set(anim, 1f)
        }.onFailure {
            if (MvvmConf.isDebug) {
                it.printStackTrace()
            }
        }
    }

}
