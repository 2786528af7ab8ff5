package rm.com.audiowave;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int animateExpansion = 2130968636;
        public static final int chunkHeight = 2130968833;
        public static final int chunkRadius = 2130968834;
        public static final int chunkSpacing = 2130968835;
        public static final int chunkWidth = 2130968836;
        public static final int minChunkHeight = 2130969397;
        public static final int progress = 2130969515;
        public static final int waveColor = 2130969862;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_waveColor = 7;
        public static final int[] AudioWaveView = new int[]{R.attr.animateExpansion, R.attr.chunkHeight, R.attr.chunkRadius, R.attr.chunkSpacing, R.attr.chunkWidth, R.attr.minChunkHeight, R.attr.progress, R.attr.waveColor};

        private styleable() {
        }
    }
}
