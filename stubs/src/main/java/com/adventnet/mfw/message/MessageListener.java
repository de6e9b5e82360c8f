// Stand-in for the messaging framework's listener (com.adventnet.mfw.message): receives the objects published on a topic.
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
