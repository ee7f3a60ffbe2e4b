/*
 * Tests BaseConsumerSelector against an embedded single-partition KRaft broker, one topic per
 * test. Each test sends values and runs a selector whose processor records every value and returns
 * a Deferred chosen by the test. It then checks the consumer group's committed offset and how
 * often each record reached the processor. The consume helper owns the producer, consumer and
 * selector for one run, and the received list is filled by the selector's thread while the test
 * thread reads it.
 */
package com.we.kafka.client.consumer;

import com.stumbleupon.async.Deferred;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The consume helper uses each topic name as its group id, so an offset committed in one test
 * never shows up in another.
 */
@EmbeddedKafka(kraft = true, partitions = 1, topics = {"consumed", "failed", "late"})
class BaseConsumerSelectorTest {

    // A copy-on-write list lets the selector thread append while the test thread reads its size
    // and contents without locking.
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Test
    void consumesInOrderCommitsAndStops(EmbeddedKafkaBroker broker) throws Exception {
        // Records a, b and c sit at offsets 0 to 2, and a committed offset names the next record
        // to read, so 3 means all three were committed.
        assertEquals(3, consume(broker, "consumed", 3, () -> Deferred.fromResult(1), "a", "b", "c").offset());
        assertEquals(List.of("a", "b", "c"), received);
    }

    @Test
    void failedDeferredLeavesOffsetsUncommittedAndPollsAgain(EmbeddedKafkaBroker broker) throws Exception {
        // With no commit for the partition, committed() gives null, and the same record "x" comes
        // back again. Only the first two calls are checked because more may happen before the
        // selector stops.
        assertNull(consume(broker, "failed", 2, () -> Deferred.fromError(new Exception("processing failed")), "x"));
        assertEquals(List.of("x", "x"), received.subList(0, 2));
    }

    @Test
    void resultAfterTheWaitPollsTheBatchAgain(EmbeddedKafkaBroker broker) throws Exception {
        Deferred<Object> late = new Deferred<>();
        // This Deferred only completes after 20 seconds, well past the point where the test
        // expects the batch to be polled again.
        CompletableFuture.delayedExecutor(20, TimeUnit.SECONDS).execute(() -> late.callback(1));
        // Only the first call gets the late Deferred, so the redelivered "x" completes at once.
        // The test expects offset 1, with exactly two calls and none after the commit.
        assertEquals(1, consume(broker, "late", 2, () -> received.size() == 1 ? late : Deferred.fromResult(1), "x").offset());
        assertEquals(List.of("x", "x"), received);
    }

    /**
     * Sends the values, runs a selector until the processor has been called the given number of
     * times, stops it and returns the group's committed offset.
     */
    private OffsetAndMetadata consume(EmbeddedKafkaBroker broker, String topic, int calls, Supplier<Deferred<Object>> result,
                                      String... values) throws Exception {
        // Closing the producer waits for pending sends, so every value is on the broker before the
        // consumer subscribes.
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(Map.of("bootstrap.servers",
            broker.getBrokersAsString()), new ByteArraySerializer(), new ByteArraySerializer())) {
            for (String value : values) {
                producer.send(new ProducerRecord<>(topic, value.getBytes()));
            }
        }
        // Auto commit is off so that only the selector's commits appear, and "earliest" makes a
        // group with no commit start at offset 0.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers",
            broker.getBrokersAsString(), "group.id", topic, "enable.auto.commit", "false",
            "auto.offset.reset", "earliest"), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            consumer.subscribe(List.of(topic));
            BaseConsumerSelector selector = new BaseConsumerSelector(consumer, data -> {
                received.add(new String(data));
                return result.get();
            }, topic);
            selector.start();
            long deadline = System.currentTimeMillis() + 30000;
            // The wait ends after 30 seconds even if too few calls arrived; the caller's
            // assertions then report the shortfall.
            while (received.size() < calls && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // Clearing the started flag asks the selector loop to exit. The bounded join plus the
            // isAlive check turn a loop that never stops into a failure rather than a hang.
            selector.getStarted().set(false);
            selector.join(10000);
            assertFalse(selector.isAlive());
            TopicPartition partition = new TopicPartition(topic, 0);
            return consumer.committed(Set.of(partition)).get(partition);
        }
    }
}
