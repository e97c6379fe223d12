// Stand-in for Firebase's event Publisher.
package R3;

public interface c_2 {
}
