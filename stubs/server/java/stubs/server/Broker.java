package stubs.server;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.util.Properties;

/**
 * The MQTT broker of the tests and the start run: a real one (moquette) in this JVM on
 * 127.0.0.1:1883, no persistence, no telemetry. The backend stand-in's registry hands its address
 * to the app as createInfo.mqttHost.
 */
public class Broker {
    private static Server server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", System.getProperty("mqtt.port", "1883"));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("netty.epoll", "false");
        Server s = new Server();
        s.startServer(new MemoryConfig(p));
        server = s;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("MQTT broker on 127.0.0.1:" + System.getProperty("mqtt.port", "1883"));
    }
}
