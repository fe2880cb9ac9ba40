/*
 * Stand-in for the AWS Mobile SDK's KinesisRecorder (aws-android-sdk-kinesis, which no registry
 * here serves): records are kept in files under the directory and, on submit, delivered to their
 * stream, a file per stream in that directory with one record a line. Nothing leaves the machine.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class KinesisRecorder {
    private final File saved;
    private final File streams;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        if (directory == null) {
            throw new IllegalArgumentException("the recorder needs a directory");
        }
        saved = new File(directory, "saved");
        streams = new File(directory, "streams");
        saved.mkdirs();
        streams.mkdirs();
    }

    /** Keeps the record until the next submit. */
    public synchronized void saveRecord(byte[] data, String streamName) {
        File stream = new File(saved, streamName);
        stream.mkdirs();
        try {
            Files.write(new File(stream, System.nanoTime() + ".rec").toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends every saved record to its stream's file, oldest first, and forgets it. */
    public synchronized void submitAllRecords() {
        File[] names = saved.listFiles();
        if (names == null) {
            return;
        }
        for (File stream : names) {
            File[] records = stream.listFiles();
            if (records == null) {
                continue;
            }
            java.util.Arrays.sort(records);
            try (FileOutputStream out = new FileOutputStream(new File(streams, stream.getName()), true)) {
                for (File record : records) {
                    String line = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
                    out.write((line.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
                    record.delete();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
