// Parse (not served): a small working replacement. Objects are saved through Parse's REST API to the
// configured server (here the stub server in stubs/stubserver).
package com.parse;

import android.content.Context;

public class Parse {
    static Configuration configuration;

    public static void initialize(Configuration configuration) {
        // A second call replaces the stored configuration in this stub, whereas Parse logs a
        // warning and ignores any call after the first.
        Parse.configuration = configuration;
    }

    public static class Configuration {
        final Context context;
        final String applicationId;
        final String server;

        Configuration(Builder builder) {
            context = builder.context;
            applicationId = builder.applicationId;
            server = builder.server.endsWith("/") ? builder.server : builder.server + "/";
        }

        public static class Builder {
            private final Context context;
            private String applicationId;
            private String server;

            public Builder(Context context) {
                this.context = context.getApplicationContext();
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
