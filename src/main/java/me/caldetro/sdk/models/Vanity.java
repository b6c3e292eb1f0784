package me.caldetro.sdk.models;

/**
 * A short link and the URL it leads to.
 */
public class Vanity {
  private final String originalUrl;
  private final String vanityUrl;

  public Vanity(String originalUrl, String vanityUrl) {
    this.originalUrl = originalUrl;
    this.vanityUrl = vanityUrl;
  }

  public String getOriginalUrl() {
    return originalUrl;
  }

  public String getVanityUrl() {
    return vanityUrl;
  }
}
