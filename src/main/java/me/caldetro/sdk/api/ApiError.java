package me.caldetro.sdk.api;

/**
 * An SDK call's failure: the HTTP status or ApiWrapperException code, and its message.
 */
public class ApiError {
  private final int status;
  private final String message;

  public ApiError(int status, String message) {
    this.status = status;
    this.message = message;
  }

  public int getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
