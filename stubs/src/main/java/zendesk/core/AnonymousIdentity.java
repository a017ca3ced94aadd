// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): an anonymous identity, with an
// optional name.
package zendesk.core;

public class AnonymousIdentity implements Identity {
    private final String mName;

    private AnonymousIdentity(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "AnonymousIdentity{name=" + mName + "}";
    }

    public static class Builder {
        private String mName;

        public Builder withNameIdentifier(String name) {
            mName = name;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(mName);
        }

        @Override
        public String toString() {
            return "AnonymousIdentity.Builder{name=" + mName + "}";
        }
    }
}
