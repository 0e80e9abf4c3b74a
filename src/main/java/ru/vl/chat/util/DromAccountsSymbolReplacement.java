package ru.vl.chat.util;

import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;

public class DromAccountsSymbolReplacement {
	
	public static String replaceAccountSymbolsToUnicode(String value) {
		return StringUtils.escapeNode(value);
	}
	
	public static String unreplaceAccountSymbolsToUnicode(String value) {
		
		value = value.replace("\\22", "\"");
		value = value.replace("\\26", "&");
		value = value.replace("\\27", "'");
		value = value.replace("\\2f", "/");
		value = value.replace("\\3a", ":");
		value = value.replace("\\3c", "<");
		value = value.replace("\\3e", ">");
		value = value.replace("\\40", "@");
		value = value.replace("\\20", " ");
		// This must stay after the \20 to \40 replacements. Done earlier, \5c22 would turn into
		// \22 and then into a quote.
		value = value.replace("\\5c", "\\");
		
		return value;
		
	}
	
}
