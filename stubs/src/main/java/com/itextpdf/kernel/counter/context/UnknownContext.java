package com.itextpdf.kernel.counter.context;

/**
 * Stand-in for the host PDF library's handling of events from unknown contexts. The stand-in has
 * no contexts; a counter only keeps the value.
 */
public enum UnknownContext {
    RESTRICTIVE
}
