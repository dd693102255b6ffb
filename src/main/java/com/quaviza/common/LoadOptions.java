package com.quaviza.common;

/**
 * Options a host may hand to a reader before loading; the readers only keep and drop them.
 */
public class LoadOptions {
}
