// Stand-in for ML Kit's event type enum.
package telemetry;

public enum LogEventType {
    ON_DEVICE_SEGMENTATION_CREATE
}
