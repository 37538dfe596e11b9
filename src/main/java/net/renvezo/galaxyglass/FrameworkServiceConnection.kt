/*
 * Connects the app once to the Xposed framework service, keeps the live service handle, and copies
 * the app's appearance settings into the service's remote preferences. The listener set up by
 * register records each bound service. On a shared background worker it logs the framework
 * metadata and syncs settings if the host startup gate is already open; otherwise it queues a sync
 * for when the gate opens. publishApplicationGlassConfig and applicationScope also run on that
 * worker and read the shared currentService. They do nothing, or report DISCONNECTED, while no
 * service is bound. applicationScope counts target packages in the framework scope and can request
 * the missing ones.
 */
package net.renvezo.galaxyglass

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

import java.util.concurrent.atomic.AtomicBoolean

import net.renvezo.galaxyglass.compat.DexSymbols

internal object FrameworkServiceConnection {
    /**
     * Sent to applicationScope's callback: applied is how many target packages are in scope, total
     * how many targets exist, and both stay 0 for DISCONNECTED and for a failure before counting.
     */
    data class ScopeResult(
        val state: ScopeState,
        val applied: Int = 0,
        val total: Int = 0,
    )

    /**
     * COUNT means no request was made; REQUESTED is reported before the framework answers and is
     * later followed by APPROVED or FAILED.
     */
    enum class ScopeState {
        COUNT,
        REQUESTED,
        APPROVED,
        DISCONNECTED,
        FAILED,
    }

    private const val TAG = "GalaxyGlassBinder"

    /**
     * Lets register install its listener only once per process; repeat calls still reach
     * DexSymbols.configure, which runs before this guard.
     */
    private val registered = AtomicBoolean()
    /**
     * One worker shared by every background task in this object, created on first use.
     */
    private val worker by lazy {
        BackgroundExecutors.serial("XposedServiceMetadata", daemon = true)
    }
    /**
     * Volatile because listener callbacks write it while worker tasks read it; null before binding
     * and after the bound service dies.
     */
    @Volatile
    private var currentService: XposedService? = null

    fun register(context: Context) {
        DexSymbols.configure(context)
        if (!registered.compareAndSet(false, true)) return
        val applicationContext = context.applicationContext
        val packageName = applicationContext.packageName
        val listener = object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(service: XposedService) {
                currentService = service
                worker.execute {
                    try {
                        val apiVersion = service.apiVersion
                        val framework = service.frameworkName
                        val frameworkVersion = service.frameworkVersionCode
                        // Skips the sync if another bind replaced this service before the task
                        // ran, or while the host is still locked.
                        if (currentService === service &&
                            HostStartupGate.unlocked(applicationContext)
                        ) {
                            syncApplicationGlassConfig(
                                applicationContext,
                                service,
                            )
                        }
                        Log.i(
                            TAG,
                            "CONNECTED $packageName api=$apiVersion " +
                                "framework=$framework version=$frameworkVersion",
                        )
                    } catch (exception: RuntimeException) {
                        Log.w(TAG, "METADATA_UNAVAILABLE $packageName", exception)
                    }
                }
                // When still locked, registers a publish for when the gate unlocks, posted to the
                // main looper; only an Application context takes this path.
                if (!HostStartupGate.unlocked(applicationContext) &&
                    applicationContext is Application
                ) {
                    Handler(Looper.getMainLooper()).post {
                        HostStartupGate.whenUnlocked(applicationContext) {
                            publishApplicationGlassConfig(applicationContext)
                        }
                    }
                }
            }

            override fun onServiceDied(service: XposedService) {
                // Identity check so a death notice for an old service does not clear a newer one.
                if (currentService === service) currentService = null
                Log.w(TAG, "DISCONNECTED $packageName")
            }
        }
        XposedServiceHelper.registerListener(listener)
    }

    fun publishApplicationGlassConfig(context: Context) {
        val applicationContext = context.applicationContext
        worker.execute {
            // Returns silently when unbound or locked; sync failures are logged, not thrown.
            val service = currentService ?: return@execute
            if (!HostStartupGate.unlocked(applicationContext)) return@execute
            runCatching { syncApplicationGlassConfig(applicationContext, service) }
                .onFailure {
                    Log.w(TAG, "APP_GLASS_CONFIG_UNAVAILABLE", it)
                }
        }
    }

    private fun syncApplicationGlassConfig(context: Context, service: XposedService) {
        val settings = context.getSharedPreferences("modes", Context.MODE_PRIVATE)
        val published = service.getRemotePreferences("system_app_appearance")
        // A false result from publish becomes an IllegalStateException, caught by the bind task's
        // RuntimeException handler or by the callers' runCatching.
        check(ApplicationGlassConfig.publish(settings, published)) {
            "Application appearance settings were not saved"
        }
        Log.i(TAG, "APP_GLASS_CONFIG_SYNCED")
    }

    fun applicationScope(
        context: Context,
        request: Boolean,
        result: (ScopeResult) -> Unit,
    ) {
        val applicationContext = context.applicationContext
        worker.execute {
            // With no bound service the callback gets DISCONNECTED at once, with zero counts.
            val service = currentService ?: return@execute result(ScopeResult(ScopeState.DISCONNECTED))
            runCatching {
                val targets = ApplicationGlassTargets.packages(applicationContext.packageManager)
                val scoped = service.scope.toSet()
                // Example: 5 targets with 3 already scoped gives missing 2 and applied 3.
                val missing = targets.filterNot(scoped::contains)
                val applied = targets.size - missing.size
                // With request false or nothing missing, only COUNT is reported; otherwise
                // settings are synced before the scope request.
                if (!request || missing.isEmpty()) {
                    return@runCatching result(
                        ScopeResult(ScopeState.COUNT, applied, targets.size),
                    )
                }
                syncApplicationGlassConfig(applicationContext, service)
                result(ScopeResult(ScopeState.REQUESTED, applied, targets.size))
                service.requestScope(
                    missing,
                    object : XposedService.OnScopeEventListener {
                        override fun onScopeRequestApproved(approved: MutableList<String>) {
                            worker.execute {
                                // Re-reads the scope after approval; if that throws, it falls back
                                // to the earlier scope plus the approved list.
                                val approvedPackages = runCatching {
                                    service.scope.toSet()
                                }
                                    .getOrElse { scoped + approved.toSet() }
                                result(
                                    ScopeResult(
                                        ScopeState.APPROVED,
                                        targets.count(approvedPackages::contains),
                                        targets.size,
                                    ),
                                )
                            }
                        }

                        // Keeps the pre-request count and calls result directly rather than
                        // through the worker.
                        override fun onScopeRequestFailed(message: String) {
                            Log.i(TAG, "APP_GLASS_SCOPE_NOT_APPROVED")
                            result(
                                ScopeResult(
                                    ScopeState.FAILED,
                                    applied,
                                    targets.size,
                                ),
                            )
                        }
                    },
                )
            }.onFailure {
                // Any exception, including one thrown by the result callback itself, ends in
                // FAILED with zero counts, even after REQUESTED was already sent.
                Log.w(TAG, "APP_GLASS_SCOPE_UNAVAILABLE", it)
                result(ScopeResult(ScopeState.FAILED))
            }
        }
    }
}
