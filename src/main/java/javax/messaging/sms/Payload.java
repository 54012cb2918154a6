package javax.messaging.sms;

/**
 * Data that SmsConnection sends; it sends only a TextPayload's text.
 */
public interface Payload {
}
