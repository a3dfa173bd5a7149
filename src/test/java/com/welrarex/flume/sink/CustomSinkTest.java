/*
 * Tests CustomSink against a real Elasticsearch node that runs in the same process, feeding it
 * tab-separated lines through a MemoryChannel. Each test builds settings with context() and loads
 * lines into the channel and starts a sink with sink(). It then calls process(), stops the sink,
 * and checks what was indexed with search() and what stayed in the channel with takeOne(). The
 * node is static and serves every test, while JUnit gives each test a fresh instance and so a
 * fresh channel.
 */
package com.welrarex.flume.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welrarex.flume.stubs.EsNode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Sink.Status;
import org.apache.flume.Transaction;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CustomSinkTest {

    /**
     * LIVE is the node's transport port from startNode, and DEAD is a port that nothing in this
     * class listens on.
     */
    private static final String LIVE = "127.0.0.1:19300";
    private static final String DEAD = "127.0.0.1:19399";
    private static final String LINE = "1700000000\t12.5\t2048\t10\t20\t0.5\t0.25\t4321\t10.0.0.1\tjob_1\t7\t1000\tspark\tcpu";

    private static Node node;

    private final MemoryChannel channel = new MemoryChannel();

    @BeforeClass
    public static void startNode() throws Exception {
        node = EsNode.start(19300, 19200);
        // The node's home under target/ can keep indices from an earlier run, so deleting them all
        // lets the hit counts start from zero.
        node.client().admin().indices().prepareDelete("_all").get();
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    private static Context context(String index, String host, String batchSize) {
        Context context = new Context();
        context.put("indexName", index);
        context.put("indexType", "metric");
        context.put("clusterName", EsNode.CLUSTER_NAME);
        context.put("host", host);
        context.put("batchSize", batchSize);
        return context;
    }

    private CustomSink sink(Context context, String... lines) {
        // keep-alive 0: a take on an empty channel returns at once instead of waiting 3 s
        Configurables.configure(channel, new Context(Collections.singletonMap("keep-alive", "0")));
        // All lines go in under one committed transaction before the sink starts, so the first
        // process() call can see every one of them.
        channel.start();
        Transaction transaction = channel.getTransaction();
        transaction.begin();
        for (String line : lines) {
            channel.put(EventBuilder.withBody(line, StandardCharsets.UTF_8));
        }
        transaction.commit();
        transaction.close();

        CustomSink sink = new CustomSink();
        sink.setName(context.getString("indexName"));
        sink.configure(context);
        sink.setChannel(channel);
        sink.start();
        return sink;
    }

    private Event takeOne() {
        Transaction transaction = channel.getTransaction();
        transaction.begin();
        Event event = channel.take();
        transaction.commit();
        transaction.close();
        return event;
    }

    private static SearchResponse search(String index) {
        // Without a refresh, documents indexed moments ago may not be searchable yet, and the
        // counts could read zero.
        node.client().admin().indices().prepareRefresh(index).get();
        // The size is raised above the default of 10 hits, so every indexed document comes back.
        return node.client().prepareSearch(index).setSize(100).get();
    }

    @Test
    public void configureRefusesMissingOrEmptySettings() {
        for (String key : new String[]{"indexName", "indexType", "clusterName", "host"}) {
            // Each required key is tried both absent and empty, giving eight configurations that
            // must each throw.
            for (String value : new String[]{null, ""}) {
                Context context = context("idx", LIVE, "10");
                context.put(key, value);
                try {
                    new CustomSink().configure(context);
                    fail(key + "=" + value + " was accepted");
                } catch (IllegalStateException expected) {
                }
            }
        }
        try {
            new CustomSink().configure(context("idx", LIVE, "0"));
            fail("batchSize 0 was accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            // A non-numeric batchSize is expected to fail while parsing, not in the later range
            // check.
            new CustomSink().configure(context("idx", LIVE, "abc"));
            fail("batchSize abc was accepted");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void indexesGoodLinesAndDropsBadOnes() throws Exception {
        // The dead host comes first, so indexing must still succeed through the second. Of the
        // five lines, the 13-field line and the one with non-numeric memory are expected to be
        // dropped, leaving three documents.
        CustomSink sink = sink(context("lines", DEAD + "," + LIVE, "10"),
                LINE,
                // a CRLF line as Flume's line deserializer hands it on, with only the LF cut
                LINE.replace("cpu", "disk") + "\r",
                LINE.replace("job_1", "job \"2\""),
                LINE.substring(0, LINE.lastIndexOf('\t')),
                LINE.replace("2048", "2x48"));
        assertEquals(Status.READY, sink.process());
        sink.stop();
        // A null here shows that the dropped lines were also taken off the channel, not left
        // behind.
        assertNull(takeOne());

        SearchResponse response = search("lines");
        assertEquals(3, response.getHits().getTotalHits());
        int disk = 0;
        int quoted = 0;
        // Hit order is not fixed, so the loop counts matches instead of checking positions.
        for (int i = 0; i < 3; i++) {
            Map<String, Object> source = response.getHits().getAt(i).getSourceAsMap();
            assertEquals(2048, source.get("memory"));
            assertEquals(12.5, source.get("cpu"));
            assertEquals("10.0.0.1", source.get("nodeIp"));
            disk += "disk".equals(source.get("plugin")) ? 1 : 0;
            quoted += "job \"2\"".equals(source.get("jobId")) ? 1 : 0;
        }
        assertEquals(1, disk);
        assertEquals(1, quoted);
    }

    @Test
    public void processTakesAtMostBatchSize() throws Exception {
        // Three lines with a batch of 2 should index two documents and leave one line in the
        // channel.
        CustomSink sink = sink(context("batch", LIVE, "2"), LINE, LINE, LINE);
        assertEquals(Status.READY, sink.process());
        sink.stop();
        assertEquals(2, search("batch").getHits().getTotalHits());
        assertNotNull(takeOne());
        assertNull(takeOne());
    }

    @Test
    public void emptyChannelBacksOff() throws Exception {
        CustomSink sink = sink(context("empty", LIVE, "10"));
        // With keep-alive 0, the take on the empty channel returns null at once, and the sink
        // should answer BACKOFF.
        assertEquals(Status.BACKOFF, sink.process());
        sink.stop();
    }

    @Test
    public void failedBatchRollsBackAndClosesItsClient() throws Exception {
        CustomSink sink = sink(context("unreachable", DEAD, "10"), LINE);
        try {
            sink.process();
            fail("process succeeded without Elasticsearch");
        } catch (Exception expected) {
        }
        // No thread named for the transport client may survive the failed batch.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().startsWith("elasticsearch[_client_]"));
        }
        sink.stop();
        // The rolled-back event must still be in the channel.
        assertNotNull(takeOne());
    }

    @Test
    public void retryAfterBadHostIndexesEachEventOnce() throws Exception {
        // A host without a port should fail. Reconfiguring the same sink with LIVE must then index
        // the two rolled-back events exactly once, giving a total of 2.
        CustomSink sink = sink(context("retry", "127.0.0.1", "10"), LINE, LINE);
        try {
            sink.process();
            fail("process succeeded with a host without a port");
        } catch (Exception expected) {
        }
        sink.configure(context("retry", LIVE, "10"));
        assertEquals(Status.READY, sink.process());
        sink.stop();
        assertEquals(2, search("retry").getHits().getTotalHits());
    }
}
