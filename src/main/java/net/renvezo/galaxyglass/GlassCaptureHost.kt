/*
 * Wires glass effects into the recorder app: it installs the toolbar glass everywhere and the
 * dialog glass in the recorder's own processes, then keeps a shared runtime fed with settings from
 * the config provider. Each settings change triggers a provider call on a serial worker whose
 * result is applied on the main thread. close marks the host retired before tearing down, so reads
 * still in flight drop their results.
 */
package net.renvezo.galaxyglass

import android.app.Application
import android.app.Dialog
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Modifier
import net.renvezo.galaxyglass.compat.DexSymbols

/** Activation and reversible lifecycle for the Screen Recorder controls. */
internal class GlassCaptureHost(
  private val app: Application,
  private val loader: ClassLoader,
) {
  private val main = Handler(Looper.getMainLooper())
  private val worker = BackgroundExecutors.serial("GlassCaptureConfig")
  private val runtime = GlassCaptureRuntime(app, worker)
  private val toolbar = CaptureToolbarGlass(runtime)
  private val dialogs = RecordingStartGlass(runtime)
  @Volatile private var retired = false
  private var observer: ContentObserver? = null

  /**
   * Reports ready only when the dialog glass agrees and the worker has neither a running nor a
   * queued task.
   */
  fun readyForHotReload(): Boolean =
    dialogs.readyForHotReload() && worker.activeCount == 0 && worker.queue.isEmpty()

  fun exportState(): Array<Any?> = toolbar.exportState()

  fun close() {
    retired = true
    main.removeCallbacksAndMessages(null)
    observer?.let { runCatching { app.contentResolver.unregisterContentObserver(it) } }
    observer = null
    dialogs.close()
    toolbar.close()
    worker.shutdownNow()
  }

  fun start(state: Any? = null) {
    toolbar.install(loader)
    toolbar.importState(state)
    // Dialog glass is installed only for the two recorder process names; the toolbar install above
    // runs in every process.
    val processName = Application.getProcessName()
    if (
      processName == "com.samsung.android.app.smartcapture:screenrecorder" ||
      processName == "com.samsung.android.app.smartcapture"
    ) {
      installDialogs(dialogs)
    }

    val contentObserver = object : ContentObserver(main) {
      override fun onChange(selfChange: Boolean) = read()
    }
    // The observer is registered before the first read, so a change arriving after registration
    // still triggers a later read.
    app.contentResolver.registerContentObserver(ConfigProvider.URI, false, contentObserver)
    observer = contentObserver
    read()
  }

  private fun read() {
    if (retired) return
    worker.execute {
      val config = runCatching {
        app.contentResolver.call(ConfigProvider.URI, "config", null, null)
      }.getOrNull()
      main.post {
        if (retired) return@post
        // With no bundle, as after a failed call, the glass is off with strength 0 and tint 50; a
        // bundle lacking the keys gives off, 60 and 50.
        runtime.update(
          config?.getBoolean("glass_capture_controls") ?: false,
          config?.getInt("glass_strength", 60) ?: 0,
          config?.getInt("glass_tint", 50) ?: 50,
        )
      }
    }
  }

  private fun installDialogs(glass: RecordingStartGlass) {
    runCatching {
      val showDialog = Dialog::class.java.getMethod("show")
      // Every Dialog.show in the process passes through here; only dialogs whose decor view
      // carries one of the two tags get glass, after the original show has run.
      ModernHook.aroundMethod(showDialog) { chain ->
        val result = chain.proceed()
        val dialog = chain.thisObject as Dialog
        runCatching {
          val decor = dialog.window?.peekDecorView()
          // An untagged dialog built on a choice list (AlertDialog.getListView) is the recorder's
          // target picker; its tag keeps it recognised on later shows, as START_DIALOG does.
          if (decor != null && decor.tag == null && runCatching {
              dialog.javaClass.getMethod("getListView").invoke(dialog)
            }.getOrNull() != null
          ) decor.tag = TARGET_PICKER
          when (decor?.tag) {
            START_DIALOG -> glass.attach(dialog)
            TARGET_PICKER -> glass.attach(dialog, captureBackdrop = false)
          }
        }.onFailure { HookEntry.log("Capture dialog glass unavailable: ${it.javaClass.simpleName}") }
        result
      }
    }.onFailure { HookEntry.log("Capture tagged dialog hook unavailable: ${it.javaClass.simpleName}") }
    runCatching { installRecordingStartHook(glass) }
      .onFailure { HookEntry.log("Recording start hook unavailable: ${it.javaClass.simpleName}") }
  }

  private fun installRecordingStartHook(glass: RecordingStartGlass) {
    val controllerClass = DexSymbols.findClass(
      "com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderController",
      initialize = false,
      loader,
    )
    val dialogField = controllerClass.getDeclaredField("mSoundSettingSuggestionPopup").apply { isAccessible = true }
    val method = controllerClass.getDeclaredMethod("showSoundSettingSuggestionPopup").also {
      // These checks throw if the field or method lacks the expected shape, which installDialogs
      // catches and logs instead of hooking.
      check(it.returnType == Void.TYPE && Dialog::class.java.isAssignableFrom(dialogField.type))
      check(!Modifier.isStatic(it.modifiers) && !Modifier.isStatic(dialogField.modifiers))
    }
    ModernHook.aroundMethod(method) { chain ->
      val result = chain.proceed()
      runCatching {
        (dialogField.get(chain.thisObject) as? Dialog)?.let { dialog ->
          dialog.window?.decorView?.tag = START_DIALOG
          glass.attach(dialog)
        }
      }.onFailure { HookEntry.log("Recording start glass unavailable: ${it.javaClass.simpleName}") }
      result
    }
  }

  private companion object {
    const val START_DIALOG = "net.renvezo.galaxyglass.capture_start"
    const val TARGET_PICKER = "net.renvezo.galaxyglass.capture_target"
  }
}
