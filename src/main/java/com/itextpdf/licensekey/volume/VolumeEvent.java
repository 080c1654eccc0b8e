/*
 * Holds one counted volume event, made of a shared signature, a time and a count, and turns it
 * into a UTF-8 JSON object for streaming. The caches merge repeated events that have the same
 * signature by calling squash.
 */
package com.itextpdf.licensekey.volume;

import com.itextpdf.licensekey.PortingUtils;
import com.itextpdf.licensekey.kinesis.IEvent;

import java.nio.charset.StandardCharsets;

@Deprecated
public class VolumeEvent implements IEvent {

    private VolumeSignature signature;
    private long time;
    private long count;

    public VolumeEvent(String itextVersion, String licenseKey, String type) {
        this(itextVersion, licenseKey, type, PortingUtils.getSystemInfo(), PortingUtils.getSystemTimeMills(), 1);
    }

    public VolumeEvent(String itextVersion, String licenseKey, String type, String systemInfo, long time, long count) {
        this.signature = VolumeSignature.getSignature(itextVersion, licenseKey, type, systemInfo);
        this.time = time;
        this.count = count;
    }

    @Override
    public byte[] toBytes() {
        // The signature text supplies the version, license_key, event_type and info members
        // without braces, so the braces are added here around it and the two event fields.
        String data = new StringBuilder()
                .append("{").append(signature.toString())
                .append(", \"event_time\": \"").append(VolumeUtils.escapeJson(PortingUtils.getUtcTimestamp(this.time))).append('\"')
                .append(", \"count\": ").append(String.valueOf(count))
                .append("}")
                .toString();
        return data.getBytes(StandardCharsets.UTF_8);
    }

    public long getTime() {
        return time;
    }

    public long getCount() {
        return count;
    }

    public VolumeSignature getSignature() {
        return signature;
    }

    public void squash(long count, long time) {
        // Example: count 3 at time 100, squashed with (2, 150), becomes count 5 at time 150; an
        // older time never moves the event back.
        this.count += count;
        this.time = Math.max(this.time, time);
    }
}
