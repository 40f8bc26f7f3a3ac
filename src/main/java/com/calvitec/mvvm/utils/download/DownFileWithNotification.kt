/*
 * Runs one download at a time through DownloadHelper and mirrors it in a system notification.
 * startDown stores the context and intents, starts the helper with this object as its listener,
 * and posts an ongoing notification whose builder is kept for progress updates. Progress callbacks
 * on the IO thread redraw that builder's bar. Completion, error and both kinds of cancellation go
 * to stopDown, which cancels the helper, removes the notification and its channel, and drops the
 * stored references so another download can start.
 */
package com.calvitec.mvvm.utils.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calvitec.mvvm.utils.activity.getResString

/**
 * @describe: 多任务：直接用list<DownloadHelper> 或 mapList<downloadHelper,notificationId>去一次启动并管理即可;停止,再建一个单独的方法去处理即可
 **/

open class DownFileWithNotification: DownListener() {
    private var downloadHelper: DownloadHelper? = null
    private var NOTIFICATION_ID: Int = 0
    private var context: Context? =  null
    private var build: NotificationCompat.Builder? = null
    private lateinit var notificationManager: NotificationManager
    private var clickIntent: PendingIntent? = null
    private var cancelIntent: PendingIntent? = null

    var notifyTitle: String = "正在下载新版本..." //标题
    var notifyContent: String = "下载的应用名"//内容 ：显示下载名字
    /**
     * Copied from notifyContent when the object is created, so setting notifyContent later does
     * not change the channel name.
     */
    var notifyChannelTitle: String = notifyContent//渠道：一般渠道名和内容保持一致，这样就像同一个通知（不懂的话），不然两个通知（混淆用户）
    /**
     * Must resolve to a BitmapDrawable, because sendNotify casts it for the large icon and the
     * cast would throw otherwise.
     */
    var iconRes: Int = 17301634//图标
    var downloadCompleteListener: ((DownloadBean?)->Unit)? = null//下载完成监听

    /**
     * 启动下载
     *   @param pathType ：使用路：Environment.DIRECTORY_PICTURES
     * 返回true ，则开始下载(false则是已经在下载)
     */
    fun startDown(context: Context?, url :String, notificationId :Int, clickIntent: PendingIntent?, cancelIntent :PendingIntent?
                  ,fileName: String
                  ,pathType :String = Environment.DIRECTORY_DOWNLOADS
                  ,midPath: String? = null
                  , isDownWhenExist :Boolean = false
    ) :Boolean{
        // A non-null helper means a download is in progress, so a second call returns false and
        // leaves all state unchanged.
        if(downloadHelper == null) {
            this.context = context
            this.NOTIFICATION_ID = notificationId
            this.clickIntent = clickIntent
            this.cancelIntent = cancelIntent

            val helper = DownloadHelper().apply {
                setOverlayFile(isDownWhenExist)//下载时，是否覆盖原文件
                setPathType(pathType, midPath)//使用路：Environment.DIRECTORY_PICTURES
                // The download starts before build is assigned, so updateNotify's null check skips
                // any progress that arrives that early.
                start(url,fileName, this@DownFileWithNotification)
            }
            // notificationManager is lateinit and is set only here; stopDown reaches clearNotify
            // only while a helper exists, which means this line has already run.
            notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            build = sendNotify()
            downloadHelper = helper
            return true
        }
        return false
    }

    override fun onComplete(result: DownloadBean?) {
        super.onComplete(result)
        // stopDown runs before the listener, so downloadHelper is already null and the listener
        // may call startDown again.
        stopDown()
        downloadCompleteListener?.invoke(result)
    }

    override fun onError(error: Throwable) {
        super.onError(error)
        stopDown()
    }

    override fun onCancelled() {
        super.onCancelled()
        stopDown()
    }
    override fun onCancelled(result: DownloadBean?) {
        super.onCancelled(result)
        stopDown()
    }


    fun stopDown(){
        if(downloadHelper != null) {
            downloadHelper?.cancel()
            downloadHelper = null
            //取消通知
            clearNotify(NOTIFICATION_ID)
            context = null
            clickIntent = null
            cancelIntent = null
        }
    }

    //更新 所用
    override fun onProgressUpdateInIoThread(downloadSize: Long, totalSize: Long, progress: Long) {
        super.onProgressUpdateInIoThread(downloadSize, totalSize, progress)
        updateNotify(progress)
    }

    //更新进度
    private fun updateNotify(progress: Long){
        build?.let{
            //更新进度
            it.setProgress(100, progress.toInt(), false)
            // Notify and cancel both use the class's simple name as tag together with
            // NOTIFICATION_ID, so this replaces the same notification instead of adding a new one.
            notificationManager.notify(javaClass.simpleName, NOTIFICATION_ID, it.build())//更新
        }
    }

    //发送通知
    private fun sendNotify(): NotificationCompat.Builder{
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // The channel ID is the notification ID as text, and clearNotify deletes the channel by
        // the same string.
        val builder = NotificationCompat.Builder(context!!, NOTIFICATION_ID.toString())
            .setSmallIcon(17301633)//显示在通知栏上面的小图标（不是转圈圈那里的图标）
            .setContentTitle(notifyTitle)//标题
            .setDefaults(NotificationCompat.DEFAULT_ALL)//使用默认的声音、振动和灯光
            .setContentText(notifyContent)//内容

            .setLargeIcon((ContextCompat.getDrawable(context!!, iconRes) as BitmapDrawable).bitmap)//显示在右则拖拽前的大图标
            .setAutoCancel(false)//是否自动取消
            .setProgress(100,0,true)//不确定进度
            .setSound(defaultSoundUri)
            .setOngoing(true)//true - 通知不可取消 false - 通知可取消
            .setContentIntent(clickIntent)//点击通知时的Intent
            .setShowWhen(true)
            .setTicker(notifyTitle)//刚发送通知信息时在状态栏上闪现的内容
        if(cancelIntent!= null)builder.addAction(17301560, getResString(android.R.string.cancel), cancelIntent!!)

        // Android 8.0（API 级别 26）及更高版本要求在创建和使用通知之前先创建一个 NotificationChannel 对象
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before the notify call below, or the notification is not
            // shown on these versions.
            val channel = NotificationChannel(NOTIFICATION_ID.toString(), notifyChannelTitle, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(javaClass.simpleName, NOTIFICATION_ID,builder.build())

        return builder
    }
    private fun clearNotify(id: Int) {
        notificationManager.cancel(javaClass.simpleName, id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel(id.toString())
        }
    }
}
