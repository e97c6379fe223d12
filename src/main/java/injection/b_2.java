package injection;

import s6.a_2;

/** A factory: a provider that makes its value on each {@link #get()}. */
public interface b_2 extends a_2 {
}
