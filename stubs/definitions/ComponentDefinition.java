// Stand-in for Firebase's Component: provided type, dependencies, kind (0 value, 1 set member) and factory.
package definitions;

import java.util.List;

import components.ComponentBuilder;
import components.ComponentCreator;

public final class ComponentDefinition {
    public final Class<?> type;
    public final List<Dependency> dependencies;
    public final int kind;
    public final ComponentCreator factory;

    public ComponentDefinition(Class<?> type, List<Dependency> dependencies, int kind, ComponentCreator factory) {
        this.type = type;
        this.dependencies = dependencies;
        this.kind = kind;
        this.factory = factory;
    }

    public static ComponentBuilder builder(Class<?> type) {
        return new ComponentBuilder(type);
    }
}
