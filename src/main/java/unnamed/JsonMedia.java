/*
 * Holds one shared OkHttp media type for JSON request bodies, declared with the UTF-8 charset.
 */
package unnamed;

import okhttp3.MediaType;

public class JsonMedia {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
}
