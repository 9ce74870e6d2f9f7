/*
 * Quality levels, four tiers like the play URLs of a VideoQualityUrl answer.
 */
package com.taldelor.live.player;

public enum VideoQuality {
    Original,
    High,
    Medium,
    Low
}
