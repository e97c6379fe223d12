// Stand-in for datatransport's SynchronizationGuard.CriticalSection.
package s2;

public interface b_2 {
    Object b();
}
