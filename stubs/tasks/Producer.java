// Stand-in for a library's value producer run off the caller's thread.
package tasks;

public interface Producer {
    Object produce() throws Exception;
}
