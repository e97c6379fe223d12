package app.call;

import android.content.Context;

import components.ComponentBuilder;
import definitions.ComponentDefinition;
import definitions.Dependency;
import factories.InstanceFactory;
import jobs.ArgumentFactory;
import sources.SourceConfig;
import suppliers.ContextSupplier;

public abstract class DataSourceModule {
    /**
     * The factory wraps the one SourceConfig built here from name and url.
     */
    public static ComponentDefinition createDataSource(String name, String url) {
        SourceConfig sourceConfig = new SourceConfig(name, url);
        ComponentBuilder componentBuilder = ComponentDefinition.builder(SourceConfig.class);
        componentBuilder.kind = 1;
        componentBuilder.factory = new InstanceFactory(sourceConfig);
        return componentBuilder.build();
    }

    /**
     * Unlike createDataSource, this takes no name and declares Context as a required dependency,
     * so the definition cannot be resolved without a Context.
     */
    public static ComponentDefinition createDataSourceWithContext(String url, ContextSupplier contextSupplier) {
        ComponentBuilder componentBuilder = ComponentDefinition.builder(SourceConfig.class);
        componentBuilder.kind = 1;
        componentBuilder.addDependency(Dependency.required(Context.class));
        componentBuilder.factory = new ArgumentFactory(24, url, contextSupplier);
        return componentBuilder.build();
    }
}
