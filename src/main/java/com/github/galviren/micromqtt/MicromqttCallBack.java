package com.github.galviren.micromqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * @Description: mqtt回调接口
 */
public interface MicromqttCallBack {

    /**
     *
     * @Description: 连接后触发
     * @param [reconnect, serverURI]
     * @return: void
     */
    void connected(boolean reconnect, String serverURI);


    /**
     *
     * @Description: 断开连接
     * @param [throwable]
     * @return: void
     */
    void disconnect(Throwable throwable);


    /**
     *
     * @Description: 接收普通消息
     * @param [topicIdOrName, mqttMessage]
     * @return: void
     */
    void received(String topicIdOrName, MqttMessage mqttMessage);


    /**
     *
     * @Description: 投递消息后触发
     * @param [iMqttDeliveryToken]
     * @return: void
     */
    void delivered(IMqttDeliveryToken iMqttDeliveryToken);
}
