/*
 * Wraps a single Paho MqttClient behind a process-wide singleton. Callers get the instance, set a
 * topic provider and a callback, then call connect with an MQTTParam, send messages, and finish
 * with release. The callback and topic provider are fields that connect reads only when it builds
 * the client, so they must be set before the first connect. Each completed connection or
 * reconnection resubscribes the provider's topics on a short-lived worker thread.
 */
package com.github.galviren.micromqtt;

import com.github.galviren.micromqtt.builder.MQTTParam;
import com.github.galviren.micromqtt.utils.ConnectionOptionWrapper;
import com.github.galviren.micromqtt.utils.MacAddress;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTTClient
 */
public class MicromqttClient {

    /**
     * Built lazily by connect and reset to null by a failed connect or by release. While it is
     * non-null, connect reconnects this client instead of building a new one.
     */
    private MqttClient mqttClient;

    private SubscribeInterface subscribeInterface;

    /**
     * Read only when connect builds the client. If it is null then, no Paho callback is installed,
     * so no events are forwarded and the topics are never subscribed.
     */
    private MicromqttCallBack microMqttCallBack;

    /**
     * Cleared by release, so the next getInstance call creates a fresh instance.
     */
    private static MicromqttClient microMqttClient;


    private MicromqttClient() {

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static MicromqttClient getInstance() {
        if (microMqttClient == null) {
            synchronized (MicromqttClient.class) {
                if (microMqttClient == null) {
                    microMqttClient = new MicromqttClient();
                }
            }
        }
        return microMqttClient;
    }


    /**
     * The topics are subscribed only from connectComplete, and that handler exists only when a
     * callback was set before connect.
     */
    public MicromqttClient subscribeTopics(SubscribeInterface subscribeInterface) {

        this.subscribeInterface = subscribeInterface;
        return this;
    }


    public MicromqttClient setCallBack(MicromqttCallBack microMqttCallBack) {
        this.microMqttCallBack = microMqttCallBack;

        return this;
    }

    /**
     * If a client already exists, it reconnects and ignores mqttParam. Otherwise it derives the
     * client id, builds the client, installs the callback bridge and connects.
     */
    public void connect(MQTTParam mqttParam) throws InvalidKeyException, NoSuchAlgorithmException, MqttException {
        if (this.mqttClient != null) {
            this.mqttClient.reconnect();
            return;
        }

        // Example: groupId "G1" and deviceId "d7" give the client id "G1@@@d7". With no groupId
        // and no deviceId, the id is just the value from MacAddress.mac().
        String clientId = "";
        if (mqttParam.getGroupId() != null) {
            clientId = mqttParam.getGroupId() + "@@@";
        }
        if (mqttParam.getDeviceId() == null) {
            clientId += MacAddress.mac();
        } else {
            clientId += mqttParam.getDeviceId();
        }



        // Plain TCP on the standard MQTT port 1883. With in-memory persistence, in-flight message
        // state does not survive a process restart.
        mqttClient = new MqttClient("tcp://" + mqttParam.getEndPoint() + ":1883", clientId, new MemoryPersistence());
        // Paho waits at most 5000 ms for blocking actions such as connect and publish.
        mqttClient.setTimeToWait(5000);

        if (microMqttCallBack != null) {
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    microMqttCallBack.connected(reconnect, serverURI);

                    //处理订阅
                    ExecutorService executorService = new ThreadPoolExecutor(1, 1,
                            0L, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>());
                    // Subscribing runs off the Paho callback thread, so connectComplete returns
                    // without waiting for the subscribe.
                    executorService.submit(()->{
                        try {
                            if (subscribeInterface != null && !subscribeInterface.subscribeTopics().isEmpty()) {

                                Map<String, Integer> topics = subscribeInterface.subscribeTopics();

                                // Topic i is paired with QoS i, because keySet and values of the
                                // same unchanged map iterate in matching order.
                                mqttClient.subscribe(topics.keySet().toArray(new String[]{}), topics.values().stream().mapToInt(Integer::intValue).toArray());

                            }
                        } catch (MqttException e) {
                            // A failed subscribe is only printed; the connection stays up without
                            // those topics.
                            e.printStackTrace();
                        }
                    });
                    // A new executor is created on each connect. shutdown still lets the queued
                    // subscribe task run, and then its thread ends.
                    executorService.shutdown();

                }
                @Override
                public void connectionLost(Throwable throwable) {
                    throwable.printStackTrace();
                    microMqttCallBack.disconnect(throwable);
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage){

                    microMqttCallBack.received(topic, mqttMessage);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    microMqttCallBack.delivered(iMqttDeliveryToken);
                }
            });

        }



        //创建连接参数
        ConnectionOptionWrapper connectionOptionWrapper = new ConnectionOptionWrapper(mqttParam.getInstanceId(), mqttParam.getAccessKey(), mqttParam.getSecretKey(), clientId);
        // setCleanSession is applied after the wrapper builds the options, so the value from
        // MQTTParam decides the session mode.
        MqttConnectOptions mqttConnectOptions = connectionOptionWrapper.getMqttConnectOptions();
        mqttConnectOptions.setCleanSession(mqttParam.isCleanSession());

        try {
            mqttClient.connect(mqttConnectOptions);
        } catch (MqttException e) {
            //连接失败则丢弃客户端，下次connect重新创建
            mqttClient = null;
            throw e;
        }

    }

    /**
     *
     * @Description: 释放连接
     * @param []
     * @return: void
     */
    public void release() {
        // It only disconnects a live connection but always closes the client. An MqttException is
        // printed, and the fields below are still cleared.
        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // Dropping the singleton and all fields means a later getInstance and connect start from
        // nothing, and both the callback and the topics must be set again.
        microMqttClient = null;
        mqttClient = null;
        subscribeInterface = null;
        microMqttCallBack = null;
    }

    /**
     *
     * @Description: 发送P2P消息
     * @param [topicIdOrName, targetDeviceId, content, qos]
     * @return: void
     */
    public void sendP2PMessage(String topicIdOrName, String targetDeviceId, String content, int qos) throws MqttException {

        // Example: "orders/eu" with device "d7" publishes to "orders/p2p/d7".
        topicIdOrName = topicIdOrName.split("/")[0];//防止二级主题

        String p2pSendTopic = topicIdOrName + "/p2p/" + targetDeviceId;
        content = content == null ? "" : content;
        // A null content is sent as an empty payload. The bytes use the platform default charset.
        MqttMessage mqttMessage = new MqttMessage(content.getBytes());
        mqttMessage.setQos(qos);

        mqttClient.publish(p2pSendTopic, mqttMessage);
    }

    /**
     *
     * @Description: 发送普通消息
     * @param [topicNameOrId, content, qos]
     * @return: void
     */
    public void sendCommonMessage(String topicNameOrId, String content, int qos) throws MqttException {

        content = content == null ? "" : content;
        MqttMessage mqttMessage = new MqttMessage(content.getBytes());
        mqttMessage.setQos(qos);
        // connect must have succeeded first; until then mqttClient is null.
        mqttClient.publish(topicNameOrId, mqttMessage);
    }
}
