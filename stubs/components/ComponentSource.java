// Stand-in for Firebase's ComponentContainer: hands out the instances a component depends on.
package components;

public interface ComponentSource {
    Object get(Class<?> type);
}
