package me.caldetro.sdk.models;

/**
 * Listener payload of an SDK call this version does not make.
 */
public class Stats {
}
