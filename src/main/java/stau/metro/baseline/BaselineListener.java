/*
 * Project-level message bus topic that announces baseline changes; subscribers get a call with no
 * arguments.
 */
package stau.metro.baseline;

import com.intellij.util.messages.Topic;

/**
 * Informs that the baseline has changed.
 */
public interface BaselineListener {

    @Topic.ProjectLevel
    Topic<BaselineListener> TOPIC = new Topic<>(BaselineListener.class, Topic.BroadcastDirection.NONE);

    void baselineChanged();
}
