/*
 * Drains Flume channel events in batches, turns each tab-separated body into a JSON document and
 * bulk-indexes the batch into Elasticsearch. configure reads and checks the settings once, and
 * start and stop drive the SinkCounter. Each process call takes up to batchSize events and
 * converts them with processJson into jsonList. For a non-empty batch it builds a fresh client
 * with buildClient, sends one bulk request, commits, and closes the client in finally. Bodies with
 * the wrong field count or unparsable numbers yield no document.
 */
package com.welrarex.flume.sink;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.CounterGroup;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.instrumentation.SinkCounter;
import org.apache.flume.sink.AbstractSink;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flume calls configure before start, then calls process repeatedly; the client and bulk builder
 * exist only inside one process call.
 */
public class CustomSink extends AbstractSink implements Configurable {

    /**
     * Named counters for empty batches ("channel.underflow"), commits and rollbacks, kept
     * alongside the standard SinkCounter.
     */
    private final CounterGroup counterGroup = new CounterGroup();
    /**
     * Holds the JSON for the current batch; it is cleared once its entries are added to the bulk
     * request, or when the transaction rolls back.
     */
    private final List<String> jsonList = new ArrayList<String>();

    /**
     * Used only to stamp the log line written when a client is created.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final Logger logger = LoggerFactory.getLogger(CustomSink.class);
    /**
     * Number of tab-separated fields a body must split into; any other count drops the event.
     */
    private static final int DEFAULT_FIELD_SIZE = 14;

    /**
     * These five are the property keys read in configure, not default values.
     */
    private static final String DEFAULT_INDEX_NAME = "indexName";
    private static final String DEFAULT_INDEX_TYPE = "indexType";
    private static final String DEFAULT_CLUSTER_NAME = "clusterName";
    private static final String DEFAULT_BATCHSIZE_NAME = "batchSize";
    private static final String DEFAULT_HOST_NAME = "host";
    /**
     * A literal tab, passed to String.split; a tab has no special regex meaning, so each tab is a
     * separator.
     */
    private static final String REGEX = "\t";
    /**
     * Carriage returns are removed before splitting, so a CRLF line ending does not stick to the
     * last field.
     */
    private static final String LINE_REGEX = "\r";

    /**
     * Used unless the batchSize property is set to a non-blank value.
     */
    private static final int defaultBatchSize = 100;
    private int batchSize = defaultBatchSize;

    private String indexName;
    private String indexType;
    private String clusterName;
    private String host;

    private TransportClient client;
    private BulkRequestBuilder bulkRequestBuilder;

    private SinkCounter sinkCounter;

    /**
     * Numeric placeholders are unquoted and the four text fields are quoted; the order must match
     * the args array built in processJson.
     */
    private static final String template = "{\"recordTime\":%s,\"cpu\":%s,\"memory\":%s,\"readIo\":%s,\"writeIo\":%s,\"memoryUsedRate\":%s,\"processUsedRate\":%s,\"processId\":%s,\"nodeIp\":\"%s\",\"jobId\":\"%s\",\"taskId\":%s,\"userId\":%s,\"software\":\"%s\",\"plugin\":\"%s\"}";

    @Override
    public Status process() throws EventDeliveryException {
        // Stays READY unless no event was taken, where BACKOFF tells the runner to wait before
        // calling again.
        Status status = Status.READY;
        Channel channel = getChannel();
        Transaction transaction = channel.getTransaction();

        try {
            transaction.begin();

            int count;
            // count counts events taken, including those processJson rejects, so a batch of only
            // bad bodies still counts as non-empty.
            for (count = 0; count < batchSize; ++count) {
                Event event = channel.take();
                if (event == null) {
                    break;
                }
                String json = processJson(event);
                if (json != null) jsonList.add(json);
            }

            // With batchSize 100, 40 waiting events give count 40 and an underflow, while 0 events
            // give BACKOFF and no client.
            if (count <= 0) {
                sinkCounter.incrementBatchEmptyCount();
                counterGroup.incrementAndGet("channel.underflow");
                status = Status.BACKOFF;
            } else {
                if (count < batchSize) {
                    sinkCounter.incrementBatchUnderflowCount();
                } else {
                    sinkCounter.incrementBatchCompleteCount();
                }

                // A client is built only when at least one event was taken.
                buildClient();

                jsonList.forEach(json -> {
                    bulkRequestBuilder.add(client.prepareIndex(indexName, indexType).setSource(json, XContentType.JSON));
                });
                // Cleared once queued, so the next batch does not send these documents again.
                jsonList.clear();

                sinkCounter.addToEventDrainAttemptCount(count);

                // Blocks until the bulk response arrives.
                BulkResponse bulkResponse = bulkRequestBuilder.execute().actionGet();
                bulkRequestBuilder.request().requests().clear();
                // Per-item failures are only logged; the transaction still commits, so those
                // events are not redelivered.
                if (bulkResponse.hasFailures()) {
                    logger.error(bulkResponse.buildFailureMessage());
                }
            }

            // Commit follows the bulk call, so events leave the channel only after the request
            // returned without throwing.
            transaction.commit();
            sinkCounter.addToEventDrainSuccessCount(count);
            counterGroup.incrementAndGet("transaction.success");
        } catch (Throwable ex) {
            // Drops the half-built batch; after rollback the channel hands the same events back,
            // and keeping these would index them twice.
            jsonList.clear();
            try {
                transaction.rollback();
                counterGroup.incrementAndGet("transaction.rollback");
            } catch (Exception ex2) {
                logger.error("Exception in rollback. Rollback might not have been successful.", ex2);
            }

            // Unchecked throwables are rethrown as they are; checked ones are wrapped in
            // EventDeliveryException.
            if (ex instanceof Error || ex instanceof RuntimeException) {
                logger.error("Failed to commit transaction. Transaction rolled back.", ex);
                Throwables.propagate(ex);
            } else {
                logger.error("Failed to commit transaction. Transaction rolled back.", ex);
                throw new EventDeliveryException("Failed to commit transaction. Transaction rolled back.", ex);
            }
        } finally {
            transaction.close();

            // The client lives for one batch only, failed ones too, and is rebuilt by the next
            // non-empty batch; nulling the builder keeps a stale one from being reused.
            if (client != null) {
                logger.info("正在关闭elasticsearch clint连接。。。");
                client.close();
                client = null;
                bulkRequestBuilder = null;
            }
        }

        return status;
    }

    @Override
    public void configure(Context context) {
        // Each of the four settings is required; a missing or empty value makes checkState throw
        // IllegalStateException.
        indexName = context.getString(DEFAULT_INDEX_NAME);
        Preconditions.checkState(!Strings.isNullOrEmpty(indexName), " elasticsearch indexName is not be null or empty");

        indexType = context.getString(DEFAULT_INDEX_TYPE);
        Preconditions.checkState(!Strings.isNullOrEmpty(indexType), " elasticsearch indexType is not be null or empty");

        clusterName = context.getString(DEFAULT_CLUSTER_NAME);
        Preconditions.checkState(!Strings.isNullOrEmpty(clusterName), " elasticsearch clusterName is not be null or empty");

        host = context.getString(DEFAULT_HOST_NAME);
        Preconditions.checkState(!Strings.isNullOrEmpty(host), " elasticsearch host is not be null or empty");

        // A non-numeric value throws NumberFormatException, and a value below 1 fails the check on
        // batchSize below.
        if (StringUtils.isNotBlank(context.getString(DEFAULT_BATCHSIZE_NAME))) {
            batchSize = Integer.parseInt(context.getString(DEFAULT_BATCHSIZE_NAME));
        }

        logger.info("elasticsearch 批处理大小 : " + this.batchSize);
        Preconditions.checkState(this.batchSize >= 1, "batchSize must be greater than 0");

        // Created on the first configure only, so reconfiguring keeps the same counter.
        if (sinkCounter == null) {
            sinkCounter = new SinkCounter(getName());
        }
    }

    @Override
    public synchronized void start() {
        logger.info("ElasticSearch sink {} started", getName());
        // Counts a connection when the sink starts, even though the real client is made per batch.
        sinkCounter.start();
        sinkCounter.incrementConnectionCreatedCount();
        super.start();
    }

    @Override
    public synchronized void stop() {
        logger.info("ElasticSearch sink {} stopping", getName());
        // Normally null here, because process closes and clears the client after each batch.
        if (client != null) {
            client.close();
        }
        sinkCounter.incrementConnectionClosedCount();
        sinkCounter.stop();
        super.stop();
    }

    /**
     * Sets client and bulkRequestBuilder, which process then uses to queue and send the batch.
     */
    public synchronized void buildClient() {
        try {
            // cluster.name must match the target cluster's name.
            Settings settings = Settings.builder().put("cluster.name", clusterName).build();
            client = new PreBuiltTransportClient(settings);
            // host is a comma list of ip:port pairs, e.g. "h1:9300,h2:9300" gives two transport
            // addresses; an entry without a port throws and lands in the catch below, which
            // closes the client and hands the error on to process.
            String[] hostAndPort = host.split(",");
            for (String hostPort : hostAndPort) {
                String hostIp = hostPort.split(":")[0];
                Integer port = Integer.valueOf(hostPort.split(":")[1]);
                InetSocketAddress socketAddress = new InetSocketAddress(hostIp, port);
                InetSocketTransportAddress address = new InetSocketTransportAddress(socketAddress);
                client.addTransportAddress(address);
            }
            bulkRequestBuilder = client.prepareBulk();
            logger.info("elasticsearch 客户端已创建,当前时间 : " + dateFormat.format(new Date()));
        } catch (Exception ex) {
            logger.error("elasticsearch 客户端已创建异常", ex);
            if (client != null) {
                client.close();
            }
            // Rethrows RuntimeExceptions as they are and wraps checked ones, so the catch in
            // process rolls the transaction back.
            Throwables.propagate(ex);
        }
    }

    private String processJson(Event event) {
        // Bodies are decoded as UTF-8, then every carriage return is stripped.
        String body = new String(event.getBody(), Charset.forName("UTF-8"));
        body = body != null && body.contains(LINE_REGEX) ? body.replace(LINE_REGEX, "") : body;

        try {
            // split drops trailing empty strings, so a body ending in empty fields gives fewer
            // than 14 parts, and "a\tb" gives 2; either way the event is dropped.
            String[] lines = body.split(REGEX);
            if (lines.length != DEFAULT_FIELD_SIZE) {
                return null;
            }
            //"<recordTime>	<cpu>	<memory>	<readIo>	<writeIo>	<memoryUsedRate>	<processUsedRate>	<processId>	<nodeIp>	<jobId>	<taskId>	<userId>	<software>	<plugin>
            Long recordTime = Long.valueOf(lines[0]);
            // A field that is not a valid number throws NumberFormatException, which the catch
            // below logs before the event is dropped.
            Float cpu = Float.valueOf(lines[1]);
            Long memory = Long.valueOf(lines[2]);
            Long readIo = Long.valueOf(lines[3]);
            Long writeIo = Long.valueOf(lines[4]);
            Float memoryUsedRate = Float.valueOf(lines[5]);
            Float processUsedRate = Float.valueOf(lines[6]);
            Long processId = Long.valueOf(lines[7]);
            // text fields are escaped so they cannot break out of their JSON string values
            String nodeIp = StringEscapeUtils.escapeJava(lines[8]);
            String jobId = StringEscapeUtils.escapeJava(lines[9]);
            Long taskId = Long.valueOf(lines[10]);
            Long userId = Long.valueOf(lines[11]);
            String software = StringEscapeUtils.escapeJava(lines[12]);
            String plugin = StringEscapeUtils.escapeJava(lines[13]);

            Object[] args = new Object[]{recordTime, cpu, memory, readIo, writeIo, memoryUsedRate, processUsedRate, processId, nodeIp, jobId, taskId, userId, software, plugin};
            // Each %s takes the value's toString, so a Float 12.5 becomes 12.5 and a Long becomes
            // its plain decimal digits.
            String json = String.format(template, args);
            logger.info("result json: " + json);
            return json;
        } catch (Exception e) {
            // A rejected event is still counted and committed with the batch, so it is not
            // retried.
            logger.error("解析data_info日志数据出错: ", e);
        }

        return null;
    }
}
