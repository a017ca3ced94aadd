// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the entry of the new-request
// screen. The screen itself is not rebuilt; the project only builds its settings here and hands them to the help
// center screen (HelpCenterActivity), which shows them.
package zendesk.support.request;

public final class RequestActivity {
    private RequestActivity() {
    }

    public static RequestUiConfig.Builder builder() {
        return new RequestUiConfig.Builder();
    }
}
