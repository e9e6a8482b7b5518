package androidx.lifecycle;

/**
 * The bodies of DefaultLifecycleObserver's default methods (a shrunk-build name): a is onCreate,
 * b onDestroy, c onPause, d onResume, e onStart and f onStop. Each does nothing.
 */
public final class d {
    public static void a(DefaultLifecycleObserver observer, LifecycleOwner owner) {
    }

    public static void b(DefaultLifecycleObserver observer, LifecycleOwner owner) {
    }

    public static void c(DefaultLifecycleObserver observer, LifecycleOwner owner) {
    }

    public static void d(DefaultLifecycleObserver observer, LifecycleOwner owner) {
    }

    public static void e(DefaultLifecycleObserver observer, LifecycleOwner owner) {
    }

    public static void f(DefaultLifecycleObserver observer, LifecycleOwner owner) {
    }
}
