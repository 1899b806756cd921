/*
 * For every event except Debug, takes the DeviceInfo from the service locator, applies the event's
 * frame info as its compression when present, and sets the resulting JSON as the event's data;
 * Debug events pass through unchanged.
 */
package app.capture;

import app.deviceinfo.DeviceInfo;
import app.event.EventRecord;
import app.event.EventTypes;
import app.navigation.ServiceLocator;

public class ReportAttachmentProcessor extends EventProcessor {
    public ReportAttachmentProcessor(ServiceLocator services) {
        super(services);
    }

    @Override
    public ProcessResult process(EventRecord next, EventTypes.EventType
            moment) {
        if (moment != EventTypes.EventType.Debug) {
            DeviceInfo report = (DeviceInfo) serviceLocator.getService(13);
            if (next.getFrameInfo() != null) {
                report.setCompression(next.getFrameInfo());
            }
            next.setJsonData(report.toJson());
        }
        return ProcessResult.Processed;
    }
}
