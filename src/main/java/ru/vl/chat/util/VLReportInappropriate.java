/*
 * Opens a mail chooser to report content. createInappropriate fills a send-multiple message with
 * optional attachment uris, body text, recipient and subject, then passes it to
 * createEmailOnlyChooserIntent. That method lists the apps that can handle a mailto send and keeps
 * those whose package or activity name contains a given word. It builds one targeted intent per
 * match, and the source message is used only when nothing matches.
 */
package ru.vl.chat.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class VLReportInappropriate {


	public static void createInappropriate(Context main, CharSequence subject, String link, ArrayList<Uri> uri){
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		if(uri != null)
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
		emailIntent.putExtra(Intent.EXTRA_TEXT, link+"\n ");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
		// Filters apps by the word "mail" with an empty chooser title; the link is passed again as
		// the body text for the targeted intents.
		main.startActivity(createEmailOnlyChooserIntent(main,emailIntent,"",subject,"mail",link,uri));
	}

	public static Intent createEmailOnlyChooserIntent(Context main,Intent source,
													  CharSequence chooserTitle,CharSequence subject,
													  String in_name,String description,ArrayList<Uri> uri) {
		Stack<Intent> intents = new Stack<Intent>();
		// SENDTO to an empty mailto address is used only to list candidate apps.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		List<ResolveInfo> activities = main.getPackageManager()
				.queryIntentActivities(i, 0);

		// Only the app names are lowercased, so in_name must be lowercase to match; with "mail",
		// any package or activity name containing "mail" is kept.
		for(ResolveInfo ri : activities) {
			if(ri.activityInfo.packageName.toLowerCase().contains(in_name) || ri.activityInfo.name.toLowerCase().contains(in_name)) {
				// Each target repeats the source message fields but is bound to the matched
				// package, so the chooser offers only those apps.
				Intent target = new Intent();
				target.setPackage(ri.activityInfo.packageName);
				target.setAction(Intent.ACTION_SEND_MULTIPLE);
				target.setType("message/rfc822");
				if(uri != null)
					target.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
				target.putExtra(Intent.EXTRA_TEXT, description+"\n ");
				target.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
				target.putExtra(Intent.EXTRA_SUBJECT, subject);
				intents.add(target);
			}
		}

		Intent result = null;

		if(!intents.isEmpty()) {
			// Stack extends Vector, so remove(0) takes the first match added, and it becomes the
			// chooser's main target; the rest are offered as initial intents. With three matches,
			// there is one main target and two extras.
			result = Intent.createChooser(intents.remove(0), chooserTitle);
			result.putExtra(
					Intent.EXTRA_INITIAL_INTENTS,
					intents.toArray(new Parcelable[intents.size()]));
		} else {
			// With no match, the chooser lists every app that accepts the source intent.
			result = Intent.createChooser(source, chooserTitle);
		}

		return result;
	}
}
