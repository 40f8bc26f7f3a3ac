/*
 * Downloads a URL into a file under the app's external files directory on a background
 * AsyncThread, reporting byte progress and errors through that task. Chained setters choose the
 * directory type, an optional subpath and whether an existing file is overwritten; these must be
 * set before start, which reads the path getter once and hands it to the task. The task runs
 * startDownload with that directory, which cleans the file name, may return an existing file
 * without any network call, and otherwise streams the response to disk. The body is wrapped in
 * ProgressResponseBody so that a read failure reaches downloadTask.onError and cancels the call.
 */
package com.calvitec.mvvm.utils.download

import android.os.Environment

import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app
import com.calvitec.mvvm.utils.net.OkHttpCertUtils
import com.calvitec.mvvm.utils.thread.AsyncThread

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Request

/**
 * desc :下载文件管理类
 */
class DownloadHelper {

    //文件路径类型
    private var fileType: String = Environment.DIRECTORY_DOWNLOADS
    //自定义中间路径
    private var midPath: String? = null
    //是否覆盖式下载
    private var isOverlayFile = false

    //异步任务管理类
    internal lateinit var downloadTask: AsyncThread<String, Long, DownloadBean?>
    //当前下载对象
    private var downloadCall: Call? = null
    //文件名过滤列表
    private val nameFilter: List<String> = listOf("?","*",":","\\","/","|")

    //下载目标文件对象
    private var _downloadFile: File? = null


    /**
     * 设置文件存放路径
     * @param type 路径类型:Environment.DIRECTORY_* **Environment.DIRECTORY_MUSIC
     * @param midPath 中间子路径,如:myFile/upload
     * */
    fun setPathType(type:String, midPath:String? = null):DownloadHelper{
        this.fileType = type
        this.midPath = midPath
        return this
    }

    /**
     * 如果目标已存在,是否执行覆盖式下载(如果为false,则直接返回目标文件对象)
     * */
    fun setOverlayFile(overlayFile:Boolean):DownloadHelper{
        this.isOverlayFile = overlayFile
        return this
    }

    /**
     * 开始下载
     * */
    fun start(url: String, fileName: String,call: DownListener) {
        // The lambda receives the arguments given to downloadTask.start, here only the directory,
        // so startDownload reads it as params[0].
        downloadTask = AsyncThread(false,call) {
            startDownload(it, fileName,url)
        }
        // path is read now, so later setPathType calls do not affect a download already started.
        downloadTask.start(path)
    }

    /**
     * 取消下载
     * */
    fun cancel() {
        downloadCall?.cancel()
        // downloadTask is lateinit, so cancel may only be called after start has assigned it.
        downloadTask.cancel(true)
    }

    /**
     * 获取下载的文件对象
     * */
    fun getDownloadFile() = _downloadFile

    /**
     * 删除已下载的文件
     * */
    fun deleteDownloadFile() {
        if (getDownloadFile()?.exists() == true) {
            getDownloadFile()?.delete()
        }
    }

    private fun startDownload(params: Array<out String>,fileName:String,url:String): DownloadBean? {
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        val dir = params[0]
        val dirFile = File(dir)
        if (!dirFile.exists())dirFile.mkdirs()

        // Only leading slashes are trimmed and spaces removed, then every filtered character
        // becomes '_', e.g. "/my file?.apk" gives "myfile_.apk" and "a/b.txt" gives "a_b.txt".
        var fileNameTemp = fileName.trimStart('/').replace(" ","")
        for(it in nameFilter){
            fileNameTemp = fileNameTemp.replace(it,"_")
        }

        // The trailing slash is trimmed so that "/x/" and "/x" both give "/x/name".
        val path = "${dir.trimEnd('/')}/${fileNameTemp}"
        val file =File(path)
        // The target is recorded before any network work, so getDownloadFile and
        // deleteDownloadFile see it even after an early return or a failure.
        _downloadFile = file
        return try {
            if (file.exists()) {
                if(!isOverlayFile){
                    // Without overwrite, the existing file is returned with its current length and
                    // no request is made.
                    return DownloadBean(fileName,url,file,path,file.length(),false)
                }
                file.delete()
            }

            val  clientBuilder = OkHttpCertUtils.createCertOkHttpBuilder()
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(5, TimeUnit.MINUTES)
            val client = clientBuilder.addNetworkInterceptor {
                val originalResponse = it.proceed(it.request())
                val responseBody = originalResponse.body
                return@addNetworkInterceptor originalResponse.newBuilder()
                    .body(ProgressResponseBody(responseBody!!) {
                        downloadTask.onError(it)
                        cancel()
                    }).build()
            }.build()

            val downRequest = Request.Builder().url(url).build()
            downloadCall = client.newCall(downRequest)
            val response = downloadCall?.execute()
            // Any status other than exactly 200, or a null response, is reported as an error; the
            // response is closed and null is returned.
            if(response?.code != 200){
                downloadTask.onError(Throwable("httpError:code:${response?.code},message:${response?.message}"))
                response?.close()
                cancel()
                return null
            }

            val input = response.body!!.byteStream()
            inputStream = input

            // OkHttp reports -1 when the length is unknown; the percentage then stays 0.
            val total = response.body!!.contentLength()
            val output = FileOutputStream(file)
            outputStream = output

            val buf = ByteArray(1024)
            var downloadSize = 0L
            var iLen = input.read(buf)
            while (iLen > -1) {
                output.write(buf, 0, iLen)
                downloadSize += iLen
                // Integer percentage, e.g. 512000 of 1024000 bytes gives 50.
                downloadTask.setProgress(downloadSize, total, if (total > 0) downloadSize * 100 / total else 0)
                iLen = input.read(buf)
            }
            DownloadBean(fileName,url,file,path,total,true)
        } catch (t: Throwable) {
            // Any failure, including the IOException from a cancelled call, deletes the partial
            // file so a later run does not mistake it for a finished download.
            if(file.exists()){ file.delete() }
            if (MvvmConf.isDebug){ t.printStackTrace() }
            null
        } finally {
            // The finally block also runs for the early returns above, where both streams are
            // still null.
            inputStream?.close()
            outputStream?.flush()
            outputStream?.close()
        }
    }

    /**
     * Example: files dir ".../files/Download" with midPath "/myFile/upload" gives
     * ".../files/Download/myFile/upload".
     */
    private val path: String
        get() {
            val file = app.getExternalFilesDir(fileType)
            return if(midPath.isNullOrEmpty()){
                file!!.path
            }else{
                "${(file!!.path).trimEnd('/')}/${midPath!!.trimStart('/')}"
            }
        }
}
