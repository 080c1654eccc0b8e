package com.itextpdf.kernel.counter.event;

/**
 * Stand-in for the host PDF library's marker of event meta information.
 */
public interface IMetaInfo {
}
