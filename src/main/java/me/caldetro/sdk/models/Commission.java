package me.caldetro.sdk.models;

/**
 * One commission of the device: the merchant, the amount and its status.
 */
public class Commission {
  private final String id;
  private final String merchantName;
  private final String amount;
  private final String status;

  public Commission(String id, String merchantName, String amount, String status) {
    this.id = id;
    this.merchantName = merchantName;
    this.amount = amount;
    this.status = status;
  }

  public String getId() {
    return id;
  }

  public String getMerchantName() {
    return merchantName;
  }

  public String getAmount() {
    return amount;
  }

  public String getStatus() {
    return status;
  }
}
