package com.jaltarel.phone;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.jaltarel.phone";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "2.0.2-native";
  public static final String SIGNALING_BASE_URL = "https://api.example";
  public static final String DIRECTORY_BASE_URL = "https://api.example/directory";
  public static final String CHAT_BASE_URL = "https://api.example/chat";

  public static final String RESOLVE_BASE_URL = "https://api.example/resolve";
public static final String GOOGLE_OAUTH_CLIENT_ID =
      "YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com";
public static final String UPDATE_MANIFEST_URL =
      "https://updates.example/app/version.json";
public static final int VERSION_CODE = 5002;
}
