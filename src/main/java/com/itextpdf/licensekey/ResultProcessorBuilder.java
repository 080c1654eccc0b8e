/*
 * Collects volume result processors in the order they are added and turns them into one processor:
 * a single processor is returned as it is, otherwise all of them are wrapped in a
 * ConsequentResultProcessor. The strict-check processor is a lazily created static instance, so
 * every builder that adds it shares the same object.
 */
package com.itextpdf.licensekey;

import com.itextpdf.licensekey.api.IVolumeResultProcessor;
import com.itextpdf.licensekey.api.resultprocessor.ConsecutiveFailuresLogResultProcessor;
import com.itextpdf.licensekey.api.resultprocessor.ConsequentResultProcessor;
import com.itextpdf.licensekey.api.resultprocessor.StrictCheckResultProcessor;
import com.itextpdf.licensekey.volume.VolumeData;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder which combines volume result processors into a single processor.
 */
final class ResultProcessorBuilder {
    
    private static StrictCheckResultProcessor strictCheckResultProcessorInstance = null;

    private final List<IVolumeResultProcessor<VolumeData>> currentList = new ArrayList<>();

    static StrictCheckResultProcessor getStrictCheckSingleton() {
        // Created on first use and then reused by every builder.
        if (strictCheckResultProcessorInstance == null) {
            strictCheckResultProcessorInstance = new StrictCheckResultProcessor(
                    "Unable to send strict volume event", 5);
        }
        return strictCheckResultProcessorInstance;
    }

    ResultProcessorBuilder addStrictCheckSingleton() {
        this.currentList.add(getStrictCheckSingleton());
        return this;
    }

    ResultProcessorBuilder addConsecutiveFailuresLog(String logMessage, int errorLimit) {
        currentList.add(new ConsecutiveFailuresLogResultProcessor(logMessage, errorLimit));
        return this;
    }
    
    IVolumeResultProcessor<VolumeData> build() {
        // With no processors added, the wrapper is given an empty list.
        if (currentList.size() == 1) {
            return currentList.get(0);
        } else {
            return new ConsequentResultProcessor<VolumeData>(currentList);
        }
    }
}
