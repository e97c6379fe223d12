// Stand-in for Firebase components' Provider.
package h4;

public interface b_2 {
    Object get();
}
