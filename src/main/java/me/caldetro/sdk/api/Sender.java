package me.caldetro.sdk.api;

/**
 * Listener payload of an SDK call this version does not make.
 */
public class Sender {
}
