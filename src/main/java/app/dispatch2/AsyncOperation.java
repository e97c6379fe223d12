package app.dispatch2;

import com.google.common.util.concurrent.AbstractFuture;

/** A future completed once by its subclass through set or setException. */
public abstract class AsyncOperation extends AbstractFuture<Object> {
}
