// Stand-in for the analytics connector's reserved names: blocked event names (a), blocked origins (b), restricted
// parameters (c).
package n3;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.call.ImmutableList;
import frozen.FrozenListBuilder;

public final class a_2 {
    public static final Set<String> a = new HashSet<>(Arrays.asList("_in", "_xa", "_xu", "_aq", "_aa", "_ai", "_ac",
        "campaign_details", "_ug", "_iapx", "_exp_set", "_exp_clear", "_exp_activate", "_exp_timeout", "_exp_expire"));
    public static final List<String> b = Arrays.asList("auto", "app", "am");
    public static final ImmutableList<String> c = FrozenListBuilder.copyOf(Arrays.asList("_r", "_dbg"));
}
