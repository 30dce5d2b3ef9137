/*
 * Builds MQTT connect options for signature login. The username carries the access key and
 * instance id after a "Signature|" prefix. The password is a Base64 HmacSHA1 of the client id
 * keyed with the secret key, so a broker holding the same secret can recompute it from the client
 * id alone.
 */
package com.github.galviren.micromqtt.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * @Description: 签名鉴权的连接参数
 */
public class ConnectionOptionWrapper {

    private final MqttConnectOptions mqttConnectOptions;

    public ConnectionOptionWrapper(String instanceId, String accessKey, String secretKey, String clientId) throws NoSuchAlgorithmException, InvalidKeyException {
        // Algorithm and key errors are thrown to the caller rather than handled here.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The password depends only on the client id and the secret; the test broker's sign method
        // recomputes it the same way to accept or refuse a login.
        String password = Base64.getEncoder().encodeToString(mac.doFinal(clientId.getBytes(StandardCharsets.UTF_8)));

        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setUserName("Signature|" + accessKey + "|" + instanceId);
        mqttConnectOptions.setPassword(password.toCharArray());
    }

    public MqttConnectOptions getMqttConnectOptions() {
        return mqttConnectOptions;
    }
}
