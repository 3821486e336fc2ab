/*
 * Loads on-behalf credentials over JMS in request-reply style and caches them until
 * invalidateCurrentCredentials clears the cache. load sends a map message with the pod and pod id
 * to the messaging service queue, waits on a fresh temporary queue for the reply, and keeps the
 * service name and key it carries. One connection is opened on the first load and reused until
 * close. load, invalidateCurrentCredentials and close synchronize on the instance, so one caller
 * blocks while another waits for a reply.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.util.Strings;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;

import java.time.Duration;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the pod's message bus for the on-behalf credentials and holds them until they are
 * invalidated: a request to the messaging service queue, answered on a temporary queue.
 */
class OnBehalfCredentialsLoaderService implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnBehalfCredentialsLoaderService.class);

    private final String pod;
    private final ConnectionFactory connectionFactory;
    private final PodMessagingInfo messagingInfo;
    /**
     * Created and started by the first load that needs one, and set back to null by close, so a
     * later load opens a new connection.
     */
    private Connection connection;
    /**
     * Null until a reply arrives and again after invalidation; while it is set, load returns it
     * without using the bus.
     */
    private OnBehalfCredentials currentCredentials;

    OnBehalfCredentialsLoaderService(String pod, ConnectionFactory connectionFactory, PodMessagingInfo messagingInfo) {
        this.pod = Strings.requireNotNullOrEmpty(pod, "pod");
        this.connectionFactory = Objects.requireNonNull(connectionFactory, "connectionFactory");
        this.messagingInfo = Objects.requireNonNull(messagingInfo, "messagingInfo");
    }

    /**
     * The credentials held, else those the bus answers within maxWait; null when no answer came.
     */
    synchronized OnBehalfCredentials load(Duration maxWait) {
        if (this.currentCredentials != null) {
            return this.currentCredentials;
        }
        try {
            if (this.connection == null) {
                this.connection = this.connectionFactory.createConnection();
                // A JMS connection must be started before its consumers receive anything.
                this.connection.start();
            }
            // The session is non-transacted and auto-acknowledged, and is closed at the end of
            // each load.
            try (Session session = this.connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
                final TemporaryQueue replyQueue = session.createTemporaryQueue();
                final MapMessage request = session.createMapMessage();
                request.setString("pod", this.pod);
                request.setString("podId", this.messagingInfo.getPodId());
                request.setJMSReplyTo(replyQueue);
                try (MessageProducer producer = session.createProducer(session.createQueue(this.messagingInfo.getMessagingService()));
                        MessageConsumer consumer = session.createConsumer(replyQueue)) {
                    producer.send(request);
                    // In JMS, receive(0) waits forever, so the wait is at least 1 ms: a zero,
                    // negative or sub-millisecond maxWait becomes 1. A null maxWait throws
                    // NullPointerException, which the catch below turns into null.
                    final Message reply = consumer.receive(Math.max(1L, maxWait.toMillis()));
                    if (reply == null) {
                        LOGGER.warn("No on-behalf credentials received within {} [messagingService='{}']", maxWait,
                                this.messagingInfo.getMessagingService());
                        return null;
                    }
                    // A reply that is not a MapMessage throws ClassCastException, which the catch
                    // turns into null. A missing key gives a null field rather than an error.
                    final MapMessage answer = (MapMessage) reply;
                    this.currentCredentials = new OnBehalfCredentials(answer.getString("serviceName"), answer.getString("serviceSecKey"));
                } finally {
                    // This runs after the producer and consumer are closed, because
                    // try-with-resources closes them first, and JMS refuses to delete a temporary
                    // queue that still has a consumer.
                    replyQueue.delete();
                }
            }
            LOGGER.info("Loaded on-behalf credentials [serviceName='{}']", this.currentCredentials.getServiceName());
            return this.currentCredentials;
        } catch (JMSException | RuntimeException e) {
            LOGGER.warn("An error happened while loading on-behalf credentials: '{}'", e.getMessage(), e);
            return null;
        }
    }

    /**
     * The next load then asks the bus again, over the connection already open.
     */
    synchronized void invalidateCurrentCredentials() {
        this.currentCredentials = null;
    }

    @Override
    public synchronized void close() {
        if (this.connection != null) {
            try {
                // A close error is logged rather than thrown, and the field is cleared either way,
                // so close can be called again; the cached credentials are kept.
                this.connection.close();
            } catch (JMSException e) {
                LOGGER.warn("An error happened while closing message bus connection: '{}'", e.getMessage(), e);
            }
            this.connection = null;
        }
    }
}
