// Replacement for the Tulo engage tracker SDK (adeprimo.com.tuloengagetracker, not on Maven Central): the user
// that Tracker.setUser attaches to every event sent after it.
package adeprimo.com.tuloengagetracker;

import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private final String paywayId;
    private final String[] products;

    private User(Builder builder) {
        this.paywayId = builder.paywayId;
        this.products = builder.products;
    }

    public static Builder builder() {
        return new Builder();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("paywayId", paywayId);
        if (products != null) {
            json.put("products", new JSONArray(Arrays.asList(products)));
        }
        return json;
    }

    public static class Builder {
        private String paywayId;
        private String[] products;

        public Builder paywayId(String paywayId) {
            this.paywayId = paywayId;
            return this;
        }

        public Builder products(String[] products) {
            this.products = products;
            return this;
        }

        public User build() {
            return new User(this);
        }
    }
}
