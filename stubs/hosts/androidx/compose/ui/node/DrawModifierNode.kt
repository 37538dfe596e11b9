// Stand-in for Compose's draw nodes: invalidating one asks its owner for another draw pass.
package androidx.compose.ui.node

interface DrawModifierNode : DelegatableNode {
    var invalidated: Boolean
}

fun DrawModifierNode.invalidateDraw() {
    invalidated = true
}
