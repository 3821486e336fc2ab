// Stand-in for the platform's on-behalf credentials responder on the message bus: it listens on the
// queue that the pod messaging info names and answers each request, on the request's reply-to
// destination, with the service name and key it was given.
package standin;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

public class OnBehalfCredentialsResponder implements AutoCloseable {
    private final Connection connection;

    public OnBehalfCredentialsResponder(ConnectionFactory connectionFactory, String queueName, String serviceName, String serviceKey)
            throws JMSException {
        this.connection = connectionFactory.createConnection();
        final Session session = this.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final MessageProducer replies = session.createProducer(null);
        session.createConsumer(session.createQueue(queueName)).setMessageListener(request -> {
            try {
                final MapMessage answer = session.createMapMessage();
                answer.setString("serviceName", serviceName);
                answer.setString("serviceSecKey", serviceKey);
                replies.send(request.getJMSReplyTo(), answer);
            } catch (JMSException e) {
                throw new IllegalStateException(e);
            }
        });
        this.connection.start();
    }

    @Override
    public void close() throws JMSException {
        this.connection.close();
    }
}
