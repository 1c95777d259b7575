package com.jaltarel.phone;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.jaltarel.phone";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "2.0.2-native";
  public static final String SIGNALING_BASE_URL = at("https://api.example");
  public static final String DIRECTORY_BASE_URL = at("https://api.example/directory");
  public static final String CHAT_BASE_URL = at("https://api.example/chat");

  public static final String RESOLVE_BASE_URL = at("https://api.example/resolve");
public static final String GOOGLE_OAUTH_CLIENT_ID =
      "YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com";
public static final String UPDATE_MANIFEST_URL =
      at("https://updates.example/app/version.json");
public static final int VERSION_CODE = 5002;

  /** The system property jaltarel.backend (e.g. http://127.0.0.1:18931), when set, takes the place of the url's scheme and host. */
  private static String at(String url) {
    String backend = System.getProperty("jaltarel.backend");
    return backend == null ? url : url.replaceFirst("^https://[^/]+", backend.replaceAll("/+$", ""));
  }
}
