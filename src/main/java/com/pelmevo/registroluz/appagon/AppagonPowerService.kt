/*
 * Runs a foreground service that keeps a PowerReceiver registered for charger connect and
 * disconnect broadcasts. The companion configure starts or stops the service, but only starts it
 * when AppagonRuntime.allowed is true. onCreate posts the notification and registers the receiver,
 * onStartCommand stops the service if AppagonStore reports auto-detection off, and onDestroy
 * unregisters that same receiver.
 */
package com.pelmevo.registroluz.appagon

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder

class AppagonPowerService : Service() {
  private var powerReceiver: PowerReceiver? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    // This call comes first in onCreate, right after the channel exists, because a service started
    // with startForegroundService must enter the foreground promptly.
    startForeground(NOTIFICATION_ID, notification())

    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_POWER_CONNECTED)
      addAction(Intent.ACTION_POWER_DISCONNECTED)
    }
    // The instance is kept so that onDestroy unregisters exactly the receiver registered here.
    PowerReceiver().also {
      powerReceiver = it
      // From Android 13 a dynamically registered receiver needs an explicit export flag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(it, filter, Context.RECEIVER_EXPORTED)
      } else {
        @Suppress("DEPRECATION") registerReceiver(it, filter)
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This check runs on every start, including sticky restarts with a null intent. NOT_STICKY
    // keeps the system from recreating a service that has nothing to do.
    if (!AppagonStore.isAutoDetectEnabled(this)) {
      stopSelf()
      return START_NOT_STICKY
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    powerReceiver?.let {
      // unregisterReceiver throws when the receiver is not registered, and the error is ignored so
      // teardown always completes.
      try { unregisterReceiver(it) } catch (_: Exception) {}
    }
    powerReceiver = null
    super.onDestroy()
  }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Detección del cargador",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "Mantiene activa la detección de conexión y desconexión del cargador."
      setShowBadge(false)
    }
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  private fun notification(): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    builder
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("APPagon")
      .setContentText("Detección del cargador activa")
      .setOngoing(true)

    // A missing launch intent leaves the notification without a tap action.
    packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }?.let { launchIntent ->
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      builder.setContentIntent(PendingIntent.getActivity(this, 47003, launchIntent, flags))
    }
    return builder.build()
  }

  companion object {
    private const val NOTIFICATION_ID = 47001
    private const val CHANNEL_ID = "appagon_charger_detection"

    /**
     * Enabling is ignored when AppagonRuntime.allowed is false, while disabling always stops the
     * service. The auto-detect setting is checked later, in onStartCommand.
     */
    fun configure(context: Context, enabled: Boolean) {
      if (enabled && !AppagonRuntime.allowed(context)) return
      val intent = Intent(context, AppagonPowerService::class.java)
      if (enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
      } else {
        context.stopService(intent)
      }
    }
  }
}
