package net.renvezo.galaxyglass.compat

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * The binary form of one generation of symbol bindings, as the bindings provider hands it to
 * DexSymbols. The header is this build's DexKitConfig identity; a generation written for another
 * schema, profile or module build is refused. A null value means the binding is unproven.
 */
object GenerationStore {
    class Generation(val bindings: Map<String, String?>)

    fun encode(bindings: Map<String, String?>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(DexKitConfig.SCHEMA)
            out.writeUTF(DexKitConfig.PROFILE_HASH)
            out.writeUTF(DexKitConfig.MODULE_ID)
            out.writeInt(DexKitConfig.MODULE_VERSION)
            out.writeInt(bindings.size)
            bindings.forEach { (key, value) ->
                out.writeUTF(key)
                out.writeBoolean(value != null)
                if (value != null) out.writeUTF(value)
            }
        }
        return bytes.toByteArray()
    }

    fun decode(raw: ByteArray): Generation {
        DataInputStream(ByteArrayInputStream(raw)).use { input ->
            require(input.readInt() == DexKitConfig.SCHEMA) { "Other binding schema" }
            require(input.readUTF() == DexKitConfig.PROFILE_HASH) { "Other binding profile" }
            require(input.readUTF() == DexKitConfig.MODULE_ID) { "Other module" }
            require(input.readInt() == DexKitConfig.MODULE_VERSION) { "Other module build" }
            val bindings = LinkedHashMap<String, String?>()
            repeat(input.readInt()) {
                val key = input.readUTF()
                bindings[key] = if (input.readBoolean()) input.readUTF() else null
            }
            require(input.read() == -1) { "Trailing binding data" }
            return Generation(bindings)
        }
    }
}
