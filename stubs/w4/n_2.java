// Stand-in for Gson's ObjectConstructor (construct() under its short name).
package w4;

public interface n_2 {
    Object h();
}
