package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import definitions.ComponentDefinition;
import sources.SourceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSourceModuleTest {
    @Test
    public void fixedSourceIsOneInstanceAndContextSourceNeedsContext() {
        ComponentDefinition fixed = DataSourceModule.createDataSource("kac", "1.2");
        SourceConfig config = (SourceConfig) fixed.factory.createComponents(type -> null);
        assertEquals(1, fixed.kind);
        assertSame(config, fixed.factory.createComponents(type -> null));
        assertEquals("1.2", config.version);

        Application app = RuntimeEnvironment.getApplication();
        ComponentDefinition fromContext = DataSourceModule.createDataSourceWithContext("kac-ctx", Context::getPackageName);
        assertEquals(Context.class, fromContext.dependencies.get(0).type);
        assertTrue(fromContext.dependencies.get(0).required);
        SourceConfig made = (SourceConfig) fromContext.factory.createComponents(type -> type == Context.class ? app : null);
        assertEquals("kac-ctx", made.name);
        assertEquals(app.getPackageName(), made.version);
    }
}
