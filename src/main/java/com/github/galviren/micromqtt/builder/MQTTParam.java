/*
 * Holds the immutable connection settings that MicromqttClient.connect reads: credentials,
 * instance, endpoint, session mode and the parts of the client id. The constructor is
 * package-private, so other code creates instances through builder(), sets fields fluently, and
 * calls build. The builder keeps a separate flag so that an unset cleanSession can be told apart
 * from an explicit false.
 */
package com.github.galviren.micromqtt.builder;

public class MQTTParam {
    private String accessKey;
    private String secretKey;
    private String instanceId;
    private String endPoint;
    /**
     * When true, the broker discards any earlier session state for this client id on connect.
     */
    private boolean cleanSession;
    private String groupId;
    private String deviceId;

    //默认清理会话
    private static boolean defaultCleanSession() {
        return true;
    }

    /**
     * It stores the values as given, so null ids or credentials pass through to connect unchanged.
     */
    MQTTParam(String accessKey, String secretKey, String instanceId, String endPoint, boolean cleanSession, String groupId, String deviceId) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.instanceId = instanceId;
        this.endPoint = endPoint;
        this.cleanSession = cleanSession;
        this.groupId = groupId;
        this.deviceId = deviceId;
    }

    public static MQTTParam.MQTTParamBuilder builder() {
        return new MQTTParam.MQTTParamBuilder();
    }

    public String getAccessKey() {
        return this.accessKey;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public String getEndPoint() {
        return this.endPoint;
    }

    public boolean isCleanSession() {
        return this.cleanSession;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public static class MQTTParamBuilder {
        private String accessKey;
        private String secretKey;
        private String instanceId;
        private String endPoint;
        /**
         * A boolean field cannot be unset, so this flag records whether cleanSession was called at
         * all.
         */
        private boolean cleanSessionSet;
        private boolean cleanSession;
        private String groupId;
        private String deviceId;

        MQTTParamBuilder() {
        }

        public MQTTParam.MQTTParamBuilder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public MQTTParam.MQTTParamBuilder secretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public MQTTParam.MQTTParamBuilder instanceId(String instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public MQTTParam.MQTTParamBuilder endPoint(String endPoint) {
            this.endPoint = endPoint;
            return this;
        }

        public MQTTParam.MQTTParamBuilder cleanSession(boolean cleanSession) {
            this.cleanSession = cleanSession;
            this.cleanSessionSet = true;
            return this;
        }

        public MQTTParam.MQTTParamBuilder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public MQTTParam.MQTTParamBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Example: builder().endPoint("h").build() gets cleanSession true from the default, while
         * adding cleanSession(false) keeps it false.
         */
        public MQTTParam build() {

            boolean cleanSession = this.cleanSession;
            if (!this.cleanSessionSet) {
                cleanSession = MQTTParam.defaultCleanSession();
            }
            return new MQTTParam(this.accessKey, this.secretKey, this.instanceId, this.endPoint, cleanSession, this.groupId, this.deviceId);
        }

        @Override
        public String toString() {
            return "MQTTParam.MQTTParamBuilder(accessKey=" + this.accessKey + ", secretKey=" + this.secretKey + ", instanceId=" + this.instanceId + ", endPoint=" + this.endPoint + ", cleanSession=" + this.cleanSession + ", groupId=" + this.groupId + ", deviceId=" + this.deviceId + ")";
        }
    }
}
