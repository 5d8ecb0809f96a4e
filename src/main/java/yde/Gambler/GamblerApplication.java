package yde.Gambler;

import android.app.Application;

/**
 * Holds the PixelTree credentials for the whole process. GamblerActivity fills them from its
 * preferences and saves them on pause; the PixelTree account screen sets them.
 */
public class GamblerApplication extends Application {
    public String m_stPixelTreeUser = "";
    public String m_stPixelTreePassword = "";
}
