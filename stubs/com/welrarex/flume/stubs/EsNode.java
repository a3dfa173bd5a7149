/*
 * Not part of the sink: starts a real Elasticsearch 5.6.16 node in-process, from the jars that the
 * transport client brings, for local runs (mvn test-compile exec:java@es) and for the tests.
 */
package com.welrarex.flume.stubs;

import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.transport.Netty4Plugin;

public class EsNode extends Node {

    public static final String CLUSTER_NAME = "flume-es";

    private EsNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class));
    }

    /** Starts a node on 127.0.0.1 with the given ports and its home under target/. */
    public static Node start(int transportPort, int httpPort) throws NodeValidationException {
        Settings settings = Settings.builder()
                .put("path.home", "target/es-" + transportPort)
                .put("cluster.name", CLUSTER_NAME)
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", transportPort)
                .put("http.port", httpPort)
                .build();
        return new EsNode(settings).start();
    }

    public static void main(String[] args) throws Exception {
        start(9300, 9200);
        Thread.currentThread().join();
    }
}
