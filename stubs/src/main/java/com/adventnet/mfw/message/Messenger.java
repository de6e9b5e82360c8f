// Stand-in for the messaging framework's Messenger (com.adventnet.mfw.message): topics of the server's JMS provider, found in JNDI.
package com.adventnet.mfw.message;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Messenger {

    /**
     * Delivers the object of each object message published on the topic (a JNDI name, such as "topic/DataModelTopic")
     * to the listener, on a connection of "NotificationConnectionFactory"; noLocal and the selector are those of
     * TopicSession.createSubscriber.
     */
    public static void subscribe(String topicName, final MessageListener listener, boolean noLocal, String selector) throws NamingException, JMSException {
        InitialContext context = new InitialContext();
        Topic topic = (Topic) context.lookup(topicName);
        TopicConnection connection = ((TopicConnectionFactory) context.lookup("NotificationConnectionFactory")).createTopicConnection();
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createSubscriber(topic, selector, noLocal);
        subscriber.setMessageListener(message -> {
            try {
                if (message instanceof ObjectMessage) {
                    listener.onMessage(((ObjectMessage) message).getObject());
                }
            } catch (JMSException e) {
                throw new IllegalStateException(e);
            }
        });
        connection.start();
    }
}
