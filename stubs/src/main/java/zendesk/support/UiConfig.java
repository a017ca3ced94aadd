// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the settings of a support
// screen, carried in the Intent that starts it.
package zendesk.support;

import java.io.Serializable;

public interface UiConfig extends Serializable {
}
