/*
 * Checks that KafkaConf returns the configured kafka.cluster.address, and a fallback address when
 * that property is empty.
 */
package com.we.kafka.client.init;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KafkaConfTest {

    @Test
    void readsAddressOrFallsBackWhenEmpty() {
        assertEquals("localhost:19092", clusterFor("localhost:19092"));
        // An empty value is treated the same as an unset one and yields the fallback address.
        assertEquals("kafka.broker.example:9092", clusterFor(""));
    }

    private static String clusterFor(String address) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst gives this source precedence over system properties and environment
            // variables, so an address set elsewhere cannot leak into the check.
            context.getEnvironment().getPropertySources()
                .addFirst(new MapPropertySource("test", Map.of("kafka.cluster.address", address)));
            context.scan("com.we.kafka.client.init");
            context.refresh();
            return context.getBean(KafkaConf.class).getKafkaCluster();
        }
    }
}
