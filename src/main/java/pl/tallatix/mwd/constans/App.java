package pl.tallatix.mwd.constans;

/**
 * Application specific constants
 */
public class App {

    /**
     * path of the MP3 directory
     */
    public static final String MP3_DIRECTORY = "/Android/data/pl.tallatix.mwd/mp3/";

    /**
     * this constans are app specifics values to inform we are work with 6DayVersion
     */
    public static final boolean IS_SIX_DAY_VERSION = false;

    /**
     * Intent action strings. Senders and receivers must use identical values, so renaming one
     * breaks the match.
     */
    public static final String DOWNLOAD_FILTER = "pl.tallatix.mwd.cancel_download";

    /**
     * Media commands and status share the "media" prefix. Each value must stay unique.
     */
    public static final String ACTION_PLAY = "pl.tallatix.mwd.media.PLAY";
    public static final String AUDIO_SEEK = "pl.tallatix.mwd.media.AUDIO_SEEK";
    public static final String AUDIO_TOGGLE = "pl.tallatix.mwd.media.AUDIO_TOGGLE";
    public static final String AUDIO_PAUSE = "pl.tallatix.mwd.media.AUDIO_PAUSE";
    public static final String AUDIO_RESUME = "pl.tallatix.mwd.media.AUDIO_RESUME";
    public static final String ACTION_GET_INFO = "pl.tallatix.mwd.media.ACTION_GET_INFO";
    public static final String SERVICE_INFO = "pl.tallatix.mwd.media.SERVICE_INFO";
}
