// Stand-in for Firebase's Component.Builder.
package components;

import java.util.ArrayList;
import java.util.List;

import definitions.ComponentDefinition;
import definitions.Dependency;

public final class ComponentBuilder {
    private final Class<?> type;
    private final List<Dependency> dependencies = new ArrayList<>();
    public int kind;
    public ComponentCreator factory;

    public ComponentBuilder(Class<?> type) {
        this.type = type;
    }

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    public ComponentDefinition build() {
        return new ComponentDefinition(type, new ArrayList<>(dependencies), kind, factory);
    }
}
