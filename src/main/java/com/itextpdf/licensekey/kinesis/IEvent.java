package com.itextpdf.licensekey.kinesis;

/**
 * Defines basic capability for Event.
 * Implementors define the way to event formation.
 */
@Deprecated
public interface IEvent {
    /**
     * Used to prepare event data for Kinesis. Don't take into account size limit.
     *
     * @return A byte array containing the event data.
     */
    byte[] toBytes();
}
