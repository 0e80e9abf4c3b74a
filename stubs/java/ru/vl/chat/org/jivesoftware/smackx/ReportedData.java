// Stands in for Smack's ReportedData (project copy; hands on to Smack 3.2.1's).
package ru.vl.chat.org.jivesoftware.smackx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportedData {

    private final org.jivesoftware.smackx.ReportedData data;

    public ReportedData(org.jivesoftware.smackx.ReportedData data) {
        this.data = data;
    }

    public Iterator<Row> getRows() {
        List<Row> rows = new ArrayList<Row>();
        for (Iterator<org.jivesoftware.smackx.ReportedData.Row> it = data.getRows(); it.hasNext(); ) {
            rows.add(new Row(it.next()));
        }
        return rows.iterator();
    }

    public static class Row {
        private final org.jivesoftware.smackx.ReportedData.Row row;

        Row(org.jivesoftware.smackx.ReportedData.Row row) {
            this.row = row;
        }

        @SuppressWarnings("unchecked")
        public Iterator<String> getValues(String variable) {
            return row.getValues(variable);
        }
    }
}
