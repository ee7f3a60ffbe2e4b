/*
 * Contract that turns one record's raw value bytes into an asynchronous Deferred result.
 */
package com.we.kafka.client.consumer.inter;

import com.stumbleupon.async.Deferred;

public interface WeKakfaDataProcessing {

    Deferred<Object> onReceive(byte[] data);
}
