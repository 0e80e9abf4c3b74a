// Stands in for Smack's IQProvider (project copy; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smack.provider;

public interface IQProvider extends org.jivesoftware.smack.provider.IQProvider {
}
