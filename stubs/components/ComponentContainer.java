// Stand-in for ML Kit's MlKitContext component registry: one instance per class, created on first use.
package components;

import java.util.HashMap;
import java.util.Map;

public final class ComponentContainer {
    private static final ComponentContainer INSTANCE = new ComponentContainer();
    private final Map<Class<?>, Object> components = new HashMap<>();

    public static ComponentContainer getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(Class<?> type) {
        Object component = components.get(type);
        if (component == null) {
            try {
                component = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No component for " + type.getName(), e);
            }
            components.put(type, component);
        }
        return component;
    }
}
