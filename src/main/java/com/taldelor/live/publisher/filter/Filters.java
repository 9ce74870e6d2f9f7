/*
 * Filter types, each with a display name in lowercase words separated by spaces, such as
 * "bilateral blur" for BilateralBlur.
 */
package com.taldelor.live.publisher.filter;

public class Filters {
    public enum FilterType {
        Normal("normal"),
        BilateralBlur("bilateral blur"),
        BeautyFaceWu("beauty face wu"),
        FaceUnity("face unity");

        private final String name;

        FilterType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
