// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the settings of a new support
// request (subject, tags, custom fields, attached files); toString() lists them.
package zendesk.support.request;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendesk.support.CustomField;
import zendesk.support.UiConfig;

public class RequestUiConfig implements UiConfig {
    private final String mSubject;
    private final List<String> mTags;
    private final List<CustomField> mCustomFields;
    private final List<File> mFiles;

    private RequestUiConfig(Builder builder) {
        mSubject = builder.mSubject;
        mTags = new ArrayList<>(builder.mTags);
        mCustomFields = new ArrayList<>(builder.mCustomFields);
        mFiles = new ArrayList<>(builder.mFiles);
    }

    @Override
    public String toString() {
        return "Request subject: " + mSubject + "\nTags: " + mTags + "\nCustom fields: " + mCustomFields
                + "\nFiles: " + mFiles;
    }

    public static class Builder {
        private String mSubject;
        private final List<String> mTags = new ArrayList<>();
        private final List<CustomField> mCustomFields = new ArrayList<>();
        private final List<File> mFiles = new ArrayList<>();

        Builder() {
        }

        public Builder withRequestSubject(String subject) {
            mSubject = subject;
            return this;
        }

        public Builder withTags(String... tags) {
            mTags.clear();
            mTags.addAll(Arrays.asList(tags));
            return this;
        }

        public Builder withCustomFields(List<CustomField> customFields) {
            mCustomFields.clear();
            mCustomFields.addAll(customFields);
            return this;
        }

        public Builder withFiles(File... files) {
            mFiles.clear();
            mFiles.addAll(Arrays.asList(files));
            return this;
        }

        public UiConfig config() {
            return new RequestUiConfig(this);
        }
    }
}
