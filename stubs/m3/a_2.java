// Stand-in for Firebase's AnalyticsConnector.
package m3;

public interface a_2 {
}
