/*
 * Spring component that supplies the Kafka bootstrap address from the kafka.cluster.address
 * property and logs the address it returns.
 */
package com.we.kafka.client.init;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class KafkaConf {

    Logger logger = LoggerFactory.getLogger(KafkaConf.class);

    private static final String DEFAULT_KAFKA_SERVER = "kafka.broker.example:9092";
    @Value("${kafka.cluster.address}")
    private String kafkaCluster;

    public String getKafkaCluster() {
        // isNotEmpty treats null and "" as empty, so either gives the built-in default; a blank
        // string such as " " is still returned as it is.
        String address = StringUtils.isNotEmpty(kafkaCluster) ? kafkaCluster : DEFAULT_KAFKA_SERVER;

        logger.info("kafka.cluster.address we get is :" + address);

        return address;
    }
}
