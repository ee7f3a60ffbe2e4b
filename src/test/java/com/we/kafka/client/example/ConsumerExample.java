/*
 * Runs the consumer end to end. It starts an embedded KRaft broker and exposes its address as a
 * system property so KafkaConf resolves it. It sends each argument to the topic and consumes them
 * with a selector that prints each value and counts down a latch. It then stops the selector and
 * prints the committed offset.
 */
package com.we.kafka.client.example;

import com.stumbleupon.async.Deferred;
import com.we.kafka.client.consumer.BaseConsumerSelector;
import com.we.kafka.client.init.KafkaConf;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * Sends each argument to an embedded Kafka broker and consumes them through a BaseConsumerSelector.
 */
public class ConsumerExample {

    private static final String TOPIC = "example";

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1, TOPIC);
        broker.afterPropertiesSet();
        // This must be set before the context below is built, because KafkaConf resolves
        // kafka.cluster.address when the context refreshes.
        System.setProperty("kafka.cluster.address", broker.getBrokersAsString());
        String address;
        // The context is only needed to read the address, so it is closed straight away.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(KafkaConf.class)) {
            address = context.getBean(KafkaConf.class).getKafkaCluster();
        }
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(Map.of("bootstrap.servers", address),
            new ByteArraySerializer(), new ByteArraySerializer())) {
            for (String arg : args) {
                producer.send(new ProducerRecord<>(TOPIC, arg.getBytes()));
            }
        }
        // One count per argument; with no arguments the latch is already at zero and the await
        // returns at once.
        CountDownLatch received = new CountDownLatch(args.length);
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", address,
            "group.id", "example", "enable.auto.commit", "false", "auto.offset.reset", "earliest"),
            new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            consumer.subscribe(List.of(TOPIC));
            BaseConsumerSelector selector = new BaseConsumerSelector(consumer, data -> {
                System.out.println("received: " + new String(data));
                received.countDown();
                return Deferred.fromResult(1);
            }, "example-selector");
            selector.start();
            // The await's result is ignored, so after 30 seconds the example moves on even if some
            // values never arrived.
            received.await(30, TimeUnit.SECONDS);
            selector.getStarted().set(false);
            // This join has no timeout and blocks until the selector's loop notices the cleared
            // flag.
            selector.join();
            TopicPartition partition = new TopicPartition(TOPIC, 0);
            // This prints null if the group never committed an offset for partition 0.
            System.out.println("committed offset: " + consumer.committed(Set.of(partition)).get(partition));
        }
        broker.destroy();
    }
}
