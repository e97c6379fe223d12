// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package J5;

public interface p_2 {
    void onMethodCall(o call, q_2 result);
}
