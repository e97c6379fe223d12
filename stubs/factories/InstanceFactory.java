// Stand-in for Firebase's component factory that always yields one given instance.
package factories;

import components.ComponentCreator;
import components.ComponentSource;

public final class InstanceFactory implements ComponentCreator {
    private final Object instance;

    public InstanceFactory(Object instance) {
        this.instance = instance;
    }

    @Override
    public Object createComponents(ComponentSource container) {
        return instance;
    }
}
