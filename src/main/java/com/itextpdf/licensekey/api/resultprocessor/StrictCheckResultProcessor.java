package com.itextpdf.licensekey.api.resultprocessor;

import com.itextpdf.licensekey.LicenseKeyException;
import com.itextpdf.licensekey.api.IVolumeResultProcessor;
import com.itextpdf.licensekey.volume.VolumeData;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is the {@link IVolumeResultProcessor} implementation
 * that throws an exception when a certain number of strict failures occurs
 * without a strict success in between.
 */
public class StrictCheckResultProcessor implements IVolumeResultProcessor<VolumeData> {

    /**
     * Counts strict failures since the last strict success. Non-strict events neither raise nor
     * reset it.
     */
    private final AtomicLong strictErrors;
    private final String errorMessage;
    private final int errorLimit;

    /**
     * Creates the {@code StrictCheckResultProcessor} instance.
     * @param errorMessage an error message to be printed when a certain number of consecutive errors happen
     * @param errorLimit the max number of errors allowed until the exception is thrown.
     * For example, if set {@code 0}, an exception will be thrown for each error.
     * If set {@code 1}, and there are many errors in a row, this number of errors will be ignored,
     * but the next one will trigger an exception.
     */
    public StrictCheckResultProcessor(String errorMessage, int errorLimit) {
        this.strictErrors = new AtomicLong(0L);
        this.errorMessage = errorMessage;
        this.errorLimit = errorLimit;
    }

    /** Resets the number of consecutive failures for {@link VolumeData} in strict mode. */
    @Override
    public void onSuccess(VolumeData data) {
        // A non-strict success leaves the strict failure count unchanged.
        if (data.getSignature().isStrict()) {
            strictErrors.set(0L);
        }
    }

    /**
     * If it's the 1st failure of {@link VolumeData} in strict mode in a row,
     * and {@code errorLimit} equals to {@code 0}, throws an exception.
     * If it's the Nth failure in a row, and N is greater than {@code errorLimit},
     * throws a exception.
     * Otherwise does nothing, but increments the number of failures
     * that will be checked against in these failures are in a row.
     */
    @Override
    public void onFailure(VolumeData data) {
        // isStrict is checked first, so non-strict failures are not counted. Example with
        // errorLimit 2: the 3rd strict failure in a row throws. The count is not reset on throw,
        // so every later strict failure throws until a strict success.
        if (data.getSignature().isStrict() && strictErrors.incrementAndGet() > errorLimit) {
            throw new LicenseKeyException(errorMessage);
        }
    }
}
