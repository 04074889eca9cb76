/**
 * The listener of a websocket channel whose cfclistener is blank, and the base of listeners: it lets
 * every client subscribe and publish and passes each message on unchanged.
 */
component {
    public boolean function allowSubscribe(struct subscriberInfo) {
        return true;
    }

    public boolean function allowPublish(struct publisherInfo) {
        return true;
    }

    public any function beforePublish(any message, struct publisherInfo) {
        return arguments.message;
    }

    public boolean function canSendMessage(any message, struct subscriberInfo, struct publisherInfo) {
        return true;
    }

    public any function beforeSendMessage(any message, struct subscriberInfo) {
        return arguments.message;
    }

    public void function afterUnsubscribe(struct subscriberInfo) {
    }
}
