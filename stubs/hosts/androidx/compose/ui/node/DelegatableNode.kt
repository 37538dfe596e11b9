// Stand-in for Compose's modifier nodes: a node is owned by the layout tree it is attached to.
package androidx.compose.ui.node

interface DelegatableNode {
    val owner: Any?
}

fun DelegatableNode.requireOwner(): Any = checkNotNull(owner) { "Node is not attached" }
