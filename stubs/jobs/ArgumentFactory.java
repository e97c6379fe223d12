// Stand-in for Firebase's LibraryVersionComponent.fromContext factory (variant 24): name plus the version the
// extractor reads from the container's Context.
package jobs;

import android.content.Context;

import components.ComponentCreator;
import components.ComponentSource;
import sources.SourceConfig;
import suppliers.ContextSupplier;

public final class ArgumentFactory implements ComponentCreator {
    private final String name;
    private final ContextSupplier extractor;

    public ArgumentFactory(int variant, String name, ContextSupplier extractor) {
        this.name = name;
        this.extractor = extractor;
    }

    @Override
    public Object createComponents(ComponentSource container) {
        return new SourceConfig(name, extractor.extract((Context) container.get(Context.class)));
    }
}
