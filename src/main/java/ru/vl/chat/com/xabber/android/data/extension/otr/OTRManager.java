/*
 * Gives one shared instance whose start, end and refresh calls each throw NetworkException with
 * the OTR_UNAVAILABLE string at once. Nothing about the account or user is kept.
 */
package ru.vl.chat.com.xabber.android.data.extension.otr;

import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.NetworkException;

/**
 * Off-the-record sessions. No OTR library is part of this build, so every request reports that
 * OTR is unavailable.
 */
public class OTRManager {

    private static final OTRManager instance = new OTRManager();

    public static OTRManager getInstance() {
        return instance;
    }

    /**
     * Never returns normally, so callers must catch the exception to report it.
     */
    public void startSession(String account, String user) throws NetworkException {
        throw new NetworkException(R.string.OTR_UNAVAILABLE);
    }

    public void endSession(String account, String user) throws NetworkException {
        throw new NetworkException(R.string.OTR_UNAVAILABLE);
    }

    public void refreshSession(String account, String user) throws NetworkException {
        throw new NetworkException(R.string.OTR_UNAVAILABLE);
    }
}
