// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the identity of the user who
// talks to support.
package zendesk.core;

public interface Identity {
}
