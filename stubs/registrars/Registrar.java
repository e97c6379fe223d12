// Stand-in for a registrar entry point.
package registrars;

public interface Registrar {
    void apply(Object obj, Object selfInstance);
}
