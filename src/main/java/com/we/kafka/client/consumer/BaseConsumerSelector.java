/*
 * Runs a dedicated thread that polls a Kafka consumer for byte-array records and hands each
 * record's value to a WeKakfaDataProcessing callback. It then waits for all the returned Deferreds
 * together. When that group succeeds, the loop commits offsets synchronously. Otherwise it seeks
 * each partition in the batch back to its first polled offset, so the same records come back on
 * the next poll. The started flag drives the loop, and every pass ends with a sleep of a shared
 * static length.
 */
package com.we.kafka.client.consumer;

import com.stumbleupon.async.Deferred;
import com.we.kafka.client.consumer.inter.WeKakfaDataProcessing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseConsumerSelector extends Thread{

    /**
     * Log.
     */
    public static Logger LOG = LoggerFactory.getLogger(BaseConsumerSelector.class);

    private static final Long MIN_SLEEP_TIME = 1L;

    /**
     * Static, so every selector in the JVM shares it; the loop sleeps this many milliseconds after
     * each poll, starting at MIN_SLEEP_TIME (1 ms).
     */
    private static AtomicLong sleepTime = new AtomicLong(MIN_SLEEP_TIME);

    /**
     * The longest wait, in milliseconds, for one poll's results before the loop moves on.
     */
    private static final Long MAX_WAIT_TIME = 10000L;

    private KafkaConsumer<byte[], byte[]> consumer;

    /**
     * Passed to consumer.poll as milliseconds; default 1000.
     */
    private Long timeout = 1000L;

    /**
     * Read at the top of every pass of the loop; setting it to false ends the loop after the
     * current pass finishes.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    private WeKakfaDataProcessing procesing;

    /**
     * The name is applied as the thread name through setName.
     */
    public BaseConsumerSelector(KafkaConsumer<byte[], byte[]> consumer, WeKakfaDataProcessing procesing, String name) {
        this.consumer = consumer;
        this.procesing = procesing;
        super.setName(name);
    }

    public BaseConsumerSelector(KafkaConsumer<byte[], byte[]> consumer, Long timeout, WeKakfaDataProcessing procesing, String name) {
        this.consumer = consumer;
        this.timeout = timeout;
        this.procesing = procesing;
        super.setName(name);
    }

    public BaseConsumerSelector(KafkaConsumer<byte[], byte[]> consumer, boolean autoStarted, WeKakfaDataProcessing procesing, String name) {
        this.consumer = consumer;
        this.started = new AtomicBoolean(autoStarted);
        this.procesing = procesing;
        super.setName(name);
    }

    public BaseConsumerSelector(KafkaConsumer<byte[], byte[]> consumer, Long timeout, boolean autoStarted, WeKakfaDataProcessing procesing, String name) {
        this.consumer = consumer;
        this.timeout = timeout;
        this.started = new AtomicBoolean(autoStarted);
        this.procesing = procesing;
        super.setName(name);
    }

    @Override
    public void run() {
        // Set on entry, so the loop runs even when a constructor was given autoStarted false; that
        // argument only changes what getStarted reports before the thread starts.
        started.set(true);
        while (started.get()) {
            try {
                final ConsumerRecords<byte[], byte[]> records = consumer.poll(timeout);
                if (!records.isEmpty()) {
                    // A fresh flag for each batch, held in an AtomicBoolean so the callback lambda
                    // can set it.
                    AtomicBoolean processed = new AtomicBoolean(false);
                    try {
                        List<Deferred<Object>> deferredList = new ArrayList<Deferred<Object>>();
                        for (ConsumerRecord<byte[], byte[]> record : records) {
                            // One Deferred per record, in poll order; if onReceive throws, the
                            // catch below logs it and the batch is rewound because processed is
                            // still false.
                            deferredList.add(procesing.onReceive(record.value()));
                        }
                        // If any deferred fails, the errback runs instead, offsets stay
                        // uncommitted and the batch is polled again.
                        Deferred.group(deferredList)
                            .addCallback(result -> {
                                // Marks the batch before summing, so a bad result type still leaves
                                // the offsets committed.
                                processed.set(true);
                                int successNum = 0;
                                for (Object num : result) {
                                    // Each element must be an Integer; for example, results 1, 1
                                    // and 0 sum to 2.
                                    successNum += (Integer) num;
                                }
                                return successNum;
                            }).addErrback(error -> {
                            LOG.warn("consume fail, try to deal next poll.", (Exception) error);
                            // When the 10000 ms wait runs out, join throws; the catch below logs
                            // it and the batch is polled again.
                            return 0;
                        }).joinUninterruptibly(MAX_WAIT_TIME);

                    } catch (Exception e) {
                        LOG.error("except in consume.", e);
                    }
                    // The consumer is used on this thread alone: commit, or rewind to the batch.
                    if (processed.get()) {
                        // Commits the offsets from the last poll for every assigned partition.
                        consumer.commitSync();
                    } else {
                        for (TopicPartition partition : records.partitions()) {
                            // The first record is the lowest polled offset for that partition; for
                            // example, a batch holding offsets 40 to 59 seeks back to 40.
                            consumer.seek(partition, records.records(partition).get(0).offset());
                        }
                    }
                }
                Thread.sleep(sleepTime.get());
            } catch (Exception e) {
                // Exceptions from poll, commit, seek or sleep are logged and the loop continues;
                // an interrupt during sleep is swallowed here too, so only the started flag stops
                // the thread.
                LOG.warn("except in consume loop.", e);
            }
        }
    }

    public KafkaConsumer<byte[], byte[]> getConsumer() {
        return consumer;
    }

    public Long getTimeout() {
        return timeout;
    }

    /**
     * Returns the live flag, so a caller can call set(false) on it to stop the loop.
     */
    public AtomicBoolean getStarted() {
        return started;
    }

    public WeKakfaDataProcessing getProcesing() {
        return procesing;
    }

    public void setConsumer(KafkaConsumer<byte[], byte[]> consumer) {
        this.consumer = consumer;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    /**
     * Replaces the flag object; the loop reads this field on each pass.
     */
    public void setStarted(AtomicBoolean started) {
        this.started = started;
    }

    public void setProcesing(WeKakfaDataProcessing procesing) {
        this.procesing = procesing;
    }
}
