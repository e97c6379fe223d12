// Stand-in for Play services' OnCompleteListener.
package a3;

public interface c_2 {
    void i(h task);
}
