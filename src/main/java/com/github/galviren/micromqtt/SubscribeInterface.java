/*
 * Provides the topic-to-QoS map that the client subscribes to after each connection.
 */
package com.github.galviren.micromqtt;

import java.util.Map;

/**
 * @Description: 订阅接口
 */
public interface SubscribeInterface {
    Map<String, Integer> subscribeTopics();
}
