/*
 * Represents one scanned business card by its stored id and reads and writes all of its data
 * through the BizCardDataStore held by the application singleton. OCR results arrive as typed
 * ScanItem lists. They are loaded lazily into a soft reference, and derived fields such as name,
 * company, city and state are memoised in fields until setScannedItems clears them. Many accessors
 * also merge items from the card's linked other side, found through getOtherSideId, so a two-sided
 * card reads as one contact. Instances come from instance(id), which reuses the application's card
 * cache, or from constructors that create a new stored card or an in-memory list header. toString
 * builds a plain-text summary, and submitVote records domain-to-company and domain-to-address
 * votes locally, at most once per card.
 */
package com.fenbetec;

import android.graphics.Bitmap;
import android.net.Uri;

import com.fenbetec.ScanItem.Type;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BizCard {
	/**
	 * Builds a list header row rather than a stored card: it gets a fixed negative id and no
	 * data-store record is created. Because equals and hashCode use only the id, all header rows
	 * compare equal to each other.
	 */
	public BizCard(boolean isHeader,String headerName)
	{
		this.id = -5;
		this.isHeader = isHeader;
		this.headerName = headerName;
		dataStore = ScanBizCardApplication.getInstance().getDataStore();
	}
	
	/**
	 * Wraps an existing stored card and registers this object in the application's card cache, so
	 * a later instance(id) can return it instead of building another wrapper.
	 */
	public BizCard(long id) {
		this.id = id;
		this.dataStore = ScanBizCardApplication.getInstance().getDataStore();
		ScanBizCardApplication.getInstance().cacheBizCard(this);
	}

	/**
	 * Creates a new card record in the data store, which assigns and returns the id. Nothing is
	 * added to the application cache here.
	 */
	public BizCard(boolean firstCard, boolean visible) {
		this.dataStore = ScanBizCardApplication.getInstance().getDataStore();
		id = dataStore.createNewBizcard(firstCard, visible);
	}

	/**
	 * Returns the cached wrapper for this id when one exists; otherwise it builds one through the
	 * id constructor, which caches itself, so repeated calls share scan items and memoised fields.
	 */
	public static BizCard instance(long id) {
		BizCard card = ScanBizCardApplication.getInstance().getCachedBizCard(id);
		if(card != null) {
			return card;
		}
		else return new BizCard(id);
	}

	/**
	 * Marked transient so Java serialization skips it. Every persistent read and write in this
	 * class goes through this store, keyed by id.
	 */
	transient private BizCardDataStore dataStore;
	private long id;
	/**
	 * Holds the last bitmap passed to setCardImage. getCardImage does not read it and always asks
	 * the store.
	 */
	private Bitmap image;
	private Bitmap imageToShow;
	/**
	 * Starts out empty, so the first getScannedItems call loads from the store. The garbage
	 * collector may clear it under memory pressure, and the list is then reloaded from the store
	 * on the next read.
	 */
	private SoftReference<List<ScanItem>> items = new SoftReference<List<ScanItem>>(null);
	/**
	 * The memoised values below use null to mean "not computed yet" and an empty string to mean
	 * "computed, but the card has none". cleanCache resets them all to null.
	 */
	private String cachedName;
	private BizCardName cachedBizCardName;
	private String cachedCompany;
	private Date cachedCreationDate;
	private Integer cachedManualTranscriptionStatus;
	private String cachedCity, cachedState, cachedZip, cachedCountry;
	/**
	 * Header, header-name and selection flags exist only in memory and are never written to the
	 * data store.
	 */
	private boolean isHeader;
	private String headerName;
	private boolean isSelected;
	public long getId() {
		return this.id;
	}

	/**
	 * Scans only this side's items, in stored order, and collects the data of those whose type
	 * equals the given enum constant. It returns an empty list, never null, when nothing matches.
	 */
	private List<String> getCardData(Type type) {
		List<String> result = new ArrayList<String>();
		for (ScanItem item : getScannedItems()) {
			if (item.getType() == type)
				result.add(item.getData());
		}
		return result;
	}

	/**
	 * An item matching any listed type is added once, in item order rather than in the order of
	 * the types array. For example, items [CityHome "A", City "B"] with types {City, CityWork,
	 * CityHome} give ["A", "B"], so getCity picks "A".
	 */
	private List<String> getCardData(Type[] types) {
		List<String> result = new ArrayList<String>();
		for (ScanItem item : getScannedItems()) {
			for (Type type : types) {
				if (item.getType() == type)
					result.add(item.getData());
			}
		}
		return result;
	}
	
	
	
	/**
	 * Looks for the first FirstNameLastName item on this side, then the first LastNameFirstName
	 * item, then the same two on the other side when its id is greater than 0. Otherwise it
	 * returns "". The result is memoised, and only setScannedItems on this card clears it, so
	 * later edits to the other side do not show until then.
	 */
	public String getNameAsOnCard() {
		if (cachedName != null)
			return cachedName;
		String name = null;
		List<String> nameStrs = getCardData(Type.OCRElementTypeFirstNameLastName);
		if (nameStrs != null && nameStrs.size() > 0)
			name = nameStrs.get(0);
		else {
			nameStrs = getCardData(Type.OCRElementTypeLastNameFirstName);
			if (nameStrs != null && nameStrs.size() > 0)
				name = nameStrs.get(0);
		}

		if (name == null) {
			if (getOtherSideId() != null && getOtherSideId() > 0) {
				// Uses the id constructor directly rather than instance, so each lookup builds and
				// caches a fresh wrapper for the other side.
				BizCard otherSide = new BizCard(getOtherSideId().longValue());
				nameStrs = otherSide.getCardData(Type.OCRElementTypeFirstNameLastName);
				if (nameStrs != null && nameStrs.size() > 0)
					name = nameStrs.get(0);
				else {
					nameStrs = otherSide.getCardData(Type.OCRElementTypeLastNameFirstName);
					if (nameStrs != null && nameStrs.size() > 0)
						name = nameStrs.get(0);
				}
			} else
				name = "";
		}
		// Turns a null result (the other side has no name either) or an empty name into "", so the
		// memoised value is non-null and the early return at the top takes effect next time.
		if (CommonUtils.isEmpty(name))
			name = "";
		cachedName = name;
		return name;
	}
	
	/**
	 * Joins every Title item on this side, in item order, with ", ". For example, "CEO" and
	 * "Founder" give "CEO, Founder". Types are matched by enum name, and items with a null type
	 * are skipped. The result is not memoised.
	 */
	public String getJobTitle(){
		 String title = "";
		 for (ScanItem item : getScannedItems()) {
			 if(item.getType() != null){
				if(item.getType().name().equals("OCRElementTypeTitle")){
					// The separator is added only once the text built so far is non-empty, so a
					// leading empty title produces no stray comma.
					if(!CommonUtils.isEmpty(title))
						title+=", ";
					title+=item.getData();
				}
			}
		 }
		 return title;
	}

	/**
	 * Same two-step name lookup as getNameAsOnCard, restricted to this side. It does not memoise
	 * and does not fall back, so it returns null when neither name type is present.
	 */
	String getOtherSideName() {
		String name = null;
		List<String> nameStrs = getCardData(Type.OCRElementTypeFirstNameLastName);
		if (nameStrs != null && nameStrs.size() > 0)
			name = nameStrs.get(0);
		else {
			nameStrs = getCardData(Type.OCRElementTypeLastNameFirstName);
			if (nameStrs != null && nameStrs.size() > 0)
				name = nameStrs.get(0);
		}

		return name;
	}

	/**
	 * Takes the first Company item on this side, then on the other side when its id is greater
	 * than 0, and otherwise returns "". Like the name, it is memoised until setScannedItems.
	 */
	public String getCompany() {
		if (cachedCompany != null)
			return cachedCompany;
		String company = null;
		List<String> companies = getCardData(Type.OCRElementTypeCompany);
		if (companies != null && companies.size() > 0)
			company = companies.get(0);

		if (company == null) {
			if (getOtherSideId() != null && getOtherSideId() > 0) {
				BizCard otherSide = new BizCard(getOtherSideId().longValue());
				companies = otherSide.getCardData(Type.OCRElementTypeCompany);
				if (companies != null && companies.size() > 0)
					company = companies.get(0);
			} else
				company = "";
		}
		if (CommonUtils.isEmpty(company))
			company = "";
		cachedCompany = company;
		return company;
	}

	/**
	 * Returns this side's first Company value, or null. It does not memoise and never consults the
	 * other side.
	 */
	String getOtherSideCompany() {
		String company = null;
		List<String> companies = getCardData(Type.OCRElementTypeCompany);
		if (companies != null && companies.size() > 0)
			company = companies.get(0);

		return company;
	}
	
	/**
	 * Takes the first item of any country variant on this side only, memoising "" when there is
	 * none. The same pattern is used by getState, getCity and getZip.
	 */
	public String getCountry() {
		if (cachedCountry != null)
			return cachedCountry;
		List<String> postal = getCardData(new Type[] { Type.OCRElementTypeCountry, Type.OCRElementTypeCountryWork,
				Type.OCRElementTypeCountryHome });
		if (postal != null && postal.size() > 0 && postal.get(0) != null)
			cachedCountry = postal.get(0);
		else
			cachedCountry = "";
		return cachedCountry;
	}
	

	/**
	 * Includes the US state code type, so a card with only a state code still yields a state.
	 */
	public String getState() {
		if (cachedState != null)
			return cachedState;
		List<String> postal = getCardData(new Type[] { Type.OCRElementTypeState, Type.OCRElementTypeStateWork,
				Type.OCRElementTypeStateHome, Type.OCRElementTypeStateCodeUS });
		if (postal != null && postal.size() > 0 && postal.get(0) != null)
			cachedState = postal.get(0);
		else
			cachedState = "";
		return cachedState;
	}
	
	public String getLanguage() {
		return "";
	}

	
	/**
	 * Returns the first street-address value of any variant, or null. Unlike the other address
	 * parts it is not memoised, and submitVote is its only caller here.
	 */
	private String getStreetAddress() {
		List<String> postal = getCardData(new Type[] { Type.OCRElementTypeAddress, Type.OCRElementTypeAddressHome,
				Type.OCRElementTypeAddressWork });
		if (postal != null && postal.size() > 0 && postal.get(0) != null)
			return postal.get(0);
		return null;
	}
	
	public String getCity() {
		if (cachedCity != null)
			return cachedCity;
		List<String> postal = getCardData(new Type[] { Type.OCRElementTypeCity, Type.OCRElementTypeCityWork,
				Type.OCRElementTypeCityHome });
		if (postal != null && postal.size() > 0 && postal.get(0) != null)
			cachedCity = postal.get(0);
		else
			cachedCity = "";
		return cachedCity;
	}

	

	public String getZip() {
		if (cachedZip != null)
			return cachedZip;
		List<String> postal = getCardData(new Type[] { Type.OCRElementTypeZipCode, Type.OCRElementTypeZipCodeWork,
				Type.OCRElementTypeZipCodeHome });
		if (postal != null && postal.size() > 0 && postal.get(0) != null)
			cachedZip = postal.get(0);
		else
			cachedZip = "";
		return cachedZip;
	}

	/**
	 * Draws from both sides, keeps item order, and includes fax along with the five other phone
	 * types.
	 */
	public List<ScanItem> getPhones() {
		List<ScanItem> data = getScannedItemsFromBothSides();
		List<ScanItem> output = new ArrayList<ScanItem>();
		for (ScanItem item : data) {

			if (item.getType() == Type.OCRElementTypePhoneCell) {
				output.add(item);
			} else if (item.getType() == Type.OCRElementTypePhoneNumber) {
				output.add(item);
			} else if (item.getType() == Type.OCRElementTypePhoneWork) {
				output.add(item);
			} else if (item.getType() == Type.OCRElementTypePhoneHome) {
				output.add(item);
			} else if (item.getType() == Type.OCRElementTypePhoneOther) {
				output.add(item);
			} else if (item.getType() == Type.OCRElementTypePhoneFax) {
				output.add(item);
			}

		}
		return output;
	}

	List<String> getWebsites() {
		List<String> data = getCardData(Type.OCRElementTypeURL);
		if (data == null)
			return null;

		for (int i = 0; i < data.size(); i++) {
			String URL = data.get(i);
			if (URL != null && URL.length() > 0 && !URL.startsWith("http"))
				data.set(i, "http://" + URL);
		}
		return data;
	}

	/**
	 * This and the getAll* methods below filter the combined items of both sides by a single type,
	 * in item order.
	 */
	List<ScanItem> getWebsiteItems() {
		List<ScanItem> result = new ArrayList<ScanItem>();
		List<ScanItem> scannedItems = getScannedItemsFromBothSides();
		for (ScanItem scannedItem : scannedItems) {
			if (scannedItem.getType() == Type.OCRElementTypeURL) {
				result.add(scannedItem);
			}
		}
		return result;
	}

	/**
	 * Only FirstNameLastName items are collected; LastNameFirstName items are not included here.
	 */
	List<ScanItem> getAllNames() {
		List<ScanItem> result = new ArrayList<ScanItem>();
		List<ScanItem> scannedItems = getScannedItemsFromBothSides();
		for (ScanItem scannedItem : scannedItems) {
			if (scannedItem.getType() == Type.OCRElementTypeFirstNameLastName) {
				result.add(scannedItem);
			}
		}
		return result;
	}

	List<ScanItem> getAllCompany() {
		List<ScanItem> result = new ArrayList<ScanItem>();
		List<ScanItem> scannedItems = getScannedItemsFromBothSides();
		for (ScanItem scannedItem : scannedItems) {
			if (scannedItem.getType() == Type.OCRElementTypeCompany) {
				result.add(scannedItem);
			}
		}
		return result;
	}

	List<ScanItem> getAllTitle() {
		List<ScanItem> result = new ArrayList<ScanItem>();
		List<ScanItem> scannedItems = getScannedItemsFromBothSides();
		for (ScanItem scannedItem : scannedItems) {
			if (scannedItem.getType() == Type.OCRElementTypeTitle) {
				result.add(scannedItem);
			}
		}
		return result;
	}

	List<ScanItem> getAllDepertment() {
		List<ScanItem> result = new ArrayList<ScanItem>();
		List<ScanItem> scannedItems = getScannedItemsFromBothSides();
		for (ScanItem scannedItem : scannedItems) {
			if (scannedItem.getType() == Type.OCRElementTypeDepartment) {
				result.add(scannedItem);
			}
		}
		return result;
	}

	/**
	 * Collects the three social-profile types into one list, in item order.
	 */
	List<ScanItem> getSocialItems() {
		List<ScanItem> result = new ArrayList<ScanItem>();
		List<ScanItem> scannedItems = getScannedItemsFromBothSides();
		for (ScanItem scannedItem : scannedItems) {
			if (scannedItem.getType() == Type.OCRElementTypeSkype || scannedItem.getType() == Type.OCRElementTypeTwitter
					|| scannedItem.getType() == Type.OCRElementTypeLinkedin) {
				result.add(scannedItem);
			}
		}
		return result;
	}

	String getDomainName() {
		String domainName = null;
		List<String> websites = getWebsites();
		if (websites.size() > 0) {
			domainName = websites.get(0);
			if (domainName.contains("://"))
				domainName = domainName.substring(domainName.indexOf("://") + 3);
			if (domainName.startsWith("www."))
				domainName = domainName.substring(4);
		} else if (getEmails().size() > 0) {
			String email = getEmails().get(0);
			// When the email has no "@", lastIndexOf gives -1 and the substring starts at 0, so
			// the whole string is returned.
			domainName = email.substring(email.lastIndexOf("@") + 1);
		}

		return domainName;
	}

	/**
	 * Applies the same stripping to every website and takes the domain of every email, both from
	 * this side only, then removes duplicates.
	 */
	List<String> getDomains() {
		List<String> websites = new ArrayList<String>();
		for (String dom : getWebsites()) {
			if (dom.contains("://"))
				dom = dom.substring(dom.indexOf("://") + 3);
			if (dom.startsWith("www."))
				dom = dom.substring(4);
			websites.add(dom);
		}
		List<String> emails = getEmails();
		for (String email : emails) {
			String domainName = email.substring(email.lastIndexOf("@") + 1);
			websites.add(domainName);
		}
		// remove duplicate domains
		HashSet<String> domainSet = new HashSet<String>();
		// Round-tripping through a HashSet drops duplicates but leaves the final order
		// unspecified.
		domainSet.addAll(websites);
		websites.clear();
		websites.addAll(domainSet);
		return websites;
	}

	/**
	 * Reads only this side and groups values by type in a fixed order: work, then home, then
	 * generic address.
	 */
	public List<String> getEmails() {
		List<String> allEmails = new ArrayList<String>();
		List<String> emails = getCardData(Type.OCRElementTypeEmailWork);
		if (emails != null)
			allEmails.addAll(emails);
		emails = getCardData(Type.OCRElementTypeEmailHome);
		if (emails != null)
			allEmails.addAll(emails);
		emails = getCardData(Type.OCRElementTypeEmailAddress);
		if (emails != null)
			allEmails.addAll(emails);
		return allEmails;
	}

	/**
	 * Unlike getEmails, this draws from both sides and keeps the original item order, returning
	 * the items themselves rather than their text.
	 */
	List<ScanItem> getEmailItems() {
		List<ScanItem> output = new ArrayList<ScanItem>();
		List<ScanItem> data = getScannedItemsFromBothSides();
		for (ScanItem item : data) {
			if (item.getType() == Type.OCRElementTypeEmailWork) {
				output.add(item);
			} else if (item.getType() == Type.OCRElementTypeEmailHome) {
				output.add(item);
			} else if (item.getType() == Type.OCRElementTypeEmailAddress) {
				output.add(item);
			}
		}
		return output;
	}

	/**
	 * Uses the current time as the scan date.
	 */
	public void setCardImage(final Bitmap image, boolean async) {
		setCardImage(image, async, new Date());
	}

	/**
	 * Keeps the bitmap in memory, then writes it to the store either on the calling thread or on a
	 * new background thread. Failures in either path are only logged, so callers never see an
	 * exception and get no signal that the write failed.
	 */
	public void setCardImage(final Bitmap image, boolean async, final Date scannedOn) {
		this.image = image;
		try {
			if (!async) {
				dataStore.setImage(id, image, scannedOn);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							dataStore.setImage(id, image, scannedOn);
						} catch (Exception e) {
							SBCLog.e("Error setting card image async");
						}
					}
				}).start();
			}
		} catch (Exception e) {
			SBCLog.e("Error setting card image");
		}

	}

	/**
	 * Reads from the store on every call; nothing is cached here.
	 */
	public Bitmap getCardImage() {

		return dataStore.getImage(id);
	}

	public void setCardImage(Bitmap image) {
		setCardImage(image, false);

	}

	File getCardImagePath() {
		return dataStore.getImagePath(id);
	}

	/**
	 * Converts an IOException from the store into a null return after printing the stack trace.
	 */
	public File getCardImageFile() {
		try {
			return dataStore.getCardImageFile(id);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * False when the file cannot be resolved (null) or does not exist on disk.
	 */
	boolean isCardImageExists() {
		File file = getCardImageFile();
		if (file != null && file.exists())
			return true;
		else
			return false;
	}

	/**
	 * Clears the memoised fields first so no stale values survive, optionally flags the card dirty
	 * in the store, then swaps the in-memory list and persists it. The other side's wrapper keeps
	 * its own memoised values.
	 */
	public void setScannedItems(List<ScanItem> scanItems, boolean markDirty) {
		cleanCache();
		if (markDirty)
			dataStore.setCardDirty(id, true);
		items = new SoftReference<List<ScanItem>>(scanItems);
		dataStore.setCardScanItems(id, scanItems);
	}

	/**
	 * Resets only the derived values. The scan-item list is replaced separately by the caller.
	 */
	private void cleanCache() {
		cachedName = null;
		cachedBizCardName = null;
		cachedCompany = null;
		cachedCreationDate = null;
		cachedManualTranscriptionStatus = null;
		cachedCity = null;
		cachedCountry = null;
		cachedState = null;
		cachedZip = null;
	}

	/**
	 * Returns this side's items followed by the other side's. Here an other-side id of 0 counts as
	 * linked, while the name and company fallbacks require an id greater than 0. The other side is
	 * fetched through instance, so it shares the cache.
	 */
	public List<ScanItem> getScannedItemsFromBothSides() {
		List<ScanItem> result = new ArrayList<ScanItem>();
		result.addAll(getScannedItems());
		Long otherId = getOtherSideId();
		if (otherId != null && otherId >= 0) {
			BizCard otherSide = BizCard.instance(otherId);
			result.addAll(otherSide.getScannedItems());
		}
		return result;
	}

	/**
	 * Returns the cached list object itself, not a copy, so addScanItem and any caller that
	 * mutates it change the in-memory data. toString copies it before adding placeholders for this
	 * reason.
	 */
	public List<ScanItem> getScannedItems() {
		List<ScanItem> scanItems = items.get();
		if (scanItems == null) {
			scanItems = dataStore.getCardScanItems(id);
			items = new SoftReference<List<ScanItem>>(scanItems);
		}

		return scanItems;
	}

	public void setScannedItems(List<ScanItem> scanItems) {
		setScannedItems(scanItems, true);
	}

	/**
	 * Filters this side only, keeping items whose user-validated flag is set.
	 */
	List<ScanItem> getUserValidatedScannedItems() {
		List<ScanItem> scanItems = getScannedItems();
		List<ScanItem> userValidatedItems = new ArrayList<ScanItem>();
		for (ScanItem item : scanItems) {

			if (item.isUserValidated())
				userValidatedItems.add(item);
		}
		return userValidatedItems;
	}

	/**
	 * Memoised after the first store read. If the store returns null, the next call queries it
	 * again.
	 */
	public Date getCreationDate() {
		if (cachedCreationDate != null)
			return cachedCreationDate;
		else
			cachedCreationDate = dataStore.getCardCreationDate(id);
		return cachedCreationDate;
	}

	/**
	 * Memoised after the first read. The stored Integer is unboxed on return.
	 */
	public int getManualTranscriptionStatus() {
		if (cachedManualTranscriptionStatus == null) 
			cachedManualTranscriptionStatus = dataStore.getManualTranscriptionStatus(getId());
		return cachedManualTranscriptionStatus;
	}

	/**
	 * A status of 15 also adds an analytics event. The status is persisted through the
	 * application's data store and then memoised, so the next getManualTranscriptionStatus call
	 * returns it without a store read.
	 */
	public void setManualTranscriptionStatus(int status) {
		if (status == 15) {
			SBCAnalytics.getInstance().addMixpanelEvent("card added in transcription queue");
		}
		ScanBizCardApplication.getInstance().getDataStore().setManualTranscriptionStatus(getId(), status, true, true);
		cachedManualTranscriptionStatus = status;
	}

	public String getManualNote() {
		return dataStore.getManualNote(getId());
	}

	/**
	 * Folds the 64-bit id into an int with the XOR-shift of Long.hashCode. This matches equals,
	 * which also compares only the id, so two wrappers for the same card are interchangeable as
	 * map keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BizCard other = (BizCard) obj;
		if (id != other.id)
			return false;
		return true;
	}

	/**
	 * Deletes the linked other side first, then this card. For each one, the server-side deletion
	 * mark is recorded before the row is deleted, because that step reads the card's stored
	 * identifiers. Each card is also evicted from the application cache.
	 */
	public void delete() {
		Long otherSideId = dataStore.getOtherSideId(id);
		if (otherSideId != null) {
			markForDeletionForCBServer(otherSideId);
			dataStore.deleteCard(otherSideId);
			ScanBizCardApplication.getInstance().deleteCachedBizCard(otherSideId.longValue());
		}
		markForDeletionForCBServer(id);
		dataStore.deleteCard(id);
		ScanBizCardApplication.getInstance().deleteCachedBizCard(id);
	}

	/**
	 * Same as the other-side half of delete, leaving this card intact.
	 */
	void deleteOtherSide() {
		Long otherSideId = dataStore.getOtherSideId(id);
		if (otherSideId != null) {
			markForDeletionForCBServer(otherSideId);
			dataStore.deleteCard(otherSideId);
			ScanBizCardApplication.getInstance().deleteCachedBizCard(otherSideId.longValue());
		}
	}
	
	/**
	 * Queues a server deletion only when both the esid and the CB card id are stored. Cards
	 * missing either one are simply not queued.
	 */
	private void markForDeletionForCBServer(long cardId) {
		String esid = dataStore.getCardEsid(cardId);
		String cbcardId = dataStore.getCardCBId(cardId);
		if(esid != null && cbcardId != null) 
			dataStore.markForDeletionForCBServer(esid, cbcardId);
	}
	
	public void moveToFolder(Folder folder) {
		dataStore.moveCardToFolder(id, folder.getId());
	}

	public Uri getContactId() {
		return dataStore.getContactId(id);
	}

	public void setContactId(Uri uri) {
		dataStore.addContactId(id, uri);
	}

	public String getNotes() {
		return dataStore.getNotes(id);

	}

	public void setNotes(String message) {
		dataStore.setNotes(id, message);
	}

	/**
	 * Persists the item and, if the list is currently loaded, appends it in memory too. If the
	 * soft reference has been cleared, the next load from the store picks the item up. Memoised
	 * fields such as name are left as they are.
	 */
	void addScanItem(ScanItem scanItem) {
		dataStore.addCardScanItem(id, scanItem);
		List<ScanItem> list = this.items.get();
		if (list != null) {
			list.add(scanItem);
		}

	}
	
	/**
	 * Built from this card once and then memoised until setScannedItems clears it.
	 */
	public BizCardName getBizCardName() {
		if (cachedBizCardName != null)
			return cachedBizCardName;
		cachedBizCardName = new BizCardName(this);
		return cachedBizCardName;
	}

	/**
	 * Moves the card to folder -1. isVisible treats negative folder ids as hidden, so the card
	 * then reports false.
	 */
	void makeInvisible() {
		dataStore.moveToFolder(id, Long.valueOf(-1L));
		
	}

	/**
	 * A null folder or any folder id of 0 or more counts as visible. For example, null gives true,
	 * 3 gives true and -1 gives false.
	 */
	public boolean isVisible() {
		Long folderId = dataStore.getFolderId(id);
		return folderId == null || folderId >= 0;
	}

	public Long getOtherSideId() {
		return dataStore.getOtherSideId(id);
	}

	/**
	 * Writes the link in both directions so either card can find its partner.
	 */
	public void setOtherSideId(long otherId) {
		dataStore.setOtherSideId(otherId, id);
		dataStore.setOtherSideId(id, otherId);
	}

	public boolean isFirstSide() {
		return dataStore.isFirstSide(id);
	}
	
	/**
	 * Builds a text summary: a name line, one line per contact field type with the other side's
	 * value merged in, then address blocks and notes. Any exception is printed and the text built
	 * so far is returned.
	 */
	@Override
	public String toString() {
        String bCard = "";
        try {
	        ScanBizCardApplication app = ScanBizCardApplication.getInstance();
	        // Copies the cached list so the placeholder items added below never enter the card's
	        // real data.
	        List<ScanItem> scanItems = new ArrayList<ScanItem>(getScannedItems());
	        BizCardName bCardName = getBizCardName();
			String name = bCardName.displayName;
	        // Falls back to the other side's display name when this side has none.
	        if (CommonUtils.isEmpty(name) && getOtherSideId() != null) {
	        	BizCard otherSide = BizCard.instance(getOtherSideId());
	        	name = otherSide.getBizCardName().displayName;

	        }
	        bCard = app.getString(R.string.name)+": "+name+"\n";
	        
	        // Collects the raw type codes present on this side, so placeholders are added only for
	        // the types that are missing.
	        List<Integer> list=new ArrayList<Integer>();
	        for(ScanItem item:scanItems)
        		list.add(item.getRawType());
	        
	        // add empty placeholders so that fields only present on the other side are still listed
	        if(!list.contains(Type.OCRElementTypeCompany.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeCompany));
	        if(!list.contains(Type.OCRElementTypeDepartment.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeDepartment));
	        if(!list.contains(Type.OCRElementTypeTitle.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeTitle));
	        if(!list.contains(Type.OCRElementTypePhoneNumber.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypePhoneNumber));
	        if(!list.contains(Type.OCRElementTypePhoneCell.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypePhoneCell));
	        if(!list.contains(Type.OCRElementTypePhoneWork.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypePhoneWork));
	        if(!list.contains(Type.OCRElementTypePhoneFax.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypePhoneFax));
	        if(!list.contains(Type.OCRElementTypePhoneHome.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypePhoneHome));
	        if(!list.contains(Type.OCRElementTypePhoneOther.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypePhoneOther));
	        if(!list.contains(Type.OCRElementTypeEmailAddress.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeEmailAddress));
	        if(!list.contains(Type.OCRElementTypeEmailHome.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeEmailHome));
	        if(!list.contains(Type.OCRElementTypeEmailWork.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeEmailWork));
	        if(!list.contains(Type.OCRElementTypeSkype.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeSkype));
	        if(!list.contains(Type.OCRElementTypeTwitter.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeTwitter));
	        if(!list.contains(Type.OCRElementTypeLinkedin.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeLinkedin));
	        if(!list.contains(Type.OCRElementTypeURL.getRawType()))
        		scanItems.add(new ScanItem("", Type.OCRElementTypeURL));
	        	
	        // For each item, the other side's value of the same type is appended after ", ". For
	        // example, "Acme" here and "Acme Ltd" there give "Company: Acme, Acme Ltd". A type
	        // present several times here prints a line per item, and each line carries the same
	        // other-side value.
	        for (ScanItem item: scanItems) {
	            switch (item.getType()) {
	            	case OCRElementTypeCompany:{
	            		String companyName = item.getData();
	            		String otherCompany = otherSideCardInfo(item.getType(), app);
	            		if(otherCompany != null){
	            			if(!CommonUtils.isEmpty(companyName))
	            				companyName += ", ";
	            			companyName += otherCompany;
	            		}
	            		if(!CommonUtils.isEmpty(companyName))
	            			bCard += app.getString(R.string.company)+": "+companyName+"\n";
	            		break;
	            	} 
	            	case OCRElementTypeDepartment:{
	            		String dep = item.getData();
	            		// otherSideCardInfo has no department case and returns null for it, so
	            		// department lines show only this side's values.
	            		String otherDep = otherSideCardInfo(item.getType(), app);
	            		if(otherDep != null){
	            			if(!CommonUtils.isEmpty(dep))
	            				dep += ", ";
	            			dep += otherDep;
	            		}
	            		if(!CommonUtils.isEmpty(dep))
	            			bCard += app.getString(R.string.department)+": "+dep+"\n";
	            		break;
	            	} 
	            	case OCRElementTypeTitle: {
	            		String title = item.getData();
	            		String otherTitle = otherSideCardInfo(item.getType(), app);
	            		if(otherTitle != null){
	            			if(!CommonUtils.isEmpty(title))
	            				title += ", ";
	            			title += otherTitle;
	            		}
	            		if(!CommonUtils.isEmpty(title))
	            			bCard += app.getString(R.string.title)+": "+title+"\n";
	            		break;
	            	}
	            	case OCRElementTypePhoneNumber:{
	            		String phone = item.getData();
	            		String otherPhone = otherSideCardInfo(item.getType(), app);
	            		if(otherPhone != null){
	            			if(!CommonUtils.isEmpty(phone))
	            				phone += ", ";
	            			phone += otherPhone;
	            		}
	            		if(!CommonUtils.isEmpty(phone))
	            			bCard += app.getString(R.string.phone)+": "+phone+"\n";
	            		break;
	            		}
	            	case OCRElementTypePhoneCell:{
	            		String cellPhone = item.getData();
	            		String otherCellPhone = otherSideCardInfo(item.getType(), app);
	            		if(otherCellPhone != null){
	            			if(!CommonUtils.isEmpty(cellPhone))
	            				cellPhone += ", ";
	            			cellPhone += otherCellPhone;
	            		}
	            		if(!CommonUtils.isEmpty(cellPhone))
	            			bCard += app.getString(R.string.cellphone)+": "+cellPhone+"\n";
	            		break;
	            	}
	            	case OCRElementTypePhoneWork:{
	            		String workphone = item.getData();
	            		String otherWorkPhone = otherSideCardInfo(item.getType(), app);
	            		if(otherWorkPhone != null){
	            			if(!CommonUtils.isEmpty(workphone))
	            				workphone += ", ";
	            			workphone += otherWorkPhone;
	            		}
	            		if(!CommonUtils.isEmpty(workphone))
	            			bCard += app.getString(R.string.workphone)+": "+workphone+"\n";
	            		break;
	            		}
	            	case OCRElementTypePhoneFax:{
	            		String faxPhone = item.getData();
	            		String otherFaxPhone = otherSideCardInfo(item.getType(), app);
	            		if(otherFaxPhone != null){
	            			if(!CommonUtils.isEmpty(faxPhone))
	            				faxPhone += ", ";
	            			faxPhone += otherFaxPhone;
	            		}
	            		if(!CommonUtils.isEmpty(faxPhone))
	            			bCard += app.getString(R.string.fax)+": "+faxPhone+"\n";
	            		break;
	            		}
	            	case OCRElementTypePhoneHome:{
	            		String homePhone = item.getData();
	            		String otherHomePhone = otherSideCardInfo(item.getType(), app);
	            		if(otherHomePhone != null){
	            			if(!CommonUtils.isEmpty(homePhone))
	            				homePhone += ", ";
	            			homePhone += otherHomePhone;
	            		}
	            		if(!CommonUtils.isEmpty(homePhone))
	            			bCard += app.getString(R.string.homephone)+": "+homePhone+"\n";
	            		break;
	            		}
	            	case OCRElementTypePhoneOther:{
	            		String othPhone = item.getData();
	            		String otherOthPhone = otherSideCardInfo(item.getType(), app);
	            		if(otherOthPhone != null){
	            			if(!CommonUtils.isEmpty(othPhone))
	            				othPhone += ", ";
	            			othPhone += otherOthPhone;
	            		}
	            		if(!CommonUtils.isEmpty(othPhone))
	            			bCard += app.getString(R.string.otherphone)+": "+othPhone+"\n";
	            		break;
	            		}
	            	case OCRElementTypeEmailAddress:{
	            		String email = item.getData();
	            		String otherEmail = otherSideCardInfo(item.getType(), app);
	            		if(otherEmail != null){
	            			if(!CommonUtils.isEmpty(email))
	            				email += ", ";
	            			email += otherEmail;
	            		}
	            		if(!CommonUtils.isEmpty(email))
	            			bCard += app.getString(R.string.email)+": "+email+"\n";
	            		break;
	            		}
	            	case OCRElementTypeEmailHome:{
	            		String homeemail = item.getData();
	            		String otherHomeEmail = otherSideCardInfo(item.getType(), app);
	            		if(otherHomeEmail != null){
	            			if(!CommonUtils.isEmpty(homeemail))
	            				homeemail += ", ";
	            			homeemail += otherHomeEmail;
	            		}
	            		if(!CommonUtils.isEmpty(homeemail))
	            			bCard += app.getString(R.string.emailhome)+": "+homeemail+"\n";
	            		break;
	            		}
	            	case OCRElementTypeEmailWork:{
	            		String workemail = item.getData();
	            		String otherWorkEmail = otherSideCardInfo(item.getType(), app);
	            		if(otherWorkEmail != null){
	            			if(!CommonUtils.isEmpty(workemail))
	            				workemail += ", ";
	            			workemail += otherWorkEmail;
	            		}
	            		if(!CommonUtils.isEmpty(workemail))
	            			bCard += app.getString(R.string.emailwork)+": "+workemail+"\n";
	            		break;
	            		}
	            	case OCRElementTypeSkype:{
	            		String skype = item.getData();
	            		String otherSkype = otherSideCardInfo(item.getType(), app);
	            		if(otherSkype != null){
	            			if(!CommonUtils.isEmpty(skype))
	            				skype += ", ";
	            			skype += otherSkype;
	            		}
	            		if(!CommonUtils.isEmpty(skype))
	            			bCard += app.getString(R.string.skype)+": "+skype+"\n";
	            		break;
	            		}
	            	case OCRElementTypeTwitter:{
	            		String twitter = item.getData();
	            		String otherTwitter = otherSideCardInfo(item.getType(), app);
	            		if(otherTwitter != null){
	            			if(!CommonUtils.isEmpty(twitter))
	            				twitter += ", ";
	            			twitter += otherTwitter;
	            		}
	            		if(!CommonUtils.isEmpty(twitter))
	            			bCard += app.getString(R.string.twitter)+": "+twitter+"\n";
	            		break;
	            		}
	            	case OCRElementTypeLinkedin:{
	            		String linkedin = item.getData();
	            		String otherLinkedin = otherSideCardInfo(item.getType(), app);
	            		if(otherLinkedin != null){
	            			if(!CommonUtils.isEmpty(linkedin))
	            				linkedin += ", ";
	            			linkedin += otherLinkedin;
	            		}
	            		if(!CommonUtils.isEmpty(linkedin))
	            			bCard += app.getString(R.string.linkedin)+": "+linkedin+"\n";
	            		break;
	            		}
	            	case OCRElementTypeURL:{
	            		String url = item.getData();
	            		String otherUrl = otherSideCardInfo(item.getType(), app);
	            		if(otherUrl != null){
	            			if(!CommonUtils.isEmpty(url))
	            				url += ", ";
	            			url += otherUrl;
	            		}
	            		if(!CommonUtils.isEmpty(url))
	            			bCard += app.getString(R.string.url)+": "+url+"\n";
	            		break;
	            		}
	            	default:
	            		break;
	            }
	        }
	        // Address parts come from both sides, grouped by block into slot order street, city,
	        // state, zip, country. Null slots are skipped, and blocks appear in HashMap order,
	        // which is unspecified.
	        HashMap<Integer, ScanItem[]> addr2 = getAddresses1();
	        if(!addr2.isEmpty()){
	        	bCard+="\nAddress:\n";
	        	List<ScanItem[]> addresses=new ArrayList<ScanItem[]>(addr2.values());
		        for(ScanItem[] value:addresses)
		        {
		        	StringBuilder builder = null;
		        	if(value!=null){
		        		builder = new StringBuilder();
		        		for(ScanItem item:value)
		        		{
		        			if(item!=null)
		        				builder.append(item.getData()).append("\n");
		        		}
		        		bCard+=builder.toString()+"\n";
		        	}
		        }
	        }
	        // Notes are read from the store and appended only when non-empty.
	        String notes = getNotes();
	        if (!CommonUtils.isEmpty(notes))
	        	bCard+="\nNotes: "+notes+"\n";
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
        return bCard;
        
    }
	
	/**
	 * Returns the data of the last matching item on the other side. It returns null when there is
	 * no linked side, no item of that type, or the type has no case in the switch, such as
	 * department.
	 */
	private String otherSideCardInfo(Type type, ScanBizCardApplication app){
		Long otherSideId = getOtherSideId();
		String info = null;
		if(otherSideId != null){
			BizCard otherSide = BizCard.instance(otherSideId);
	        List<ScanItem> scanItems = otherSide.getScannedItems();
	        for (ScanItem item: scanItems) {
	            if(item.getType() == type){
		            switch (item.getType()) {
	            	case OCRElementTypeCompany: 
	            		info = item.getData();
		            	break;
		            case OCRElementTypeTitle:
		            	info = item.getData();
		            	break;
		           	case OCRElementTypePhoneNumber:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypePhoneCell:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypePhoneWork:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypePhoneFax:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypePhoneHome:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypePhoneOther:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypeEmailAddress:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypeEmailHome:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypeEmailWork:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypeSkype:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypeTwitter:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypeLinkedin:
		           		info = item.getData();
		           		break;
		           	case OCRElementTypeURL:
		           		info = item.getData();
		           		break;
		           	default:
		           		break;
		        }
	            }
	        }
		}
		return info;
	}

	/**
	 * Does nothing once the card is flagged as voted. A vote is submitted only when both domain
	 * and company are non-blank. In the other case the voted flag stays unset, so a later call can
	 * still vote once those fields are filled.
	 */
	void submitVote(int votes) {
		if (dataStore.getCardVoted(id))
			return;
		String domain = getDomainName();
		String company = getCompany();
		String address = getStreetAddress();
		String city = getCity();
		String state = getState();
		String zip = getZip();
		String country = getCountry();
		// The address record starts with zero votes and zero send count; the overload below adds
		// the votes and commits it.
		BizCardDataStore.DomainToAddress domainToAddress = dataStore.new DomainToAddress(domain, address, city, state, zip, country, 0, 0);
		if (domain != null && domain.trim().length() > 0 && company != null && company.trim().length() > 0) {
			submitVote(domain, company, domainToAddress, votes);
		}
	}
	

	/**
	 * For a known domain-company pair, adds votes to both its vote total and its send count; a new
	 * pair starts with votes for both. For example, an existing pair at votes 3 and sendCount 1
	 * with votes 2 becomes 5 and 3. The address record is updated the same way when given, and the
	 * card is then marked as voted.
	 */
	void submitVote(String domain, String company, BizCardDataStore.DomainToAddress domainToAddress, int votes){
		
		SBCLog.i("Storing vote locally-" + domain + ", " + company + ", " + votes);
		BizCardDataStore.DomainToCompany domainToCompany = dataStore.getDomainToCompany(domain, company);
		if (domainToCompany == null) {
			domainToCompany = dataStore.new DomainToCompany(domain, company, votes, votes);
		} else {
			domainToCompany.votes += votes;
			domainToCompany.sendCount += votes;
		}
		domainToCompany.commit();
		if(domainToAddress != null){
			SBCLog.i("Storing vote locally-" + domainToAddress.toString());
			domainToAddress.votes += votes;
			domainToAddress.sendCount += votes;
			domainToAddress.commit();
		}
		dataStore.setCardVoted(id);
	}

	/**
	 * Groups every street, city, state, zip and country item from both sides, in any of its
	 * variants, into lists keyed by block number, keeping item order within each list.
	 */
	public HashMap<Integer, ArrayList<ScanItem>> getAddresses() {
		HashMap<Integer, ArrayList<ScanItem>> addresses = new HashMap<Integer, ArrayList<ScanItem>>();
		List<ScanItem> data = getScannedItemsFromBothSides();
		for (ScanItem scanItem : data) {
			Type type = scanItem.getType();
			if (type != Type.OCRElementTypeAddress && type != Type.OCRElementTypeCity && type != Type.OCRElementTypeState && type != Type.OCRElementTypeCountry
					&& type != Type.OCRElementTypeZipCode && type != Type.OCRElementTypeStateCodeUS) {
				if (type != Type.OCRElementTypeAddressHome && type != Type.OCRElementTypeCityHome && type != Type.OCRElementTypeStateHome
						&& type != Type.OCRElementTypeCountryHome && type != Type.OCRElementTypeZipCodeHome) {
					if (type != Type.OCRElementTypeAddressWork && type != Type.OCRElementTypeCityWork && type != Type.OCRElementTypeStateWork
							&& type != Type.OCRElementTypeCountryWork && type != Type.OCRElementTypeZipCodeWork)
						continue;
				}
			}
			int block = scanItem.getBlock();
			if (addresses.containsKey(block)) {
				addresses.get(block).add(scanItem);
			} else {
				ArrayList<ScanItem> addressList = new ArrayList<ScanItem>();
				addressList.add(scanItem);
				addresses.put(block, addressList);
			}
		}
		return addresses;
	}

	// groups address parts by block; slots are street, city, state, zip, country
	HashMap<Integer, ScanItem[]> getAddresses1() {
		// Each array has one slot per address part. A later item of the same part in the same
		// block overwrites the earlier one, so City "X" followed by City "Y" in block 2 leaves
		// "Y". Items from the two sides that share a block number land in the same array.
		HashMap<Integer, ScanItem[]> addresses = new HashMap<Integer, ScanItem[]>();
		List<ScanItem> data = getScannedItemsFromBothSides();
		for (ScanItem scanItem : data) {
			Type type = scanItem.getType();

			int blockPos = -1;
			if (type == Type.OCRElementTypeAddress || type == Type.OCRElementTypeAddressHome || type == Type.OCRElementTypeAddressWork)
				blockPos = 0;
			else if (type == Type.OCRElementTypeCity || type == Type.OCRElementTypeCityHome || type == Type.OCRElementTypeCityWork)
				blockPos = 1;
			else if (type == Type.OCRElementTypeState || type == Type.OCRElementTypeStateHome || type == Type.OCRElementTypeStateWork
					|| type == Type.OCRElementTypeStateCodeUS)
				blockPos = 2;
			else if (type == Type.OCRElementTypeCountry || type == Type.OCRElementTypeCountryHome || type == Type.OCRElementTypeCountryWork)
				blockPos = 4;
			else if (type == Type.OCRElementTypeZipCode || type == Type.OCRElementTypeZipCodeHome || type == Type.OCRElementTypeZipCodeWork)
				blockPos = 3;
			if (blockPos > -1) {

				int block = scanItem.getBlock();
				if (addresses.containsKey(block)) {
					addresses.get(block)[blockPos] = scanItem;
				} else {
					ScanItem[] newBlock = new ScanItem[5];
					newBlock[blockPos] = scanItem;
					addresses.put(block, newBlock);
				}
			}
		}
		return addresses;
	}

	public void setCardStatus(int status) {
		dataStore.setCardStatus(id, status);
	}
	
	public long getModifiedDate() {	
		return dataStore.getModifiedDate(id);
		
	}
	
	/**
	 * True only when the stored folder id is exactly 997 and no card image file exists on disk.
	 */
	public boolean isESCCard() {
		return (dataStore.getFolderId(id) != null && dataStore.getFolderId(id).longValue() == 997L && !isCardImageExists());
	}

	public void setBusinessCardImageUploadStatus(int status) {
		dataStore.setBusinessCardUploadStatus(id, status);
		
	}
	
	public boolean isBusinessCardFirstSideImageUploaded() {
		return dataStore.isBusinessCardImageUploaded(id);
	}
	
	public boolean isBusinessCardOtherSideImageUploaded() {
		return dataStore.isBusinessCardImageUploaded(getOtherSideId());
	}

	void removeScannedItems(ArrayList<Long> addIds) {
		dataStore.removeScanItems(addIds);
		
	}
	/**
	 * These accessors only read and write the in-memory header and selection flags used by list
	 * rows.
	 */
	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

	public String getHeaderName() {
		return headerName;
	}

	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
