/*
 * Runs a command-line demo against a broker: the first six arguments build signed connection
 * parameters, and every remaining argument is sent once as a common message and once as a P2P
 * message to this same client. The client subscribes to both the given topic and its own P2P
 * topic, so each message should come back twice. Two latches link the main thread to the callback
 * thread: one waits for the first connection, the other counts arrivals before the singleton
 * client is released.
 */
import com.github.galviren.micromqtt.MicromqttCallBack;
import com.github.galviren.micromqtt.MicromqttClient;
import com.github.galviren.micromqtt.builder.MQTTParam;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * @Description: 示例：连接、订阅、发送普通消息与P2P消息，收齐后释放
 * 参数: endPoint instanceId accessKey secretKey groupId deviceId topic message...
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Joins group id and device id with "@@@"; for example, GID_a and dev1 give GID_a@@@dev1,
        // which is the address the P2P sends below use.
        String selfId = args[4] + "@@@" + args[5];
        String topic = args[6];
        // Fewer than seven arguments throws here. Exactly seven gives an empty list, so nothing is
        // sent.
        List<String> messages = Arrays.asList(args).subList(7, args.length);
        CountDownLatch connected = new CountDownLatch(1);
        // Two arrivals are expected per message, one on each subscribed topic; three messages give
        // 6. With no messages the count starts at 0 and the later await returns true at once.
        CountDownLatch arrived = new CountDownLatch(2 * messages.size());

        Map<String, Integer> topics = new HashMap<>();
        topics.put(topic, 1);
        // Takes the first topic segment as the P2P prefix; topic a/b and id GID_a@@@dev1 give
        // a/p2p/GID_a@@@dev1. Both subscriptions use QoS 1.
        topics.put(topic.split("/")[0] + "/p2p/" + selfId, 1);

        MicromqttClient client = MicromqttClient.getInstance().subscribeTopics(() -> topics).setCallBack(new MicromqttCallBack() {
            public void connected(boolean reconnect, String serverURI) {
                System.out.println("connected " + serverURI);
                connected.countDown();
            }
            public void disconnect(Throwable throwable) {
                System.out.println("disconnect " + throwable);
            }
            public void received(String topicIdOrName, MqttMessage mqttMessage) {
                System.out.println("received " + topicIdOrName + " " + new String(mqttMessage.getPayload()));
                arrived.countDown();
            }
            public void delivered(IMqttDeliveryToken iMqttDeliveryToken) {
                System.out.println("delivered");
            }
        });
        client.connect(MQTTParam.builder().endPoint(args[0]).instanceId(args[1]).accessKey(args[2])
                .secretKey(args[3]).groupId(args[4]).deviceId(args[5]).build());

        //订阅在连接后的后台线程中进行，稍候片刻
        connected.await(5, TimeUnit.SECONDS);
        // The result of the connected await is ignored, so sending goes ahead even if no
        // connection was reported within five seconds.
        Thread.sleep(500);
        for (String message : messages) {
            client.sendCommonMessage(topic, message, 1);
            client.sendP2PMessage(topic, selfId, message, 1);
        }
        // Returns false once five seconds pass with arrivals still missing; the remaining count is
        // printed and the client is released either way.
        if (!arrived.await(5, TimeUnit.SECONDS)) {
            System.out.println("timed out waiting for " + arrived.getCount() + " message(s)");
        }
        client.release();
    }
}
