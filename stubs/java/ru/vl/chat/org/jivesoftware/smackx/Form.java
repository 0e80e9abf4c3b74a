// Stands in for Smack's Form (project copy; hands on to Smack 3.2.1's).
package ru.vl.chat.org.jivesoftware.smackx;

public class Form {

    private final org.jivesoftware.smackx.Form form;

    public Form(org.jivesoftware.smackx.Form form) {
        this.form = form;
    }

    public org.jivesoftware.smackx.Form getSmackForm() {
        return form;
    }

    public Form createAnswerForm() {
        return new Form(form.createAnswerForm());
    }

    public void setAnswer(String variable, String value) {
        form.setAnswer(variable, value);
    }
}
