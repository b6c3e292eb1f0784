package me.caldetro.sdk.api.models;

/**
 * Listener payload of an SDK call this version does not make.
 */
public class PaypalCredentials {
}
