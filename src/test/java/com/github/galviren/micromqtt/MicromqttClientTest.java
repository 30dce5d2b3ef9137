package com.github.galviren.micromqtt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.github.galviren.micromqtt.builder.MQTTParam;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.*;

/**
 * @Description: 以进程内 Moquette 代替云端 broker 的测试
 */
public class MicromqttClientTest {

    /**
     * The client id expected when both group id GID_a and device id dev1 are given.
     */
    private static final String DEVICE = "GID_a@@@dev1";
    private static Server server;
    private static final BlockingQueue<InterceptConnectMessage> connects = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> subscribes = new LinkedBlockingQueue<>();
    /**
     * An instance field: JUnit makes a new instance for each test method, so every test starts
     * with an empty queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startBroker() throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "1883");
        // Anonymous logins are refused, so every connect has to pass the signature check below.
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        AbstractInterceptHandler handler = new AbstractInterceptHandler() {
            public String getID() { return "test"; }
            public void onSessionLoopError(Throwable error) { }
            public void onConnect(InterceptConnectMessage msg) { connects.add(msg); }
            // Records entries as filter:qos, such as t/b:1, which the tests compare as strings.
            public void onSubscribe(InterceptSubscribeMessage msg) { subscribes.add(msg.getTopicFilter() + ":" + msg.getRequestedQos().value()); }
        };
        server = new Server();
        // Accepts a login only when the password bytes, read as UTF-8, equal sign(clientId); the
        // username is not checked here.
        server.startServer(new MemoryConfig(props), Collections.singletonList(handler), null,
                (clientId, username, password) -> sign(clientId).equals(new String(password, UTF_8)), null);
    }

    @AfterClass
    public static void stopBroker() {
        server.stopServer();
    }

    @Before
    public void clear() {
        connects.clear();
        subscribes.clear();
    }

    @After
    public void release() {
        // Drops the singleton so the next getInstance call returns a fresh client.
        MicromqttClient.getInstance().release();
    }

    /** 代理端的签名校验：密钥 SK 对 clientId 做 HmacSHA1 */
    private static String sign(String clientId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec("SK".getBytes(UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(clientId.getBytes(UTF_8)));
        } catch (Exception e) {
            // Checked crypto exceptions are wrapped because the authenticator lambda cannot throw
            // them.
            throw new IllegalStateException(e);
        }
    }

    private static MQTTParam.MQTTParamBuilder param() {
        // Leaves out group id and device id so that each test can choose the client-id branch it
        // needs.
        return MQTTParam.builder().endPoint("localhost").instanceId("inst").accessKey("AK").secretKey("SK");
    }

    /** 订阅的 QoS 依次为 0、1 */
    private MicromqttClient client(String... topics) {
        Map<String, Integer> map = new HashMap<>();
        for (String topic : topics) {
            // The QoS is the count of entries already in the map: t/a then t/b give t/a:0 and
            // t/b:1. A repeated topic is overwritten with the later count.
            map.put(topic, map.size());
        }
        return MicromqttClient.getInstance().subscribeTopics(() -> map).setCallBack(new MicromqttCallBack() {
            public void connected(boolean reconnect, String serverURI) { events.add("connected " + serverURI); }
            public void disconnect(Throwable throwable) { events.add("disconnect"); }
            public void received(String topic, MqttMessage message) { events.add(topic + " " + new String(message.getPayload(), UTF_8)); }
            public void delivered(IMqttDeliveryToken token) { events.add("delivered"); }
        });
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // The poll returns null after five seconds, and the assertion turns that into a "timed
        // out" failure instead of a blocked test.
        T item = queue.poll(5, SECONDS);
        assertNotNull("timed out", item);
        return item;
    }

    /** 收到与发出的事件顺序不定，按集合比较 */
    private void expect(String... expected) throws InterruptedException {
        // Takes exactly as many events as there are expected values; events that come later stay
        // in the queue for the next read.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < expected.length; i++) {
            seen.add(next(events));
        }
        assertEquals(new HashSet<>(Arrays.asList(expected)), seen);
    }

    @Test
    public void connectSignsClientId() throws Exception {
        client().connect(param().groupId("GID_a").deviceId("dev1").build());
        InterceptConnectMessage msg = next(connects);
        assertEquals(DEVICE, msg.getClientID());
        assertEquals("Signature|AK|inst", msg.getUsername());
        // Checks against a fixed literal rather than sign(), so any change to how the password is
        // derived shows up here.
        assertEquals("jZO+s0YGtP6ohwQ0eB0IjK2CGJO=", new String(msg.getPassword(), UTF_8));
        assertTrue(msg.isCleanSession());
        // The server URI is built from the end point localhost with the tcp scheme and port 1883.
        assertEquals("connected tcp://localhost:1883", next(events));
    }

    @Test
    public void clientIdBranchesAndCleanSession() throws Exception {
        // With only a device id set, the client id is the device id alone, and the clean-session
        // flag is passed through as false.
        client().connect(param().deviceId("dev2").cleanSession(false).build());
        InterceptConnectMessage msg = next(connects);
        assertEquals("dev2", msg.getClientID());
        assertFalse(msg.isCleanSession());
        // Calls the @After method directly so the second connect runs on a new singleton.
        release();

        client().connect(param().groupId("GID_a").build());
        // With a group id but no device id, the suffix after "@@@" must look like MacAddress
        // output with at least two pairs.
        assertTrue(next(connects).getClientID().matches("GID_a@@@([0-9A-F]{2}-)+[0-9A-F]{2}"));
    }

    @Test
    public void wrongSecretIsRefusedAndRightOneConnectsAfter() throws Exception {
        MicromqttClient client = client();
        try {
            // The authenticator refuses the bad secret, which should make connect throw
            // MqttException.
            client.connect(param().groupId("GID_a").deviceId("dev1").secretKey("bad").build());
            fail("connected with a wrong secret");
        } catch (MqttException expected) {
        }
        // The same instance must still be able to connect after a refused attempt.
        client.connect(param().groupId("GID_a").deviceId("dev1").build());
        assertEquals("connected tcp://localhost:1883", next(events));
    }

    @Test
    public void subscribesOnConnectAndSendsCommonMessages() throws Exception {
        MicromqttClient client = client("t/a", "t/b");
        client.connect(param().groupId("GID_a").deviceId("dev1").build());
        assertEquals("connected tcp://localhost:1883", next(events));
        // The two subscriptions can reach the broker in either order, so they are compared as
        // sets.
        assertEquals(new HashSet<>(Arrays.asList("t/a:0", "t/b:1")), new HashSet<>(Arrays.asList(next(subscribes), next(subscribes))));

        client.sendCommonMessage("t/a", "hello", 1);
        expect("t/a hello", "delivered");
        client.sendCommonMessage("t/b", null, 0);
        // A null payload arrives empty, which leaves the expected event as the topic plus a
        // trailing space.
        expect("t/b ", "delivered");
    }

    @Test
    public void sendsP2PMessage() throws Exception {
        MicromqttClient client = client("a/p2p/" + DEVICE);
        client.connect(param().groupId("GID_a").deviceId("dev1").build());
        // Waits for the subscription so the message is not published before it, then drops earlier
        // events such as connected.
        next(subscribes);
        events.clear();

        // The first segment of a/b becomes the prefix, so the message is routed to
        // a/p2p/GID_a@@@dev1, the one topic subscribed.
        client.sendP2PMessage("a/b", DEVICE, "p2p", 1);
        expect("a/p2p/" + DEVICE + " p2p", "delivered");
    }

    @Test
    public void reconnectsAfterConnectionLost() throws Exception {
        MicromqttClient client = client("t/r");
        MQTTParam param = param().groupId("GID_a").deviceId("dev1").build();
        client.connect(param);
        assertEquals("connected tcp://localhost:1883", next(events));
        next(subscribes);

        // The broker drops the session, which must reach the callback as a disconnect event.
        server.disconnectClient(DEVICE);
        assertEquals("disconnect", next(events));
        // Connects again with the same parameters, which must subscribe to t/r:0 again before
        // sending.
        client.connect(param);
        assertEquals("connected tcp://localhost:1883", next(events));
        assertEquals("t/r:0", next(subscribes));
        client.sendCommonMessage("t/r", "again", 1);
        expect("t/r again", "delivered");
    }

    @Test
    public void releaseDisconnects() throws Exception {
        MicromqttClient client = client();
        client.connect(param().groupId("GID_a").deviceId("dev1").build());
        client.release();
        // Broker-side disconnects are handled asynchronously, so the test polls up to 50 times at
        // 100 ms, about five seconds in all.
        for (int i = 0; i < 50 && !server.listConnectedClients().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.listConnectedClients().isEmpty());
        // After release, getInstance must hand out a different object.
        assertNotSame(client, MicromqttClient.getInstance());
    }
}
