// Stand-in for Flutter's MethodChannel.Result.
package J5;

public interface q_2 {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
