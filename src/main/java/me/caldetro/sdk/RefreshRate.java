package me.caldetro.sdk;

/**
 * Refresh setting: value is a boxed Integer and may be null; timeUnits cannot.
 */
public class RefreshRate {
  public RefreshRate(int timeUnits, Integer value) {
    this.value = value;
    this.timeUnits = timeUnits;
  }

  public Integer value;
  public int timeUnits;
}
