// Stand-in for Play services' Continuation: maps a finished task to a result (or a next task).
package a3;

public interface a_2 {
    Object g(h task) throws Exception;
}
