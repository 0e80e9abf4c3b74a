/*
 * Chooses the archive save mode for a chat from the account's archive mode alone; user and session
 * are ignored.
 */
package ru.vl.chat.com.xabber.android.data.extension.archive;

import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.account.ArchiveMode;
import ru.vl.chat.com.xabber.xmpp.archive.SaveMode;

/**
 * Local archiving policy: an account that stores nothing archives nothing, others keep bodies.
 */
public class MessageArchiveManager {

    private static final MessageArchiveManager instance = new MessageArchiveManager();

    public static MessageArchiveManager getInstance() {
        return instance;
    }

    public SaveMode getSaveMode(String account, String user, String session) {
        // dontStore gives fls and every other mode gives body. Since getArchiveMode always returns
        // local, the result is body.
        return AccountManager.getInstance().getArchiveMode(account) == ArchiveMode.dontStore ? SaveMode.fls : SaveMode.body;
    }
}
