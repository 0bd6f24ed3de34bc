/*
 * A single-constant enum the screens pass when choosing how tracks play.
 */
package com.prideno.a_zaman;

/**
 * How the screens have podcast tracks played; streaming is the only kind.
 */
public enum PlayerType {
    STREAM
}
