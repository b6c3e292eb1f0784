package me.caldetro.sdk.models;

/**
 * A merchant as the API describes it.
 */
public class Merchant {
  private final long id;
  private final String name;
  private final String domain;

  public Merchant(long id, String name, String domain) {
    this.id = id;
    this.name = name;
    this.domain = domain;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDomain() {
    return domain;
  }
}
