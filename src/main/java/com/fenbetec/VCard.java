/*
 * Builds vCard 2.1 text from a scanned business card. The BizCard constructor copies the name,
 * company and image, and turns each recognised scan item into a typed property line. toVCF then
 * writes the header fields, the collected lines in insertion order, and a base64 JPEG photo.
 * Address parts are gathered into a map across all items and written after the loop as one ADR
 * line, plus a quoted-printable LABEL line when all five parts were found. The setters return this
 * so calls can be chained.
 */
package com.fenbetec;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCard {
	private String name;
	private String company;
	private String title;
	private Bitmap mImage;
	/**
	 * Typed property lines in the order they were added; toVCF writes them in this order and skips
	 * entries whose data is null.
	 */
	private List<DataAndType> data = new ArrayList<DataAndType>();

	/**
	 * One vCard property: type is the property name with its parameters, such as TEL;CELL;VOICE,
	 * and data is the value written after the colon.
	 */
	private static class DataAndType {
		public String data;
		public String type;
	}

	public VCard() {

	}

	public VCard(BizCard card) {
		setName(card.getBizCardName().displayName);
		setCompany(card.getCompany());
		setImage(card.getCardImage());
		List<ScanItem> scannedItems = card.getScannedItemsFromBothSides();
		// Address parts keyed by fixed names; a later item of the same kind overwrites an earlier
		// one, so only the last city, country and so on is kept.
		HashMap<String, String> address = new HashMap<String, String>();
		for (ScanItem item : scannedItems) {
			String scansData = item.getData();
			switch (item.getType()) {
			case OCRElementTypeTitle:
				setTitle(scansData);
				break;
			case OCRElementTypePhoneFax:
				addDataLine(scansData, "TEL;HOME;FAX");
				break;
			case OCRElementTypePhoneCell:
				addDataLine(scansData, "TEL;CELL;VOICE");
				break;
			case OCRElementTypePhoneWork:
				addDataLine(scansData, "TEL;WORK;VOICE");
				break;
			case OCRElementTypePhoneHome:
				addDataLine(scansData, "TEL;HOME;VOICE");
				break;
			case OCRElementTypePhoneOther:
				addDataLine(scansData, "TEL;VOICE");
				break;
			// All three e-mail kinds get the same preferred internet type, so home and work
			// addresses are not told apart in the output.
			case OCRElementTypeEmailAddress:
			case OCRElementTypeEmailHome:
			case OCRElementTypeEmailWork:
				addDataLine(scansData, "EMAIL;PREF;INTERNET");
				break;
			case OCRElementTypeCountry:
				address.put("Country", scansData);
				break;
			case OCRElementTypeStateCodeUS:
				address.put("StateCodeUS", scansData);
				break;
			case OCRElementTypeCity:
				address.put("City", scansData);
				break;
			case OCRElementTypeAddress:
				address.put("Address", scansData);
				break;
			// Both kinds are stored under ZipCode, so whichever comes later in the scan list wins.
			case OCRElementTypeCountryCodeString:
			case OCRElementTypeZipCode:
				address.put("ZipCode", scansData);
				break;
			default:
				break;
			}
		}
		// Missing parts are filled with empty strings so the format calls never print null;
		// fillLabels stays true only when every part came from the scan.
		if (address.size() > 0) {
			boolean fillLabels = true;
			if (!address.containsKey("Country")) {
				address.put("Country", "");
				fillLabels = false;
			}
			if (!address.containsKey("ZipCode")) {
				address.put("ZipCode", "");
				fillLabels = false;
			}
			if (!address.containsKey("StateCodeUS")) {
				address.put("StateCodeUS", "");
				fillLabels = false;
			}
			if (!address.containsKey("City")) {
				address.put("City", "");
				fillLabels = false;
			}
			if (!address.containsKey("Address")) {
				address.put("Address", "");
				fillLabels = false;
			}
			// ADR value with empty PO box and extended fields, then street, city, region, postal
			// code and country, e.g. ";;1 Main St;Springfield;IL;62701;USA".
			String data = String.format(";;%s;%s;%s;%s;%s", address.get("Address"),
					address.get("City"), address.get("StateCodeUS"),
					address.get("ZipCode"), address.get("Country"));
			addDataLine(data, "ADR;WORK");
			if (fillLabels) {
				// =0D=0A is a quoted-printable CRLF, so the label renders as three lines: street,
				// then "city, state zip", then country.
				String label = String.format("%s=0D=0A%s, %s %s=0D=0A%s",
						address.get("Address"), address.get("City"),
						address.get("StateCodeUS"), address.get("ZipCode"),
						address.get("Country"));
				addDataLine(label, "LABEL;WORK;ENCODING=QUOTED-PRINTABLE");
			}
		}
	}

	public VCard setName(String name) {
		this.name = name;
		return this;
	}

	public VCard setCompany(String company) {
		this.company = company;
		return this;
	}

	public VCard setTitle(String title) {
		this.title = title;
		return this;
	}

	public VCard setImage(Bitmap image) {
		this.mImage = image;
		return this;
	}

	/**
	 * Appends without checking for duplicates; vCardId is the property name and parameters that
	 * toVCF puts before the value.
	 */
	private VCard addDataLine(String data, String vCardId) {
		DataAndType item = new DataAndType();
		item.data = data;
		item.type = vCardId;
		this.data.add(item);
		return this;
	}

	/**
	 * Lines are separated by \n and END:VCARD gets no trailing newline; a null name, company or
	 * title is left out.
	 */
	String toVCF() {
		StringBuilder vcf = new StringBuilder();
		vcf.append("BEGIN:VCARD\nVERSION:2.1\n");
		if (this.name != null) {
			vcf.append("FN;CHARSET=utf-8:").append(name).append("\n");
		}
		if (this.company != null) {
			vcf.append("ORG;CHARSET=utf-8:").append(company).append("\n");
		}
		if (this.title != null) {
			vcf.append("TITLE;CHARSET=utf-8:").append(title).append("\n");
		}
		for (DataAndType line : this.data) {
			if (line.data != null)
				vcf.append(line.type).append(";CHARSET=utf-8:")
						.append(line.data).append("\n");
		}

		if (this.mImage != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compressed at full JPEG quality in memory; Base64.DEFAULT wraps the encoded text
			// with line breaks, which end up inside the PHOTO value.
			this.mImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] b = baos.toByteArray();
			vcf.append("PHOTO;ENCODING=BASE64;TYPE=JPEG:")
					.append(Base64.encodeToString(b, Base64.DEFAULT))
					.append("\n");
		}
		vcf.append("END:VCARD");

		return vcf.toString();
	}

}
