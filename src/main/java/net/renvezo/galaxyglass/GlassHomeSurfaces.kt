/*
 * Adds glass styling to the launcher's home view tree and keeps the dock, folder and control parts
 * in step. The constructor finds the hotseat container's setup method, either from the dock
 * contract or by reflection, and hooks it so the dock starts watching each container once setup
 * has run. find() walks a view tree, passing container instances to the dock and every view to the
 * folder backdrop and controls. refresh, close and the reload calls are passed on to the parts.
 * The folder parts are built only when there is no dock contract.
 */
package net.renvezo.galaxyglass

import android.appwidget.AppWidgetHostView
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import java.lang.reflect.Method
import java.util.concurrent.Executor

import net.renvezo.galaxyglass.compat.DexSymbols

internal class GlassHomeSurfaces(
    context: Context, loader: ClassLoader,
    main: Handler, worker: Executor,
    private val level: () -> Int, dark: () -> Boolean,
    private val material: GlassMaterial,
    private val onDrawn: () -> Unit,
    onSurface: (String, GlassSurfaceStage) -> Unit,
    dockContract: GlassDockContract? = null
) {
    /**
     * Without a contract, the classes are loaded by name without initializing them. If a class or
     * the method is missing, or the container is not a ViewGroup, an exception is thrown and the
     * constructor fails.
     */
    private val setup: Method = dockContract?.setup ?:
        DexSymbols.findClass(
            "com.honeyspace.ui.honeypots.hotseat.presentation.HotseatContainer", false, loader
        ).asSubclass(ViewGroup::class.java)
            .getDeclaredMethod("setup", DexSymbols.findClass(
                "com.honeyspace.ui.honeypots.hotseat.viewmodel.HotseatViewModel", false, loader
            ))
    /**
     * scan() checks for this exact class with equality, so subclasses of the container are not
     * passed to the dock.
     */
    private val container =
        setup.declaringClass.asSubclass(ViewGroup::class.java)
    private val dock = CompactGlassDock(
        context, loader, main, worker,
        level, dark, material, onDrawn, dockContract
    )
    /**
     * This is null when a contract is given, or when construction throws. The failure is logged,
     * so every use has to check for null.
     */
    private val folderIcons = if (dockContract != null) null else
        runCatching {
            GlassFolderIcons(loader, level, dark, material, onDrawn)
        }.onFailure {
            HookEntry.log(
                "GLASS_FOLDER_ICONS_UNAVAILABLE " +
                    "${it.javaClass.simpleName}: ${it.message}"
            )
        }.getOrNull()
    private val folderBackdrop =
        if (dockContract != null) null else
        runCatching {
            GlassFolderBackdrop(loader, level, dark, material, onDrawn)
        }.onFailure {
            HookEntry.log(
                "GLASS_FOLDER_LENS_UNAVAILABLE ${it.javaClass.simpleName}"
            )
        }.getOrNull()
    private val controls = GlassLauncherControls(
        context, loader, level, dark, material, onDrawn,
        onSurface, quickOptionsOnly = dockContract != null
    )

    init {
        // Attach the dock once the hotseat container has finished its own setup.
        ModernHook.aroundMethod(setup) { chain ->
            val out = chain.proceed()
            val group = chain.thisObject as ViewGroup
            safely { dock.watch(group) }
            out
        }
    }

    fun find(root: View) = safely { scan(root) }

    private fun scan(root: View) {
      // Widget hosts end the walk, so no view inside them is scanned.
      if (isHomeWidgetBoundary(root)) {
        return
      }
      if (root.javaClass == container) {
          dock.watch(root as ViewGroup)
      }
      folderBackdrop?.find(root)
      controls.find(root)
      if (root is ViewGroup) {
        for (i in 0 until root.childCount) {
          scan(root.getChildAt(i))
        }
      }
    }

    /**
     * This is true only when each folder part that exists reports idle. A missing part counts as
     * idle.
     */
    fun idleForHotReload(): Boolean =
        (folderIcons == null ||
            folderIcons.idleForHotReload()) &&
        (folderBackdrop == null || folderBackdrop.idleForHotReload())

    fun stateForReload(): Array<Array<Any>> =
        controls.stateForReload()

    fun reconnect(saved: Any?) = controls.reconnect(saved)

    /**
     * Each close runs in its own runCatching, so one failure is logged and the remaining parts
     * still close.
     */
    fun close() {
        listOf<() -> Unit>(
            dock::close,
            { folderBackdrop?.close() },
            { controls.close() }
        ).forEach { action ->
        runCatching(action).onFailure {
            HookEntry.log("GLASS_HOME_RETIRE ${it.javaClass.simpleName}")
        }
      }
    }

    fun refresh() {
        dock.refresh()
        folderIcons?.refresh()
        folderBackdrop?.refresh()
        controls.refresh()
    }

    fun wallpaperChanged() = dock.wallpaperChanged()
    fun clearDockBackdrops(afterTransition: Boolean = false) {
        dock.clearBackdrops(afterTransition)
    }

    /**
     * Only Exception is caught and logged. Errors still propagate to the caller.
     */
    private fun safely(action: () -> Unit) {
        try {
            action()
        } catch (exception: Exception) {
            HookEntry.log("GLASS_HOME ${exception.javaClass.simpleName}")
        }
    }

}

/**
 * A view counts as a boundary if it is a platform AppWidgetHostView, or if its class name exactly
 * matches one of two launcher widget containers.
 */
fun isHomeWidgetBoundary(view: View): Boolean =
    view is AppWidgetHostView ||
        view.javaClass.name ==
            "com.honeyspace.ui.common.widget.WidgetHostViewContainer" ||
        view.javaClass.name ==
            "com.honeyspace.ui.honeypots.stackedwidget.presentation." +
                "StackedWidgetContainer"
