/*
 * Decides sign-in, kicking, chat, layer actions and viewer status from the server's Properties;
 * user entries are looked up on each call, the two lists are parsed once in the constructor.
 */
package com.melnera.sketcher.server;

import com.melnera.sketcher.common.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Answers from the server's settings: "user.NAME=password" lists a user, "admins" and
 * "banned.words" are comma separated. An unlisted name signs in as a viewer.
 */
public class SettingsAccessController implements AccessController {
	private Properties settings;
	private Set<String> admins;
	private String[] bannedWords;
	
	public SettingsAccessController(Properties settings) {
		this.settings = settings;
		admins = new HashSet<String>(Arrays.asList(list("admins")));
		bannedWords = list("banned.words");
	}
	
	private String[] list(String key) {
		String value = settings.getProperty(key, "").trim().toLowerCase();
		// Splitting an empty string gives one empty word, which every message contains, so without
		// this check every chat line would be refused. 'Ann , Bob' becomes ann and bob.
		return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
	}
	
	private boolean isListed(String userName) {
		return settings.getProperty("user." + userName) != null;
	}
	
	public boolean isLoginAllowed(Server server, String userName, String password) {
		String expected = settings.getProperty("user." + userName);
		// An unlisted name passes with any password and then counts as a viewer.
		return expected == null || expected.equals(password);
	}
	
	public boolean isKickAllowed(Server server, User kicker, User target) {
		return isAdmin(kicker);
	}
	
	public boolean isMessageAllowed(Server server, User user, String message) {
		String lower = message.toLowerCase();
		for (String word : bannedWords) {
			// Case-insensitive substring match: a banned 'cat' also refuses 'Concatenate'.
			if (lower.contains(word))
				return false;
		}
		return true;
	}
	
	public boolean isLayerActionAllowed(Server server, User user) {
		return isAdmin(user);
	}
	
	public boolean isViewer(Server server, User user) {
		return !isListed(user.getName());
	}
	
	private boolean isAdmin(User user) {
		// The admins list is lowercase but the user key is not: with admins=Ann and user.Ann set,
		// 'Ann' is an admin while 'ann' is not listed.
		return !user.isViewer() && isListed(user.getName()) && admins.contains(user.getName().toLowerCase());
	}
}
