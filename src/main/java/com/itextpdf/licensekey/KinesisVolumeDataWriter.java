package com.itextpdf.licensekey;

import com.amazonaws.regions.Regions;
import com.itextpdf.licensekey.kinesis.AbstractKinesisWriter;
import com.itextpdf.licensekey.kinesis.StaticKinesisClientProvider;
import com.itextpdf.licensekey.util.LicenseKeyMessageFormatUtil;
import com.itextpdf.licensekey.volume.VolumeData;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Singleton responsible for sending the volume data to the volume Kinesis stream, with the AWS
 * credentials the licence configuration provides.
 */
final class KinesisVolumeDataWriter extends AbstractKinesisWriter<VolumeData> {

    static final String STREAM_NAME = "licensekey-volume";
    private static final Regions REGION = Regions.EU_CENTRAL_1;
    private static final String AWS_ACCESS_KEY = "aws-access-key";
    private static final String AWS_SECRET_KEY = "aws-secret-key";

    private static KinesisVolumeDataWriter instance;

    private KinesisVolumeDataWriter(Map<String, String> licenseConfig) {
        super(1024 * 1024, STREAM_NAME, new StaticKinesisClientProvider(buildCredentials(
                licenseConfig.get(AWS_ACCESS_KEY), licenseConfig.get(AWS_SECRET_KEY), REGION)));
    }

    /**
     * Creates the singleton instance on the first call, then writes the health-check data.
     * A failed health check is logged, so switching to remote reporting does not fail for want of
     * a connection.
     * @param healthCheck the data to write, may be null
     * @return the instance
     */
    static synchronized KinesisVolumeDataWriter getInstance(VolumeData healthCheck) {
        if (instance == null) {
            LoggerFactory.getLogger(KinesisVolumeDataWriter.class)
                    .info(VolumeLogMessageConstant.AWS_LICENSE_PROVIDED_CREDENTIALS_LOG);
            instance = new KinesisVolumeDataWriter(LicenseKeyVolumeConfigurer.getLicenseConfig());
        }
        if (healthCheck != null) {
            try {
                instance.write(healthCheck);
            } catch (Exception e) {
                LoggerFactory.getLogger(KinesisVolumeDataWriter.class).warn(LicenseKeyMessageFormatUtil.format(
                        "Health check failed. Exception message: {0}", e.getMessage()));
            }
        }
        return instance;
    }

    @Override
    protected byte[] toBytes(VolumeData data) {
        return ("{" + data.asJson() + "}").getBytes(StandardCharsets.UTF_8);
    }
}
