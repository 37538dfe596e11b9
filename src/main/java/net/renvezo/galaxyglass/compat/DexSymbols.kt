/*
 * Translates logical class, method and field names into the names found in installed target APKs,
 * using bindings that a content provider supplies for each APK set. configure first builds one
 * Group per target with every known class unproven, then swaps in the decoded provider snapshot,
 * bumping the epoch each time. group matches a ClassLoader to a Group by APK path and caches the
 * match per epoch. Every lookup resolves through that group and throws when a binding is null or
 * ambiguous. Actions queued before bindings arrive are posted to the main looper once they are
 * read.
 */
package net.renvezo.galaxyglass.compat

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.util.ArrayDeque
import java.util.WeakHashMap
import net.renvezo.galaxyglass.GlassTargets

object DexSymbols {
  /**
   * Bindings for one set of APK paths, keyed C:, M: or F:, mapping a logical name to its live
   * name. A null value means the name is known but not yet proven, which the lookups turn into
   * exceptions. The ambiguous flag marks the sentinel cached for a loader that matched more than
   * one group.
   */
  private data class Group(
    val paths: List<String>,
    val bindings: Map<String, String?>,
    val ambiguous: Boolean = false,
  ) {
    /**
     * Reverse map from live class name to logical name, skipping unproven classes; C:a.Foo bound
     * to x.y becomes x.y to a.Foo.
     */
    val classes = bindings
      .filterKeys { it.startsWith("C:") }
      .mapNotNull { (k, v) -> v?.let { it to k.removePrefix("C:") } }
      .toMap()
    // Method bindings grouped by owner, name and parameter count.
    val invocations = bindings
      .filterKeys { it.startsWith("M:") }
      .mapNotNull { (k, v) ->
        val parameterCount = k.substringAfter('(').removeSuffix(")").let {
          // Parameters are counted by commas: int,java.lang.String gives 2 and empty parentheses
          // give 0, so M:a.B#run(int,java.lang.String) is stored under M:a.B#run#2.
          if (it.isEmpty()) 0 else it.count { it == ',' } + 1
        }
        "${k.substringBefore('(')}#$parameterCount" to v
      }
      .groupBy({ it.first }, { it.second })
      .mapValues { (_, values) -> values.distinct() }
    // Live member names mapped back to their logical names; clashes are marked ambiguous.
    val members = bindings
      .filter { (k, v) -> v != null && (k.startsWith("M:") || k.startsWith("F:")) }
      .mapNotNull { (k, value) ->
        val rawOwner = k.substring(2).substringBefore('#')
        // The owner becomes its live class name when a class binding exists, so memberName can
        // look members up by their declaring class as loaded.
        val owner = bindings["C:$rawOwner"] ?: rawOwner
        val original = k.substringAfter('#').substringBefore('(')
        // substringAfter keeps the closing parenthesis, so re-adding the opening one yields e.g.
        // (int); fields get no signature.
        val parameters = k.substringAfter('(').takeIf { k.startsWith("M:") }?.let { "($it" }.orEmpty()
        "${k.take(2)}$owner#$value$parameters" to original
      }
      .groupBy({ it.first }, { it.second })
      .mapValues { (_, values) ->
        val unique = values.distinct()
        // Two logical members bound to the same live name and signature collapse to this marker,
        // which memberName rejects.
        if (unique.size == 1) unique.single() else "!ambiguous"
      }
  }

  /**
   * The epoch tells which groups a cached loader lookup was computed against; every replacement of
   * groups increments it.
   */
  private data class Snapshot(val epoch: Long, val groups: List<Group>)

  /**
   * Weak keys let classloaders be collected; each value pairs an epoch with the matched group, or
   * null when none matched.
   */
  private val owners = WeakHashMap<ClassLoader, Pair<Long, Group?>>()
  /**
   * Also the lock for prepared's transition, so no action can be queued after the list has been
   * drained.
   */
  private val waiting = mutableListOf<() -> Unit>()
  @Volatile private var snapshot = Snapshot(0, emptyList())
  @Volatile private var configured = false
  @Volatile private var reviewedHost = false
  @Volatile private var prepared = false
  private var attachedObserver: Pair<Context, ContentObserver>? = null

  /**
   * Unregistering errors are ignored, so this can run repeatedly, including from the observer's
   * own onChange.
   */
  fun detachObserver() {
    attachedObserver?.let { (observerContext, observer) ->
      runCatching { observerContext.contentResolver.unregisterContentObserver(observer) }
    }
    attachedObserver = null
  }

  /**
   * Dropped actions never run, even if bindings arrive later.
   */
  fun cancelPendingPreparation() {
    detachObserver()
    synchronized(waiting) { waiting.clear() }
  }

  fun whenPrepared(context: Context, action: () -> Unit) {
    configure(context)
    // Packages outside the configured hosts run the action at once on the calling thread.
    if (context.packageName !in DexKitConfig.HOSTS) return action()
    // A reviewed stock host does not wait for generated bindings.
    val ready = synchronized(waiting) {
      val ready = prepared || reviewedHost
      if (!ready) waiting.add(action)
      ready
    }
    if (ready) action()
  }

  /**
   * Unlike whenPrepared, this queues the action until provider bindings are read, even on a
   * reviewed host.
   */
  fun whenDiscovered(context: Context, action: () -> Unit) {
    configure(context)
    val ready = synchronized(waiting) {
      prepared.also { if (!it) waiting.add(action) }
    }
    if (ready) action()
  }

  fun canInstallNow(context: Context): Boolean {
    configure(context)
    return prepared || reviewedHost
  }

  fun provenTarget(loader: ClassLoader?): Boolean {
    if (!prepared) return false
    // True only when the group has at least one binding besides the excluded class and all of them
    // are proven, so an empty reviewed-stock group yields false.
    return group(loader)?.bindings?.filterKeys { it != "C:circle.recents.TaskSource" }
      ?.let { it.isNotEmpty() && it.values.all { value -> value != null } } == true
  }

  fun configure(context: Context) {
    // Runs once, for the module's own package or a host; later calls return at once even if no
    // bindings were read.
    if (configured) return
    if (context.packageName != "net.renvezo.galaxyglass" &&
      context.packageName !in DexKitConfig.HOSTS
    ) return
    configured = true
    DexRuntimeCache.configure(context)
    val groups = mutableListOf<Group>()
    val reviewedKeys = mutableSetOf<List<String>>()
    for ((target, versions) in DexKitConfig.KNOWN_VERSIONS) {
      // Any failure for a target, such as the package not being installed, silently skips that
      // target.
      try {
        val app = context.packageManager.getApplicationInfo(target, 0)
        val version = context.packageManager.getPackageInfo(target, 0).longVersionCode
        // Base APK plus any split APKs; group() matches loaders against these paths.
        val paths = listOf(app.sourceDir) + (app.splitSourceDirs ?: emptyArray())
        val trustedSystemPackage = reviewedStock(target, version in versions, paths)
        if (trustedSystemPackage) reviewedKeys.add(paths)
        if (target == context.packageName) reviewedHost = trustedSystemPackage
        // Until the provider answers, each known class of a non-reviewed target has a null
        // binding, so findClass refuses it rather than loading an unchecked name.
        groups.add(
          Group(
            paths,
            if (trustedSystemPackage) emptyMap() else DexKitConfig.CLASSES_BY_TARGET[target].orEmpty()
              .associate { "C:$it" to null },
          )
        )
      } catch (e: Exception) {
      }
    }
    // The new epoch invalidates every cached loader lookup.
    snapshot = Snapshot(snapshot.epoch + 1, groups)
    val uri = Uri.parse("content://net.renvezo.galaxyglass.dexkit/ready")
    fun read(): Boolean {
      try {
        val result = context.contentResolver.call(
          uri,
          "bindings",
          context.packageName,
          null,
        )
        // A reply from another module version, or one not yet ready, counts as not read.
        if (result == null || result.getInt("moduleVersion") != DexKitConfig.MODULE_VERSION || !result.getBoolean("ready")) return false
        val raw = result.getByteArray("snapshot") ?: return false
        val bindings = GenerationStore.decode(raw).bindings
        // Keys look like target|key, one group per distinct target: paths.count=2 with paths.0 and
        // paths.1 gives two APK paths.
        val parsed = bindings.keys.map { it.substringBefore('|') }.distinct().map { target ->
          val values = bindings.filterKeys { it.startsWith("$target|") }
            .mapKeys { it.key.substringAfter('|') }
          val count = values["paths.count"]?.toInt() ?: 0
          // A missing path entry throws, and the catch below turns that into a failed read.
          val paths = (0 until count).map { index -> checkNotNull(values["paths.$index"]) }
          // Reviewed stock APKs need no bindings.
          if (paths in reviewedKeys) {
            Group(paths, emptyMap())
          } else {
            Group(
              paths,
              values.filterKeys {
                // Metadata such as the paths entries is dropped, leaving only class, method and
                // field bindings.
                it.startsWith("C:") || it.startsWith("M:") || it.startsWith("F:")
              },
            )
          }
        }
        snapshot = Snapshot(snapshot.epoch + 1, parsed)
        // prepared flips under the same lock the wait methods queue under, so every queued action
        // is in this list and none is added after it.
        val callbacks = synchronized(waiting) {
          prepared = true
          waiting.toList().also { waiting.clear() }
        }
        val mainHandler = Handler(Looper.getMainLooper())
        // Callbacks run later on the main thread, whichever thread read() ran on.
        callbacks.forEach { callback -> mainHandler.post { callback() } }
        return true
      } catch (e: Exception) {
      }
      return false
    }
    // Reading again after registering covers a provider that becomes ready between the first read
    // and the registration.
    if (!read()) {
      val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
          // The observer removes itself after a successful read; failed reads keep it listening.
          if (read()) detachObserver()
        }
      }
      attachedObserver = context to observer
      context.contentResolver.registerContentObserver(uri, false, observer)
      if (read()) detachObserver()
    }
  }

  internal fun reviewedStock(target: String, listedVersion: Boolean, paths: List<String>): Boolean {
    val reviewed = when (target) {
      "com.android.systemui" -> "/system_ext/priv-app/SystemUI/SystemUI.apk"
      "com.sec.android.app.launcher" -> "/system/priv-app/TouchWizHome_2017/TouchWizHome_2017.apk"
      else -> null
    }
    // Reviewed stock needs a listed version code, system glass support, a known reviewed path, and
    // exactly that single APK with no splits.
    return listedVersion && GlassTargets.supportsSystemGlass() && reviewed != null && paths == listOf(reviewed)
  }

  private fun group(loader: ClassLoader?): Group? {
    loader ?: return null
    val active = snapshot
    // Entries from an earlier epoch are ignored and recomputed.
    val cached = synchronized(owners) { owners[loader] }?.takeIf { it.first == active.epoch }
    if (cached != null) {
      if (cached.second?.ambiguous == true) throw IllegalStateException("Ambiguous APK classloader")
      return cached.second
    }
    val text = loader.toString()
    // A loader matches when its string form contains one of the group's APK paths.
    val matches = active.groups.filter { group -> group.paths.any { it in text } }
    // Several matches cache an ambiguous sentinel, so that loader keeps throwing until the epoch
    // changes; no match caches null.
    val group = if (matches.size > 1) Group(emptyList(), emptyMap(), ambiguous = true) else matches.singleOrNull()
    synchronized(owners) { owners[loader] = active.epoch to group }
    if (group?.ambiguous == true) throw IllegalStateException("Ambiguous APK classloader")
    return group
  }

  fun findClass(name: String?, loader: ClassLoader?): Class<*> = findClass(name, false, loader)

  fun findClass(name: String?, initialize: Boolean, loader: ClassLoader?): Class<*> {
    if (name == null) throw NullPointerException("name")
    if (name.startsWith("[")) {
      var dimensions = 0
      while (name.getOrNull(dimensions) == '[') dimensions++
      if (name.getOrNull(dimensions) == 'L' && name.endsWith(';')) {
        val component = findClass(name.substring(dimensions + 1, name.length - 1), false, loader)
        return java.lang.reflect.Array.newInstance(component, *IntArray(dimensions)).javaClass
      }
    }
    val loaded = try {
      // Loaded without initializing, so probing a name runs no static initializers.
      Class.forName(name, false, loader)
    } catch (e: ClassNotFoundException) {
      null
    }
    var group = group(loader)
    // If the loader's group lacks a binding but the class loaded through another loader, such as a
    // parent, that loader's group decides.
    if (group?.bindings?.containsKey("C:$name") != true && loaded != null) {
      val loadedGroup = this.group(loaded.classLoader)
      if (loadedGroup != null) group = loadedGroup
    }
    if (group != null && group.bindings.containsKey("C:$name")) {
      val proven = group.bindings["C:$name"] ?: throw ClassNotFoundException("Unproven updated class: $name")
      val resolved = Class.forName(proven, false, loader)
      // A renamed class must come from the same group, so a matching name in another APK is
      // refused.
      if (proven != name && this.group(resolved.classLoader) !== group) throw ClassNotFoundException(
        "Updated class belongs to another APK: $name",
      )
      return if (initialize) Class.forName(proven, true, loader) else resolved
    }
    if (loaded != null) return if (initialize) Class.forName(name, true, loader) else loaded
    // Last resort when the name loads nowhere: groups whose proven name loads through this loader
    // and belongs to them are candidates, and exactly one distinct class must remain.
    val candidates = snapshot.groups
      .mapNotNull { candidateGroup ->
        val proven = candidateGroup.bindings["C:$name"] ?: return@mapNotNull null
        val updated = try {
          Class.forName(proven, false, loader)
        } catch (e: ClassNotFoundException) {
          null
        }
        updated?.takeIf { this.group(it.classLoader) === candidateGroup }
      }.distinct()
    val unique = candidates.singleOrNull() ?: throw ClassNotFoundException(
      "Missing or ambiguous updated class: $name",
    )
    return if (initialize) Class.forName(unique.name, true, loader) else unique
  }

  /**
   * Resolves through this object's own classloader and initializes the class.
   */
  fun findClass(name: String?): Class<*> = findClass(name, true, DexSymbols::class.java.classLoader)

  fun logicalName(type: Class<*>): String {
    if (!type.isArray) return group(type.classLoader)?.classes?.get(type.name) ?: type.name
    var dimensions = 0
    var component = type
    while (component.isArray) {
      dimensions++
      component = component.componentType
    }
    // Primitive arrays keep their descriptor; a live x.y[][] with x.y bound to a.Foo becomes
    // [[La.Foo;.
    if (component.isPrimitive) return type.name
    return "[".repeat(dimensions) + "L" + logicalName(component) + ";"
  }

  /**
   * Source-style spelling for method keys: a String array gives java.lang.String[].
   */
  private fun symbolType(type: Class<*>): String = if (type.isArray) {
    symbolType(type.componentType) + "[]"
  } else logicalName(type)

  private fun methodKey(owner: Class<*>, name: String, params: Array<out Class<*>?>) =
    "M:${logicalName(owner)}#$name(${params.joinToString(",") {
      symbolType(it ?: throw NullPointerException("parameter type"))
    }})"

  private fun methodName(owner: Class<*>, name: String, params: Array<out Class<*>?>): String {
    val bindings = group(owner.classLoader)?.bindings ?: return name
    val key = methodKey(owner, name, params)
    // A present live name translates, a present null throws, and an absent key keeps the requested
    // name.
    return if (bindings.containsKey(key))
      bindings[key] ?: throw NoSuchMethodException("Unproven updated method: $key")
    else name
  }

  @Throws(NoSuchMethodException::class)
  fun declaredMethod(owner: Class<*>, name: String?, vararg params: Class<*>?): Method {
    if (name == null) throw NullPointerException("name")
    // With any null parameter type no key can be built, so the name passes through untranslated.
    if (params.any { it == null }) return owner.getDeclaredMethod(name, *params)
    return owner.getDeclaredMethod(methodName(owner, name, params), *params)
  }

  @Throws(NoSuchMethodException::class)
  fun publicMethod(owner: Class<*>, name: String?, vararg params: Class<*>?): Method {
    if (name == null) throw NullPointerException("name")
    if (params.any { it == null }) return owner.getMethod(name, *params)
    // Breadth-first over superclasses and interfaces for a translated name.
    val visited = mutableSetOf<Class<*>>()
    val pending = ArrayDeque<Class<*>>().apply { add(owner) }
    while (pending.isNotEmpty()) {
      val cursor = pending.removeFirst()
      // visited skips interfaces reached along several paths; the first translation found decides,
      // and it is still resolved on owner so inherited public methods are found.
      if (!visited.add(cursor)) continue
      val translated = methodName(cursor, name, params)
      if (translated != name) return owner.getMethod(translated, *params)
      cursor.superclass?.let { pending.add(it) }
      cursor.interfaces.forEach { pending.add(it) }
    }
    return owner.getMethod(name, *params)
  }

  private fun fieldName(owner: Class<*>, name: String): String {
    val bindings = group(owner.classLoader)?.bindings ?: return name
    val key = "F:${logicalName(owner)}#$name"
    return if (bindings.containsKey(key))
      bindings[key] ?: throw NoSuchFieldException("Unproven updated field: $key")
    else name
  }

  @Throws(NoSuchFieldException::class)
  fun declaredField(owner: Class<*>, name: String?): Field {
    if (name == null) throw NullPointerException("name")
    return owner.getDeclaredField(fieldName(owner, name))
  }

  @Throws(NoSuchFieldException::class)
  fun publicField(owner: Class<*>, name: String?): Field {
    if (name == null) throw NullPointerException("name")
    val translated = publicFieldTranslated(mutableSetOf(), name, owner) ?: name
    return owner.getField(translated)
  }

  private fun publicFieldTranslated(visited: MutableSet<Class<*>>, name: String, cursor: Class<*>): String? {
    if (!visited.add(cursor)) return null
    val translated = fieldName(cursor, name)
    if (translated != name) return translated
    // Depth first: each class's own binding, then its interfaces, then its superclass.
    cursor.interfaces.forEach { iface ->
      publicFieldTranslated(visited, name, iface)?.let { return it }
    }
    return cursor.superclass?.let { publicFieldTranslated(visited, name, it) }
  }

  /**
   * Matches by parameter count only and walks superclasses, not interfaces; the nearest class with
   * an entry decides.
   */
  fun invocationName(owner: Class<*>, name: String, parameterCount: Int): String {
    var cursor: Class<*>? = owner
    while (cursor != null) {
      val proven = group(cursor.classLoader)?.invocations
        ?.get("M:${logicalName(cursor)}#$name#$parameterCount")
      if (proven != null) {
        // Overloads with equal counts bound to different names, e.g. run(int) to a and
        // run(java.lang.String) to b, give two entries and throw, as does one unproven entry.
        if (proven.size != 1 || proven.single() == null) {
          throw IllegalStateException("Unproven or ambiguous invocation")
        }
        return proven.single()!!
      }
      cursor = cursor.superclass
    }
    return name
  }

  fun memberName(member: Member): String {
    val group = group(member.declaringClass.classLoader) ?: return member.name
    val signature = if (member is Method)
      "(${member.parameterTypes.joinToString(",") { symbolType(it) }})" else ""
    val prefix = if (member is Method) "M:" else "F:"
    // Uses the live declaring class and member name with logical parameter types, the same shape
    // members keys were built in.
    val live = group.members["$prefix${member.declaringClass.name}#${member.name}$signature"]
    if (live == "!ambiguous") throw IllegalStateException("Ambiguous updated member")
    if (live != null) return live
    val key = "$prefix${logicalName(member.declaringClass)}#${member.name}$signature"
    // A member whose logical key is bound to null is refused; anything else keeps its reflected
    // name.
    if (group.bindings.containsKey(key) && group.bindings[key] == null) {
      throw IllegalStateException("Unproven updated member")
    }
    return member.name
  }
}
