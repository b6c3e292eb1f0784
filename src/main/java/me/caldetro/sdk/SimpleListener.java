package me.caldetro.sdk;

import me.caldetro.sdk.api.models.BaseListener;

/**
 * Adds a payload-free onSuccess to the callbacks of BaseListener.
 */
public interface SimpleListener extends BaseListener {
  void onSuccess();
}
