// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Resolver.
package r;

public interface i_2 {
    Object c(h completer) throws Exception;
}
