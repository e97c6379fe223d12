// Stand-in for Flutter's platform-view render target: E = the queue drained under its lock, F = the render stage.
package io.flutter.plugin.platform;

public final class e {
    public final Object E;
    public final Object F;

    public e(Object E, Object F) {
        this.E = E;
        this.F = F;
    }
}
