// Replacement for the Tulo engage tracker SDK (adeprimo.com.tuloengagetracker, not on Maven Central): the content
// (article or e-paper page) that Tracker.setContent attaches to the events sent while it is set.
package adeprimo.com.tuloengagetracker;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content {

    private final String articleId;
    private final String type;
    private final String state;
    private final String section;
    private final String title;
    private final String[] authorId;
    private final String[] keywords;
    private final Date publishDate;

    private Content(Builder builder) {
        articleId = builder.articleId;
        type = builder.type;
        state = builder.state;
        section = builder.section;
        title = builder.title;
        authorId = builder.authorId;
        keywords = builder.keywords;
        publishDate = builder.publishDate;
    }

    public static Builder builder() {
        return new Builder();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("articleId", articleId);
        json.putOpt("type", type);
        json.putOpt("state", state);
        json.putOpt("section", section);
        json.putOpt("title", title);
        json.putOpt("authorId", toArray(authorId));
        json.putOpt("keywords", toArray(keywords));
        if (publishDate != null) {
            json.put("publishDate", Tracker.formatDate(publishDate));
        }
        return json;
    }

    private static JSONArray toArray(String[] values) {
        return values == null ? null : new JSONArray(Arrays.asList(values));
    }

    public static class Builder {
        private String articleId;
        private String type;
        private String state;
        private String section;
        private String title;
        private String[] authorId;
        private String[] keywords;
        private Date publishDate;

        public Builder articleId(String articleId) {
            this.articleId = articleId;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder section(String section) {
            this.section = section;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder authorId(String[] authorId) {
            this.authorId = authorId;
            return this;
        }

        public Builder keywords(String[] keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder publishDate(Date publishDate) {
            this.publishDate = publishDate;
            return this;
        }

        public Content build() {
            return new Content(this);
        }
    }
}
