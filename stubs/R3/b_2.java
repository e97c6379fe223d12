// Stand-in for Firebase's EventHandler.
package R3;

public interface b_2 {
    void a(a_2 event);
}
