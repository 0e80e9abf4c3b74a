// Stands in for Smack's UserSearchManager (project copy: services found through the project's DiscoverItems).
package ru.vl.chat.org.jivesoftware.smackx.search;

import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.search.UserSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.vl.chat.org.jivesoftware.smack.XMPPConnection;
import ru.vl.chat.org.jivesoftware.smack.XMPPException;
import ru.vl.chat.org.jivesoftware.smackx.Form;
import ru.vl.chat.org.jivesoftware.smackx.ReportedData;
import ru.vl.chat.org.jivesoftware.smackx.packet.DiscoverItems;

public class UserSearchManager {

    private final XMPPConnection con;
    private final UserSearch userSearch = new UserSearch();

    public UserSearchManager(XMPPConnection con) {
        this.con = con;
    }

    public Collection<String> getSearchServices() throws XMPPException {
        List<String> services = new ArrayList<String>();
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(con);
        Iterator<DiscoverItems.Item> it = DiscoverItems.discover(con, con.getServiceName()).getItems();
        try {
            while (it.hasNext()) {
                String jid = it.next().getEntityID();
                if (discoManager.discoverInfo(jid).containsFeature("jabber:iq:search")) {
                    services.add(jid);
                }
            }
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
        return services;
    }

    public Form getSearchForm(String searchService) throws XMPPException {
        try {
            return new Form(userSearch.getSearchForm(con, searchService));
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public ReportedData getSearchResults(Form searchForm, String searchService) throws XMPPException {
        try {
            return new ReportedData(userSearch.sendSearchForm(con, searchForm.getSmackForm(), searchService));
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }
}
