package app.update;

import java.util.Locale;
import kotlin.jvm.functions.Function1;

/** Maps one value to its text form; variant 0 writes a byte as two lower-case hex digits. */
public final class ValueTransformer implements Function1<Byte, CharSequence> {
    public final int variant;

    public ValueTransformer(int variant) {
        this.variant = variant;
    }

    @Override
    public CharSequence invoke(Byte value) {
        if (variant != 0) throw new IllegalStateException("unknown variant " + variant);
        return String.format(Locale.ROOT, "%02x", value);
    }
}
