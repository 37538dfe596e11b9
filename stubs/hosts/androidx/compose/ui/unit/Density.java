// Stand-in for Compose's Density, which a draw scope implements.
package androidx.compose.ui.unit;

public interface Density {
}
