// Stand-in for javax.inject.Provider.
package s6;

public interface a_2 {
    Object get();
}
