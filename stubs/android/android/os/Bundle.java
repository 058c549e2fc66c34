// Stand-in for the Android framework's android.os.Bundle (no Android SDK can be had here): the
// samples only name the type, so that their sources compile. Never run.
package android.os;

public final class Bundle {
}
