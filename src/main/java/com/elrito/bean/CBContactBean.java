/*
 * Models one contact record: its ids, name parts, merge and source flags, lists of jobs, emails,
 * phones, addresses and other details, and created and updated times as longs. The getters turn
 * these into display strings: a joined name, the first job's company and title, the first
 * address's city and state, and all notes joined by newlines. Each list starts empty, but the
 * getters still check for null because the public fields can be reassigned.
 */
package com.elrito.bean;

import com.fenbetec.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class CBContactBean implements Serializable {

	public String myContactId;

	public String contactId;

	public String userId;

	public String syncStagingId;

	public CBExternalSourceBean externalSourceInfo;

	public ArrayList<CBExternalSourceBean> externalSources = new ArrayList<CBExternalSourceBean>();

	public String prefix;

	public String firstName;

	public String middleName;

	public String lastName;

	public String suffix;

	public String nickname;

	public boolean isDuplicateInSource;

	public boolean allNew;

	public boolean isManuallyMerged;

	public boolean isEmailScanContact;

	public String suggestionId;

	public boolean isFromContactAndNotStored;

	public CBProfileBean profile;

	public ArrayList<CBContactJobBean> jobs = new ArrayList<CBContactJobBean>();

	public ArrayList<CBEmailBean> emails = new ArrayList<CBEmailBean>();

	public ArrayList<CBPhoneBean> phones = new ArrayList<CBPhoneBean>();

	public ArrayList<CBAddressBean> addresses = new ArrayList<CBAddressBean>();

	public ArrayList<CBSocialProfileBean> socialProfiles = new ArrayList<CBSocialProfileBean>();

	public ArrayList<CBImBean> ims = new ArrayList<CBImBean>();

	public ArrayList<CBNoteBean> notes = new ArrayList<CBNoteBean>();

	public ArrayList<CBUrlBean> urls = new ArrayList<CBUrlBean>();

	public ArrayList<CBExternalModifiedDateBean> externalModifiedDates = new ArrayList<CBExternalModifiedDateBean>();

	public ArrayList<CBIgnoredFieldBean> ignoredFields = new ArrayList<CBIgnoredFieldBean>();

	public ArrayList<CBExternalSourceInfoBean> externalSourceInfoList = new ArrayList<CBExternalSourceInfoBean>();

	public boolean isConsolidated;

	public boolean isUnmergeable;

	public long createdOn;

	public long updatedOn;

	public String getName() {

		// Every part that is present gets one trailing space except the suffix, so prefix Dr,
		// first Ann and last Lee give "Dr Ann Lee " with a trailing space, and a name with no
		// parts gives an empty string.
		return String.format("%s%s%s%s%s", //
				CommonUtils.isEmpty(this.prefix) ? "" : this.prefix + " ", //
				CommonUtils.isEmpty(this.firstName) ? "" : this.firstName + " ", //
				CommonUtils.isEmpty(this.middleName) ? "" : this.middleName + " ", //
				CommonUtils.isEmpty(this.lastName) ? "" : this.lastName + " ", //
				CommonUtils.isEmpty(this.suffix) ? "" : this.suffix);
	}

	public String getCompany() {

		// Only the first job is read, whatever its isPrimary flag says; with no jobs the result is
		// an empty string.
		if (this.jobs != null && this.jobs.size() > 0) {

			return this.jobs.get(0).organization;
		}

		return "";
	}

	public String getTitle() {

		if (this.jobs != null && this.jobs.size() > 0) {

			return this.jobs.get(0).title;
		}

		return "";
	}

	public String getCity() {

		// Reads the first address and expects its value object to be non-null, which holds for
		// addresses built with the default initializer.
		if (this.addresses != null && this.addresses.size() > 0) {

			return this.addresses.get(0).value.city;
		}

		return "";
	}

	public String getState() {

		if (this.addresses != null && this.addresses.size() > 0) {

			return this.addresses.get(0).value.stateOrProvince;
		}

		return "";
	}

	public String getNotes() {

		String notesString = "";

		if (null != notes && notes.size() > 0) {

			for (CBNoteBean note : notes) {

				// The newline is added only once notesString is non-empty, so notes "a" and "b"
				// give "a\nb"; a null note value is printed as the text null.
				notesString = String.format("%s%s%s", notesString, notesString.isEmpty() ? "" : "\n", note.value);
			}

		}

		return notesString;
	}

	public static class CBExternalModifiedDateBean implements Serializable {

		public long value;

		public String type;

		public boolean starred;

		public ArrayList<String> sourceContexts = new ArrayList<String>();
	}

}
