// Stand-in for Firebase's Provider: supplies a value on get().
package inject;

public interface ValueProvider {
    Object get();
}
