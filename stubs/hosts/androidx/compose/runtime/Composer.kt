// Stand-in for Compose's Composer: the type that every compiled composable takes before its
// $changed and $default Ints.
package androidx.compose.runtime

interface Composer
