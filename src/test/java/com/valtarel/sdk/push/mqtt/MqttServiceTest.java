/*
 * Runs the private-push path from end to end. An embedded Moquette broker listens on a free local
 * port, and a Paho publisher leaves a retained message on the topic named by the app key. The
 * device-cert request then runs, and its answer turns private push on and starts MqttService. The
 * service is expected to connect to the address that startBroker wrote into the DB, receive the
 * retained message, have it stored, and stop itself.
 */
package com.valtarel.sdk.push.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valtarel.sdk.SdkRule;
import com.valtarel.sdk.api.DeviceCertRequest;
import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {
    @Rule
    public final SdkRule sdk = new SdkRule();

    @Test
    public void brokerMessageReachesPushReceiver() throws Exception {
        Server broker = startBroker(sdk.app);
        // Read after startBroker has stored the broker's address under this key.
        String url = DataKeyUtil.readDbKey(sdk.app, "mqtt_server_tcp_url");
        try {
            // the quiet hours that let every push through
            sdk.server.answer("deviceCert.m", "privateFlag", "Y");
            sdk.server.answer("deviceCert.m", "etqStart", "2359");
            sdk.server.answer("deviceCert.m", "etqEnd", "0000");

            MqttClient publisher = new MqttClient(url, "publisher", new MemoryPersistence());
            publisher.connect();
            // Published with QoS 1 and retained set, so the broker keeps the message for
            // MqttService, which subscribes only after the publisher has disconnected.
            publisher.publish(AppInfoUtil.getAppKey(sdk.app),
                    "{\"i\":\"m-mqtt\",\"notiTitle\":\"Hi\",\"notiMsg\":\"from the broker\",\"t\":\"T\"}".getBytes("UTF-8"), 1, true);
            publisher.disconnect();

            // deviceCert.m's answer (privateFlag Y) broadcasts MQTT.START to RestartReceiver
            SdkRule.Result cert = new SdkRule.Result();
            new DeviceCertRequest(sdk.app).requestDeviceCert(null, cert);
            // The result "000" and the stored private_protocol "T" show the answer was applied,
            // and the next started service must be MqttService.
            assertEquals("000", cert.await());
            assertEquals("T", DataKeyUtil.readDbKey(sdk.app, "private_protocol"));
            Intent start = shadowOf(sdk.app).getNextStartedService();
            assertEquals(MqttService.class.getName(), start.getComponent().getClassName());
            // The test builds MqttService from that same intent and runs onStartCommand itself.
            ServiceController<MqttService> service = Robolectric.buildService(MqttService.class, start).create().startCommand(0, 1);

            // Delivery happens on network threads, so the test polls the DB until the message
            // appears. After that the service must have stopped itself.
            assertTrue(SdkRule.await(() -> PmsDatabase.getInstance(sdk.app).getMessageByMsgId("m-mqtt") != null));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            // Stopping the broker in finally releases its port and threads when an assertion
            // fails.
            broker.stopServer();
        }
    }

    /** An embedded MQTT broker on 127.0.0.1, a free port; the SDK's broker addresses point at it. */
    public static Server startBroker(Context app) throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port, which is read and then released for the
        // broker to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        // The broker serves plain TCP only. It runs no websocket listener, keeps no on-disk store,
        // sends no telemetry, and accepts clients without credentials.
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(config));
        DataKeyUtil.writeDbKey(app, "mqtt_server_tcp_url", "tcp://127.0.0.1:" + port);
        DataKeyUtil.writeDbKey(app, "mqtt_server_ssl_url", "tcp://127.0.0.1:" + port);
        return broker;
    }
}
