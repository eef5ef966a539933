package com.mivorio.dev391844.app389807;

public final class StyleableResources {

    private StyleableResources() {
    }

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
