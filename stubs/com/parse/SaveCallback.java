// Parse (not served): small working replacement of SaveCallback; done runs on the main thread.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
